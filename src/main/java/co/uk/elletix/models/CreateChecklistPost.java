/*
 * Request body for creating a checklist, with a name and whether the list is automatic.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

public class CreateChecklistPost {
    @Expose
    public boolean automaticList;
    @Expose
    public String name;

    public CreateChecklistPost(String name, boolean automaticList) {
        this.name = name;
        this.automaticList = automaticList;
    }
}
