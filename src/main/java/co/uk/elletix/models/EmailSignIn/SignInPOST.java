package co.uk.elletix.models.EmailSignIn;

import com.google.gson.annotations.Expose;

/**
 * Used for signing in with email
 */
public class SignInPOST {
    /**
     * Serialized as {"email":...,"password":...}. A null field is left out by default.
     */
    @Expose
    public String email;
    @Expose
    public String password;
}
