/*
 * Holds a sync result: an operation id with its checklist operations and recipes, which a Gson
 * instance set to require @Expose reads and writes.
 */
package co.uk.elletix.adapters;

import co.uk.elletix.models.ChecklistItem;
import co.uk.elletix.models.RecipeSmall;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class OperationsResponse {

    @Expose
    public String operationSyncId;

    @Expose
    public ArrayList<ChecklistItem> operations = new ArrayList<ChecklistItem>();

    @Expose
    public ArrayList<RecipeSmall> recipes = new ArrayList<RecipeSmall>();
}
