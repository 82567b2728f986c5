package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Ingredient implements Serializable {

    private static final long serialVersionUID = 8453473352942031644L;

    @Expose
    public String text;

    /**
     * The part of the recipe the ingredient belongs to, e.g. "For the sauce".
     */
    @Expose
    public String group;

    public String getText() {
        return text;
    }

    public String getGroup() {
        return group;
    }
}
