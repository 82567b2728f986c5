package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

public class RecipeUrlPOST {
    /**
     * Sent as {"recipeUrl":...}. Gson's default settings leave out a null value.
     */
    @Expose
    public String recipeUrl;
}
