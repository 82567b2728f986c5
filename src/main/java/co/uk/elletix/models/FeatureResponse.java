package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * The feature list answers with features; a single feature answers with feature.
 */
public class FeatureResponse {

    @Expose
    public Feature feature;

    @Expose
    public ArrayList<Feature> features = new ArrayList<>();

    public Feature getFeature() {
        return feature;
    }

    public ArrayList<Feature> getFeatures() {
        return features;
    }
}
