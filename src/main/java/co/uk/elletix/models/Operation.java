/*
 * A checklist item variant that keeps its own localId and returns it from getId. It is built
 * either for a recipe ingredient with one fresh unchecked UUID, or as a copy of an existing item's
 * key, category and operation lists.
 */
package co.uk.elletix.models;

import co.uk.elletix.models.products.CategoryAnalysisContainer;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable
public class Operation extends ChecklistItem {

    private static final long serialVersionUID = 8679842298366415974L;

    @DatabaseField
    public String localId;

    public Operation() {

    }

    public Operation(Date createdAt, String recipe, Ingredient i, Checklist checklist) {

        categoryAnalysisContainer = new CategoryAnalysisContainer();
        categoryAnalysisContainer.status = "PendingCategorisation";

        key = new ChecklistItemKey();
        key.recipe = recipe;
        key.recipeIngredientGroup = i.getGroup();
        this.createdAt = createdAt;
        this.checklist = checklist;
        // uncheck reloads the lists from the still-null strings, giving empty lists, then adds one
        // unchecked UUID.
        uncheck();
        // localId joins the key text, the creation date's string and the current milliseconds.
        localId = key.text + this.createdAt.toString() + System.currentTimeMillis();
        opsIntoString();
    }

    public Operation(ChecklistItem item, Boolean usingForChecking) {
        this.key = item.key;
        categoryAnalysisContainer = new CategoryAnalysisContainer();

        // The status becomes PendingCategorisation only when the item is uncategorised and not
        // used for checking; otherwise it copies item.categorised.
        if (!item.hasCategory() && !usingForChecking) {
            //need to do an attempt
            categoryAnalysisContainer.status = "PendingCategorisation";

        } else {
            categoryAnalysisContainer.status = item.categorised;
        }
        categorised = item.categorised;
        createdAt = item.createdAt;
        localId = key.text + createdAt + System.currentTimeMillis();
        categoryId = item.categoryId;
        // The lists are shared with item, not copied, so later changes to either show in both.
        checked = item.checked;
        unchecked = item.unchecked;
        deleted = item.deleted;
        checklist = item.checklist;
        groupOrder = item.groupOrder;
        opsIntoString();
    }

    /**
     * Returns localId; the stored row's key is the id field.
     */
    @Override
    public String getId() {

        return localId;
    }

}
