/*
 * Receives the OAuthData result when an OAuth flow reports it has finished.
 */
package co.uk.elletix.oauthio;

public interface OAuthCallback {
    void onFinished(OAuthData oAuthData);
}
