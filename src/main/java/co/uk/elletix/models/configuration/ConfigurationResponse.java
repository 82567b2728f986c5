/*
 * Configuration response that carries the category-based sorting settings.
 */
package co.uk.elletix.models.configuration;

import com.google.gson.annotations.Expose;

public class ConfigurationResponse {

    @Expose
    public CategoryBasedSorting categoryBasedSorting;

}
