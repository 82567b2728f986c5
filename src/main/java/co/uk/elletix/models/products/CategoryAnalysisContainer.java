/*
 * Wraps a category analysis together with a status string.
 */
package co.uk.elletix.models.products;

import com.google.gson.annotations.Expose;

public class CategoryAnalysisContainer {

    @Expose
    public String status;

    @Expose
    public CategoryAnalysis categoryAnalysis;

}
