package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * Structure for POST API calls for operations
 */
public class OperationsPost {

    /**
     * Starts empty, so a batch with no operations serializes as an empty JSON array.
     */
    @Expose
    public ArrayList<OperationPost> operations = new ArrayList<OperationPost>();
    @Expose
    public String clientId;

}
