package co.uk.elletix.oauthio;

/**
 * Result of a popup. status is "success" or "error"; on success code is the one-time code the
 * server exchanges for the account.
 */
public class OAuthData {

    public String status;
    public String error;
    public String provider;
    public String code;
}
