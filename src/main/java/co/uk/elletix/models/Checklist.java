/*
 * A checklist stored in the checklist table and mapped to JSON, holding its items and recipes as
 * eagerly loaded foreign collections. The queryFor methods build relative request paths from id,
 * so id must be set before they are called.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@DatabaseTable(tableName = "checklist")
public class Checklist implements Serializable {

	private static final long serialVersionUID = -7994811561342005101L;

	@Expose
	@DatabaseField(id = true)
	public String id;

	@Expose
	@DatabaseField
	public String name;

	@Expose
	@DatabaseField
	public Date updatedAt;

	@Expose
	@DatabaseField
	public String operationSyncId;

	@Expose
	@ForeignCollectionField(eager = true)
	public Collection<ChecklistItem> items = new ArrayList<>();

	public String queryForItems() {
		return "v2/checklists/" + id + "/items";
	}

	public String queryForMethod(String method) {
		// Puts the method into a query parameter; for id "abc" and method "archive" it gives
		// "v2/checklists/abc?_method=archive".
		return String.format("v2/checklists/" + id + "?_method=%s", method);
	}

	public String queryForAddItem() {
		return queryForMethod("add_item");
	}

	public String queryForArchive() {
		return queryForMethod("archive");
	}

	public String queryForDeleteItem() {
		return queryForMethod("delete_item");
	}

	public String queryForAddRecipe() {
		return queryForMethod("add_recipe");
	}

	public String queryForDeleteRecipe() {
		return queryForMethod("delete_recipe");
	}

	@Expose
	@ForeignCollectionField(eager = true)
	public Collection<RecipeSmall> recipes = new ArrayList<>();

    public boolean isDefaultList = false;

    /**
	 * @return The recipes
	 */
	public ArrayList<RecipeSmall> getRecipes() {

		// Returns a new list, so adding to or removing from the result leaves this checklist's
		// collection unchanged.
		return new ArrayList<>(recipes);
	}

	/**
	 * @param recipes The recipes
	 */
	public void setRecipes(ArrayList<RecipeSmall> recipes) {

		// Stores the given list itself, not a copy.
		this.recipes = recipes;
	}

	/**
	 * @return The items
	 */
	public ArrayList<ChecklistItem> getItems() {

		return new ArrayList<>(items);
	}

	/**
	 * @param items The items
	 */
	public void setItems(ArrayList<ChecklistItem> items) {

		this.items = items;
	}
}
