package co.uk.elletix.models.EmailSignIn;

import com.google.gson.annotations.Expose;

/**
 * Used for registering with email
 */
public class RegisterPOST {
    @Expose
    public String email;
    @Expose
    public String password;
    /**
     * Serialized as a nested object. Gson's default settings leave out a null profile.
     */
    @Expose
    public Profile profile;
}
