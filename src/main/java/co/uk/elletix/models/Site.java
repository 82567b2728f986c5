/*
 * ORMLite row for a recipe's source site, with a display name and a name read through getters and
 * setters, and images held as a foreign SiteImages reference. Only displayName, images and name
 * are exposed to Gson.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Site implements Serializable {

    private static final long serialVersionUID = -105367755026808922L;

    /**
     * Generated by the database, but allowGeneratedIdInsert lets a row be inserted with an id
     * already set.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int id;

    @Expose
    @DatabaseField(useGetSet = true)
    public String displayName;

    @Expose
    @DatabaseField(foreign = true)
    public SiteImages images;

    @Expose
    @DatabaseField(useGetSet = true)
    public String name;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public SiteImages getImages() {
        return images;
    }

    public void setImages(SiteImages images) {
        this.images = images;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
