/*
 * One row of checklist suggestions, typed by one of the TYPE constants as a plain item, a recipe,
 * an add-item action or a recipe search.
 */
package co.uk.elletix.models;

import co.uk.elletix.models.products.Category;

import java.io.Serializable;

public class ChecklistSuggestion implements Serializable {
	public static final int TYPE_ITEM = 1;
	public static final int TYPE_RECIPE = 2;
    public static final int TYPE_ADD_ITEM = 3;
    public static final int TYPE_SEARCH_RECIPE = 4;

	private static final long serialVersionUID = 2270626193975815385L;

	public String title;
	public int type;
	public String recipeUrl;
    public Category category;
	public String imageUrl;
	public RecipeSmall recipe;
	public String headerText;

	/**
	 * Leaves type at 0, which matches none of the TYPE constants.
	 */
	public ChecklistSuggestion() {

	}

	public ChecklistSuggestion(String title, Category category) {

		this.title = title;
        this.category = category;
		type = TYPE_ITEM;
	}

	/**
	 * recipe must be non-null, since its url is copied into recipeUrl.
	 */
	public ChecklistSuggestion(String title, int type, RecipeSmall recipe, String imageUrl) {

		this.title = title;
		this.type = type;
		recipeUrl = recipe.url;
		this.recipe = recipe;
		this.imageUrl = imageUrl;
	}

}
