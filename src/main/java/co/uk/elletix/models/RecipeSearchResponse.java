/*
 * Page of search results holding small recipes and a Paging object, exposed to Gson and
 * serializable.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class RecipeSearchResponse implements Serializable {

    /**
     * Both fields start as new objects, so the getters return non-null values until a setter is
     * passed null.
     */
    @Expose
    private ArrayList<RecipeSmall> recipes = new ArrayList<RecipeSmall>();
    @Expose
    private Paging paging = new Paging();
    private static final long serialVersionUID = -2621311699826717502L;


    public ArrayList<RecipeSmall> getRecipes() {
        return recipes;
    }

    public void setRecipes(ArrayList<RecipeSmall> recipes) {
        this.recipes = recipes;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

}
