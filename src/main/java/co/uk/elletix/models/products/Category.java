/*
 * ActiveAndroid row in the Categories table that is also exposed to Gson. The constants give ids
 * and hex colours for the no-category, my-items and recipe groups; my-items and recipe share one
 * colour.
 */
package co.uk.elletix.models.products;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

@Table(name = "Categories")
public class Category extends Model implements Serializable{

    public static final String NO_CATEGORY_ID = "no_category";
    public static final String NO_CATEGORY_COLOR = "#EF913E";
    public static final String MY_ITEMS_CATEGORY_ID = "my_items";
    public static final String MY_ITEMS_COLOR = "#4D92DF";
    public static final String RECIPE_CATEGORY_ID = "recipe_category";
    public static final String RECIPE_COLOR = "#4D92DF";

    @Column(name = "uuid")
    @Expose
    public String uuid;

    @Column(name = "text")
    @Expose
    public String text;

    /**
     * Stored in the category_order column, because ORDER is an SQL reserved word.
     */
    @Column(name = "category_order")
    @Expose
    public double order;

    @Column(name = "colour")
    @Expose
    public String colour;

    public Category() {
        super();
    }

    /**
     * Calls super first so that the Model base is initialised before the fields are set.
     */
    public Category(String uuid, String text, double order, String colour) {
        super();
        this.uuid = uuid;
        this.text = text;
        this.order = order;
        this.colour = colour;
    }
}
