/*
 * Gson-mapped holder for a list of RecipeSmall results; the list starts empty, and the setter
 * stores the given list itself rather than a copy.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class AutoComplete {

    @Expose
    private ArrayList<RecipeSmall> recipes = new ArrayList<>();

    public AutoComplete() {

    }

    /**
     * @return The recipes
     */
    public ArrayList<RecipeSmall> getRecipes() {
        return recipes;
    }

    /**
     * @param recipes The recipes
     */
    public void setRecipes(ArrayList<RecipeSmall> recipes) {
        this.recipes = recipes;
    }
}
