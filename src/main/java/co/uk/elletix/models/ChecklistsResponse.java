/*
 * JSON response listing checklist summaries; the list starts empty.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class ChecklistsResponse {
    @Expose
    public ArrayList<ChecklistListItem> checklists = new ArrayList<>();
}
