package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

/**
 * Server response including userId and sessionId
 */
public class SessionResponse {


    /**
     * Either id is null when the response omits it.
     */
    @Expose
    public String userId;

    @Expose
    public String sessionId;



}
