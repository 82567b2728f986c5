/*
 * A checklist entry whose checked state is derived from three lists of operation UUIDs. check and
 * uncheck move all current UUIDs into deleted and add one fresh UUID. mergeOperation unions
 * another copy's lists minus anything either side deleted, and updateStatus turns the lists into
 * isChecked and isDeleted. The lists go to JSON but are stored as space-joined strings, so
 * opsIntoString must run before saving. rePopulateOpStatus, which clearUUIDs and hide call first,
 * rebuilds the lists from those strings.
 */
package co.uk.elletix.models;

import co.uk.elletix.models.products.Category;
import co.uk.elletix.models.products.CategoryAnalysis;
import co.uk.elletix.models.products.CategoryAnalysisContainer;
import co.uk.elletix.models.products.Product;

import com.activeandroid.query.Select;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "checklistitem")
public class ChecklistItem implements Serializable {

    private static final long serialVersionUID = 224815094163703542L;

    @Expose
    public ArrayList<String> unchecked = new ArrayList<>();

    public Boolean getChecked() {

        // A null isChecked, as left by the recipe constructor, reads as unchecked.
        return isChecked == null ? false : isChecked;
    }

    public void setChecked(Boolean checked) {

    }

    @DatabaseField
    private String itemType;

    @Expose
    @DatabaseField(id = true)
    public String id;

    @DatabaseField
    public int dbId;

    @Expose
    public ArrayList<String> checked = new ArrayList<>();

    @DatabaseField
    private String checkedString;

    @Expose
    public ArrayList<String> deleted = new ArrayList<>();

    @DatabaseField
    private String deletedString;

    @Expose
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public ChecklistItemKey key;

    @DatabaseField(foreign = true)
    public Checklist checklist;

    @Expose
    public CategoryAnalysisContainer categoryAnalysisContainer;

    @Expose
    @DatabaseField
    public int groupOrder;

    @DatabaseField
    public Boolean localItem;

    @DatabaseField
    public Boolean visible;

    public RecipeSmall recipe;

    @DatabaseField
    public String recipeUrl;

    @DatabaseField
    private String uncheckedString;

    @DatabaseField
    public Boolean isChecked;

    @Expose
    @DatabaseField
    public Date createdAt;

    @DatabaseField
    public Boolean isDeleted;

    @DatabaseField
    public String categorised;

    @DatabaseField
    public String categoryId;

    public Category category;

    public String getSortKey() {

        // Items without a recipe sort under "_".
        return key.recipe != null ? key.recipe : "_";
    }

    public boolean hasCategory() {

        // True only when categorised equals "Categorised", ignoring case; null gives false.
        return categorised == null ? false : categorised.equalsIgnoreCase("Categorised");
    }

    public ChecklistItem() {

    }

    public ChecklistItem(String text, Checklist checklist) {

        key = new ChecklistItemKey();

        key.text = text;
        this.checklist = checklist;
        createdAt = new Date();
        isChecked = false;
        visible = true;

        // Needs key.text set just above, since the lookup lowercases it.
        checkForProduct();
        // One fresh unchecked UUID makes updateStatus below give isChecked false and isDeleted
        // false; with no UUID the item would count as deleted.
        unchecked.add(UUID.randomUUID().toString());
        opsIntoString();
        createId();
        updateStatus();
    }

    public ChecklistItem(Date createdAt, Recipe r, Ingredient i, Checklist checklist, int order) {

        categoryAnalysisContainer = new CategoryAnalysisContainer();
        categoryAnalysisContainer.status = "PendingCategorisation";

        key = new ChecklistItemKey();
        key.recipeIngredientGroup = i.getGroup();
        key.recipe = r.getUrl();
        key.text = i.getText();
        groupOrder = order;
        this.createdAt = createdAt;
        this.checklist = checklist;
        visible = true;
        // There is no updateStatus call here, so isChecked stays null until a check, uncheck or
        // delete.
        isDeleted = false;
        unchecked.add(UUID.randomUUID().toString());
        opsIntoString();
        createId();
    }

    public String getId() {

        return id;
    }

    public void setId(String id) {

        this.id = id;
    }

    public void checkForProduct() {

        if (!hasCategory()) {

            // Looks for a stored Product whose text equals the lowercased item text; executeSingle
            // gives null when none matches.
            final Product product = new Select().from(Product.class).where("text = ?", key.text.toLowerCase())
                    .executeSingle();
            categoryAnalysisContainer = new CategoryAnalysisContainer();
            // A found product without a category leaves the container status unset; only a missing
            // product marks it PendingCategorisation.
            if (product != null) {
                if (product.hasCategory()) {
                    categoryAnalysisContainer.status = product.categorised;
                    CategoryAnalysis categoryAnalysis = new CategoryAnalysis();
                    categoryAnalysis.category = product.category;
                    categoryAnalysis.product = product;
                    categoryAnalysisContainer.categoryAnalysis = categoryAnalysis;
                    categorised = product.categorised;
                    categoryId = product.category.uuid;
                }
            } else {

                categoryAnalysisContainer.status = "PendingCategorisation";
            }
        }
    }

    public void createId() {

        // For text "eggs", recipe "r/1" and checklist id "c9" the id is "eggs r/1 c9"; without a
        // recipe or checklist those parts are left out. It also copies the recipe into recipeUrl.
        String id = key.text;

        if (key.recipe != null) {
            id += " " + key.recipe;
            recipeUrl = key.recipe;
        }

        if (checklist != null) {
            id += " " + checklist.id;
        }
        this.id = id;
    }

    public void updateStatus() {

        isDeleted = false;
        // No UUIDs at all means the item was deleted; isChecked keeps its last value in that case.
        if (checked.size() == 0 && unchecked.size() == 0) {

            isDeleted = true;
            checked.clear();
            unchecked.clear();

        } else if (checked.size() != 0 && unchecked.size() == 0) {

            isChecked = true;

        } else if (unchecked.size() > 0 && checked.size() == 0) {
            isChecked = false;
        } else {

            // When both lists are non-empty, an outstanding unchecked UUID wins, so checked [a]
            // with unchecked [b] gives false.
            isChecked = false;

        }
    }

    public void mergeOperation(ChecklistItem o) {

        // These blank and null entries are added so that the removeAll calls below strip such
        // values from checked and unchecked; they stay in deleted afterwards.
        deleted.addAll(Arrays.asList("", null, " "));

        // A snapshot of both sides' deleted UUIDs, so a UUID deleted on either copy is dropped
        // even if the other copy still lists it.
        ArrayList<String> tempDeleted = new ArrayList<>();
        tempDeleted.addAll(o.deleted);
        tempDeleted.addAll(deleted);

        for (String i : o.deleted) {
            if (!this.deleted.contains(i)) {
                if (i != null) {
                    this.deleted.add(i);
                }
            }
        }

        for (String i : o.checked) {
            if (!this.checked.contains(i)) {
                if (i != null) {
                    this.checked.add(i);
                }
            }
        }
        // Example: this.checked [a], o.deleted [a] and o.checked [b] leave checked as [b].
        this.checked.removeAll(tempDeleted);
        for (String i : o.unchecked) {
            if (!this.unchecked.contains(i)) {
                if (i != null) {
                    this.unchecked.add(i);
                }
            }
        }
        this.unchecked.removeAll(tempDeleted);

        // Recomputes isChecked and isDeleted from the merged lists; the string columns are not
        // updated here.
        updateStatus();
    }

    public void check() {

        // Retiring every current UUID into deleted means a later merge removes them from other
        // copies, so the single fresh UUID decides the state.
        clearUUIDs();
        checked.add(UUID.randomUUID().toString());
        updateStatus();
    }

    public void uncheck() {

        clearUUIDs();
        unchecked.add(UUID.randomUUID().toString());
        updateStatus();
    }

    public void delete() {

        // Leaves both lists empty, which updateStatus reads as deleted.
        clearUUIDs();
        updateStatus();
    }

    private void clearUUIDs() {

        // Reloads from the string columns first, so list changes not yet written by opsIntoString
        // are discarded.
        rePopulateOpStatus();
        deleted.addAll(checked);
        deleted.addAll(unchecked);
        checked.clear();
        unchecked.clear();
    }

    public void opsIntoString() {

        uncheckedString = getOpStatusStringFromArray(unchecked);
        checkedString = getOpStatusStringFromArray(checked);
        deletedString = getOpStatusStringFromArray(deleted);
    }

    private String getOpStatusStringFromArray(ArrayList<String> array) {

        // Joins with single spaces and trims; ["a","b"] gives "a b", and an empty list gives an
        // empty string.
        String items = "";
        for (String value : array) {
            items += value + " ";
        }
        return items.trim();
    }

    public void rePopulateOpStatus() {

        unchecked = arrayFromString(uncheckedString);
        checked = arrayFromString(checkedString);
        deleted = arrayFromString(deletedString);
    }

    private ArrayList<String> arrayFromString(String value) {

        // The inverse of the join above: "a b" gives ["a","b"], and null or empty gives a new
        // empty list.
        return value == null || value.isEmpty() ? new ArrayList<String>()
                : new ArrayList<>(Arrays.asList(value.split(" ")));
    }

    public String getItemType() {

        return key.recipe != null ? "RecipeItem" : "Simple";
    }

    public boolean hasRecipe() {

        return key.recipe != null;
    }

    public Boolean getLocalItem() {

        return localItem == null ? false : localItem;
    }

    public void setLocalItem(Boolean localItem) {

        this.localItem = localItem;
    }

    public void hide(Boolean value) {

        // Also reloads the lists from the stored strings, discarding unsaved list changes;
        // hide(true) sets visible to false.
        rePopulateOpStatus();
        visible = !value;
    }
}
