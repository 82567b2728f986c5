/*
 * One row of a shopping list, which type marks as a recipe header, a simple header, an item or an
 * empty row. The constructors wrap a ChecklistItem and write defaults into that item itself: false
 * for a null isChecked or isDeleted, and, in the one-argument form, true for a null visible. The
 * header checks read only type.
 */
package co.uk.elletix.models;

import co.uk.elletix.models.products.Category;

public class ShoppingListItem {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_SIMPLE_HEADER = 2;
    public static final int TYPE_ITEM = 3;
    public static final int TYPE_EMPTY = 4;

    public String text;

    public ChecklistItem originalItem;

    public boolean checked;

    public boolean visible;

    public Category category;
    public boolean forceNoSwipe = false;
    public String imageUrl;
    public int color;
    public int type;
    public boolean isCategoryHeader = false;

    //for use with groups
    public boolean emptyHolder;
    /**
     * Copied from the checklist item only by the one-argument constructor; the other constructors
     * leave it at 0.
     */
    public int groupOrder;

    public ShoppingListItem() {

    }

    /**
     * The caller gives the type and text, and the row is always made visible whatever the item's
     * visible flag says.
     */
    public ShoppingListItem(ChecklistItem i, String imageUrl, String text, int type) {

        if (i.isChecked == null) {
            i.isChecked = false;
        }
        if (i.isDeleted == null) {
            i.isDeleted = false;
        }
        this.type = type;
        this.text = text;
        this.originalItem = i;
        this.checked = i.isChecked;
        this.visible = true;
        this.imageUrl = imageUrl;
    }

    /**
     * Takes the text from i.key, which must not be null, and always makes an item row.
     */
    public ShoppingListItem(ChecklistItem i) {
        if (i.isChecked == null) {
            i.isChecked = false;
        }
        if (i.isDeleted == null) {
            i.isDeleted = false;
        }
        this.originalItem = i;
        this.text = i.key.text;
        this.groupOrder = i.groupOrder;
        this.checked = i.isChecked;
        if (i.visible == null){
            i.visible = true;
        }
        this.visible = i.visible;
        this.type = TYPE_ITEM;
    }

    /**
     * True only when both the key and its recipe are set.
     */
    public boolean isRecipeRelated() {
        return (this.originalItem.key!=null&&this.originalItem.key.recipe!=null);
    }

    public boolean isRecipeHeader() {
        return type == TYPE_HEADER;
    }

    public boolean isSimpleHeader() {
        return type == TYPE_SIMPLE_HEADER;
    }

    /**
     * True for either header type, but not for items or empty rows.
     */
    public boolean isHeader() {
        return type == TYPE_SIMPLE_HEADER || type == TYPE_HEADER;
    }
}
