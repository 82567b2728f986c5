/*
 * Navigation entry for a single recipe: the constructor takes the title from the recipe and sets
 * the back-enabled, title-shown, non-root and non-overlay flags, and getFragment builds the recipe
 * view from the held recipe.
 */
package co.uk.elletix.models;

import android.support.v4.app.Fragment;

import co.uk.elletix.fragments.RecipeViewFragment;

import java.io.Serializable;

public class RecipeNavItem extends NavItem implements Serializable {
    private static final long serialVersionUID = 6785507797270427464L;

    RecipeSmall recipe;

    private String RecipeId;

    /**
     * The recipe must not be null, because its title is read straight away.
     */
    public RecipeNavItem(RecipeSmall recipe) {
        this.recipe = recipe;
        this.setNavTitle(recipe.getTitle());
        this.setEnableBack(true);
        this.setShowTitle(true);
        this.setRootItem(false);
        this.setOverlay(false);
    }

    public void setRecipeId(String url) {
        RecipeId=url;
    }

    @Override
    public Fragment getFragment() {
        return RecipeViewFragment.newInstance(recipe);
    }
}
