/*
 * Category sorting settings: an enabled flag and the category list, which starts empty rather than
 * null.
 */
package co.uk.elletix.models.configuration;

import co.uk.elletix.models.products.Category;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class CategoryBasedSorting {

    @Expose
    public boolean enabled;

    @Expose
    public ArrayList<Category> categories = new ArrayList<Category>();

}
