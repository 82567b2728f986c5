package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The full recipe of the details call: the small recipe plus its ingredients and steps.
 */
public class Recipe extends RecipeSmall implements Serializable {

    private static final long serialVersionUID = -2969710285068205144L;

    @Expose
    public ArrayList<Ingredient> ingredients = new ArrayList<>();

    @Expose
    public ArrayList<RecipeInstruction> instructions = new ArrayList<>();

    public ArrayList<Ingredient> getIngredients() {
        return ingredients;
    }

    public ArrayList<RecipeInstruction> getInstructions() {
        return instructions;
    }

    /**
     * A missing value reads as false.
     */
    public boolean isBookmarked() {
        return bookmarked != null && bookmarked;
    }
}
