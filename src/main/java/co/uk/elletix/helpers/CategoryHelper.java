/*
 * Loads every stored category keyed by uuid, falling back to three built-in categories when the
 * table is empty, and records the count with Crashlytics. addInternalCategoriesToList appends
 * those built-ins to whatever list it is given, and the configuration loader also uses it to seed
 * an empty category table.
 */
package co.uk.elletix.helpers;

import android.content.Context;

import co.uk.elletix.models.products.Category;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.quavaza.whisk.R;

import java.util.HashMap;
import java.util.List;

public class CategoryHelper {

    public static HashMap<String, Category> getCategoryHashMap(Context cxt) {
        HashMap<String, Category> categoryHashMap = new HashMap<>();

        List<Category> categories = new Select().from(Category.class).orderBy("text").orderBy("category_order").execute();
        // The built-ins are only added to this in-memory list and are not saved here.
        if (categories.isEmpty()) {
            addInternalCategoriesToList(categories, cxt);
        }
        for (Category category : categories) {
            // A later category with the same uuid replaces an earlier one in the map.
            categoryHashMap.put(category.uuid, category);
        }
        Crashlytics.setInt("total_categories", categoryHashMap.size());
        return categoryHashMap;
    }

    public static void addInternalCategoriesToList(List<Category> categoryArrayList, Context cxt) {
        categoryArrayList.add(new Category("no_category", cxt.getString(R.string.uncategorised), 2.0, "#EF913E"));
        categoryArrayList.add(new Category("my_items", cxt.getString(R.string.my_items), 0.0, "#4D92DF"));
        categoryArrayList.add(new Category("recipe_category", "", 0.0, "#4D92DF"));
    }

}
