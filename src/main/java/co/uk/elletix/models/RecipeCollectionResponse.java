/*
 * Response listing collections as plain strings, plus a total and a recipe URL, all exposed to
 * Gson.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class RecipeCollectionResponse {
    @Expose
    public ArrayList<String> collections = new ArrayList<String>();
    @Expose
    public int total;
    @Expose
    public String recipeUrl;
}
