/*
 * JSON operation that adds a recipe by url to a checklist, stamped with the construction time in
 * milliseconds since the epoch.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class OperationAddRecipe {
    @Expose
    public String url;
    @Expose
    public long createdAt;
    @Expose
    public String checklistId;

    public OperationAddRecipe(String url, String checklistId) {
        this.url = url;
        this.createdAt = new Date().getTime();
        this.checklistId = checklistId;
    }
}
