/*
 * JSON page of recipe collections with its paging data.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class CollectionsResponse {
    @Expose
    public ArrayList<RecipeCollection> collections = new ArrayList<>();
    @Expose
    public Paging paging;
}
