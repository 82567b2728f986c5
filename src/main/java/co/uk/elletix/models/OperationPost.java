/*
 * JSON body for one checklist item operation, copied from a ChecklistItem with its key, category
 * analysis, creation time in milliseconds and operation lists.
 */
package co.uk.elletix.models;

import co.uk.elletix.models.products.CategoryAnalysisContainer;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class OperationPost {

    @Expose
    public ChecklistItemKey key = new ChecklistItemKey();

    @Expose
    public ArrayList<String> checked = new ArrayList<>();

    @Expose
    public ArrayList<String> unchecked = new ArrayList<>();

    @Expose
    public ArrayList<String> deleted = new ArrayList<>();

    @Expose
    public CategoryAnalysisContainer categoryAnalysisContainer;

    @Expose
    public long createdAt;

    @Expose
    public int groupOrder;

    public String id;

    public OperationPost() {

    }

    public OperationPost(ChecklistItem item) {

        // Rebuilds the item's lists from its stored strings, so the post reflects the saved state
        // and unsaved list changes are dropped.
        item.rePopulateOpStatus();

        categoryAnalysisContainer = item.categoryAnalysisContainer;
        key = item.key;
        // A missing creation time is replaced by the current time.
        if (item.createdAt == null) {
            createdAt = new Date().getTime();
        } else {
            createdAt = item.createdAt.getTime();
        }

        // The stored row's key, also for an Operation, whose getId gives its localId.
        id = item.id;
        checked = item.checked;
        unchecked = item.unchecked;
        deleted = item.deleted;

        // The lists are the item's own, so stripping empty and null entries, such as those
        // mergeOperation adds, also changes the item.
        deleted.removeAll(Arrays.asList("", null));
        unchecked.removeAll(Arrays.asList("", null));
        checked.removeAll(Arrays.asList("", null));
    }
}
