/*
 * The key of a checklist item, stored in its own table, whose row id is derived from its text,
 * recipe, card and ingredient group.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class ChecklistItemKey implements Serializable {

	private static final long serialVersionUID = -1643860374346568932L;

	public void setId(String id) {

		this.id = id;
	}

	public String getId() {

		// Appends the non-null parts after text without separators, so text "milk" with recipe
		// "r1" gives "milkr1".
		String id = text;
		if (recipe != null) {
			id += recipe;
		}
		if (card != null) {
			id += card;
		}
		if (recipeIngredientGroup != null ){
            id += recipeIngredientGroup;
        }
		return id;
	}

	@Expose
	@DatabaseField
	public String text;

    @Expose
    @DatabaseField
	public String recipeIngredientGroup;

    @Expose
    @DatabaseField
	public String recipe;

    @Expose
    @DatabaseField
	public String card;

    /**
     * With useGetSet, ORMLite reads the key through getId, so the stored id is always the derived
     * value, not this field.
     */
    @DatabaseField(id = true, useGetSet = true)
	public String id;
	@DatabaseField(foreign = true)
	public ChecklistItem checklistItem;
}
