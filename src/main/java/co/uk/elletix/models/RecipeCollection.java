/*
 * Named group of small recipes with an id and a total, exposed to Gson and Java serialization; the
 * recipes list starts empty.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

public class RecipeCollection implements Serializable {
    private static final long serialVersionUID = -7746436560275664123L;
    @Expose
    public String name;
    @Expose
    public String id;
    @Expose
    public int total;

    @Expose
    public ArrayList<RecipeSmall> recipes = new ArrayList<RecipeSmall>();


}
