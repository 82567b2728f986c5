package co.uk.elletix.models;

import android.support.v4.app.Fragment;

import co.uk.elletix.fragments.FeatureFragment;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A curated page of recipes or of further features. It is also a screen of its own, so it travels
 * as the "nav_item".
 */
public class Feature extends NavItem implements Serializable {

    private static final long serialVersionUID = 7972747737135934186L;

    /**
     * Hides NavItem's int id, which Gson does not see as it is not exposed.
     */
    @Expose
    public String id;

    @Expose
    public String title;

    /**
     * "Recipes" or "Features": which of the two lists the page shows.
     */
    @Expose
    public String contentType;

    @Expose
    public ArrayList<String> images = new ArrayList<>();

    @Expose
    public ArrayList<Feature> features = new ArrayList<>();

    @Expose
    public ArrayList<RecipeSmall> recipes = new ArrayList<>();

    public Feature() {
        this.setEnableBack(true);
        this.setShowTitle(true);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContentType() {
        return contentType;
    }

    public ArrayList<Feature> getFeatures() {
        return features;
    }

    public ArrayList<RecipeSmall> getRecipes() {
        return recipes;
    }

    @Override
    public Fragment getFragment() {
        return FeatureFragment.newInstance(this);
    }

    @Override
    public String getNavTitle() {
        return title;
    }
}
