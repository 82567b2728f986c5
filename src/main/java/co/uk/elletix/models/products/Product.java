/*
 * ActiveAndroid row in the Products table with a uuid, text, a category column and a categorised
 * status string. The analysis container is exposed to Gson but is not a column.
 */
package co.uk.elletix.models.products;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "Products")
public class Product extends Model {

    @Column(name = "uuid")
    @Expose
    public String uuid;

    @Column(name = "text")
    @Expose
    public String text;

    @Column(name = "category")
    public Category category;

    @Column(name = "categorised")
    public String categorised;

    @Expose
    public CategoryAnalysisContainer categoryAnalysisContainer;

    public Product() {
        super();
    }

    /**
     * True only when categorised equals "Categorised" ignoring case, so "categorised" gives true,
     * and null or "Uncategorised" gives false; the category field itself is not checked.
     */
    public boolean hasCategory() {
        Boolean hasCategory = false;
        if (this.categorised != null) {
            if (this.categorised.equalsIgnoreCase("Categorised")) {
                hasCategory = true;
            }
        }
        return  hasCategory;
    }
}
