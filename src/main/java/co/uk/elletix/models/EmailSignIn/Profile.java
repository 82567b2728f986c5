package co.uk.elletix.models.EmailSignIn;

import com.google.gson.annotations.Expose;

/**
 * Used for registering with email
 */
public class Profile {
    /**
     * Nested in RegisterPOST, giving {"profile":{"name":...}}.
     */
    @Expose
    public String name;
}
