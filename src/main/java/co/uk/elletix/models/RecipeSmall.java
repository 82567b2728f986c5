/*
 * Short recipe summary kept in an ORMLite table keyed by url, and also sent through Gson and Java
 * serialization. Each instance gets a random id at construction. The images list is not a column,
 * so only one image is stored: prepareForDb, or getImage when image is unset, fills the image
 * column from the first list entry. getRecipeId derives a URL-safe Base64 id from url.
 */
package co.uk.elletix.models;

import android.util.Base64;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

@DatabaseTable
public class RecipeSmall implements Serializable {

    private static final long serialVersionUID = 2504008671729216164L;

    /**
     * Primary key of the table, so two summaries with the same url map to the same row.
     */
    @Expose
    @DatabaseField(id = true, useGetSet = true)
    public String url;
    @Expose
    @DatabaseField(useGetSet = true)
    public String title;
    @Expose
    @DatabaseField(canBeNull = true, foreign = true)
    public Site site;

    /**
     * Not a database column; after loading from the database only the single image field holds a
     * picture.
     */
    @Expose
    public ArrayList<String> images = new ArrayList<String>();

    @Expose
    @DatabaseField(useGetSet = true)
    public String description;

    /**
     * Not exposed to Gson; filled from images by prepareForDb.
     */
    @DatabaseField
    public String image;

    @DatabaseField(foreign = true)
    public Checklist checklist;

    @Expose
    @DatabaseField(useGetSet = true)
    public int serves;

    /**
     * Boxed Boolean, so it may be null when the row or JSON has no value.
     */
    @Expose
    @DatabaseField()
    public Boolean bookmarked;


    @DatabaseField()
    public Boolean inCurrentChecklist;

    @DatabaseField()
    public Boolean fairuse;
    /**
     * Neither persisted nor exposed, so a loaded or parsed object gets a new random value.
     */
    private long randomId;

    public RecipeSmall() {
        // nextDouble lies in [0, 1), so the truncated result is 0 to 1234566; for example, 0.5
        // gives 617283.
        long max = 1234567;
        Random generator = new Random();
        long randomLong = (long) (generator.nextDouble()*max);
        setRandomId(randomLong);

    }

    /**
     * Copies url, title, site, images and serves from r, which must not be null; description and
     * the Boolean flags stay null.
     */
    public RecipeSmall(Recipe r) {
        long max = 1234567;
        Random generator = new Random();
        long randomLong = (long) (generator.nextDouble()*max);
        setRandomId(randomLong);
        this.url = r.getUrl();
        this.title = r.getTitle();
        this.site = r.getSite();
        this.images = r.getImages();
        this.serves = r.getServes();
    }

    public String getStoredImage() {
        return image;
    }



    /**
     * Sets image only when it is unset, so an existing image is never replaced, and it leaves
     * image null for an empty list; if getImages already added "none", that becomes the image.
     */
    public void prepareForDb(){
        if(this.image==null&&images.size()>0)
            this.image = images.get(0);

    }

    public Checklist getChecklist() {
        return checklist;
    }

    public void setChecklist(Checklist checklist) {
        this.checklist = checklist;
    }


    /**
     * Returns null when image is unset and images is empty.
     */
    public String getImage() {
        if(this.image==null){
            prepareForDb();
        }
        return image;
    }

    /**
     * URL-safe Base64 of the url bytes, using '-' and '_' in place of '+' and '/', on one line
     * with no line breaks. Throws if url is null.
     */
    public String getRecipeId() {
        return Base64.encodeToString(this.getUrl().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    /**
     * Adds a "none" placeholder to an empty list, which changes the list, so hasImages returns
     * true afterwards.
     */
    public ArrayList<String> getImages() {
        if(images.size() == 0){
            images.add("none");
        }
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getServes() {
        return serves;
    }

    public void setServes(int serves) {
        this.serves = serves;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /**
     * A null flag counts as false.
     */
    public boolean isInCurrentChecklist() {
        return inCurrentChecklist != null && inCurrentChecklist;
    }

    public void setInCurrentChecklist(boolean inCurrentChecklist) {
        this.inCurrentChecklist = inCurrentChecklist;
    }

    /**
     * @return the randomId
     */
    public long getRandomId() {
        return randomId;
    }

    /**
     * @param randomId the randomId to set
     */
    public void setRandomId(long randomId) {
        this.randomId = randomId;
    }

    /**
     * Counts the "none" placeholder, so it is true after getImages has run on an empty list.
     */
    public boolean hasImages() {
        return (images.size()>0);
    }

}
