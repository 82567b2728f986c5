/*
 * Pairs a category with a product; the constructor creates empty instances of both, so neither
 * field starts null.
 */
package co.uk.elletix.models.products;

import com.google.gson.annotations.Expose;

public class CategoryAnalysis {

    @Expose
    public Category category;

    @Expose
    public Product product;

    public CategoryAnalysis() {
        super();
        this.category = new Category();
        this.product = new Product();
    }
}
