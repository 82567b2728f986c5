/*
 * A site's logo address, read by Gson through Expose and stored by OrmLite in a table of its own.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class SiteImages implements Serializable {

    private static final long serialVersionUID = -8551749329647388953L;

    /**
     * The id is not exposed, so Gson ignores it; OrmLite assigns it on insert.
     */
    @DatabaseField(generatedId = true)
    public int id;

    /**
     * Address of the site's logo.
     */
    @Expose
    @DatabaseField
    public String logo;
}
