/*
 * Three exposed ints for one page of a list result: the page size, its start offset and the total
 * count.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Paging implements Serializable {

    private static final long serialVersionUID = -4881402629855675844L;

    @Expose
    public int limit;

    @Expose
    public int offset;

    @Expose
    public int total;
}
