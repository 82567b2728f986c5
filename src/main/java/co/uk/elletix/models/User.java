package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

/**
 * Server response including username and image etc.
 */
public class User {



    /**
     * Carries sessionId like SessionResponse. Any field absent from the response stays null.
     */
    @Expose
    public String userId;

    @Expose
    public String sessionId;

    @Expose
    public String username;

    @Expose
    public String displayName;

    @Expose
    public String imageUrl;



}
