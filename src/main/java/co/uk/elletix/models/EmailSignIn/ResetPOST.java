package co.uk.elletix.models.EmailSignIn;

import com.google.gson.annotations.Expose;

/**
 * Used for resetting with email
 */
public class ResetPOST {
    /**
     * The body is just {"email":...}, and no password is sent for a reset.
     */
    @Expose
    public String email;
}
