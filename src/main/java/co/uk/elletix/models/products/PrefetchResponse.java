/*
 * Response that holds products; the constructor starts the list empty, so it is not null.
 */
package co.uk.elletix.models.products;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class PrefetchResponse {

    @Expose
    public ArrayList<Product> products;

    public PrefetchResponse() {
        super();
        this.products = new ArrayList<Product>();
    }

}
