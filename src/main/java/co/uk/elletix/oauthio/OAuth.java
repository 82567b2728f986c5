package co.uk.elletix.oauthio;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.net.URLDecoder;

/**
 * Client of the sign-in service. The service's pages for a provider end in a redirect whose
 * fragment "#oauthio=" carries the result as JSON.
 */
public class OAuth {

    public static final String OAUTH_URL = "oauthUrl";
    public static final String DEFAULT_OAUTH_URL = "https://oauth.recipes.example/";

    private Context cxt;
    private String publicKey;

    public OAuth(Context context) {
        cxt = context;
    }

    public void initialize(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Shows the service's page for the provider in a dialog holding a WebView, which follows the
     * pages until it is sent to an address carrying "#oauthio=". options may carry "state", which
     * the service hands back with the code. The callback runs on the main thread once the dialog
     * closes; closing it without a result, a page that fails to load or any other failure gives
     * status "error".
     */
    public void popup(final String provider, final JSONObject options, final OAuthCallback callback) {
        final String base = cxt.getSharedPreferences("WhiskAuth", Context.MODE_PRIVATE).getString(OAUTH_URL, DEFAULT_OAUTH_URL);
        final OAuthData data = new OAuthData();
        data.status = "error";
        data.provider = provider;
        data.error = "Closed without a result";
        final Dialog dialog = new Dialog(cxt);
        WebView webView = new WebView(cxt);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String location) {
                if (!location.contains("#oauthio=")) {
                    return false;
                }
                try {
                    String result = location.substring(location.indexOf("#oauthio=") + "#oauthio=".length());
                    JSONObject json = new JSONObject(URLDecoder.decode(result, "UTF-8"));
                    data.status = json.getString("status");
                    data.provider = json.optString("provider", provider);
                    data.error = json.optString("message", null);
                    JSONObject fields = json.optJSONObject("data");
                    if (fields != null) {
                        data.code = fields.optString("code", null);
                    }
                } catch (Exception e) {
                    data.status = "error";
                    data.error = e.toString();
                }
                dialog.dismiss();
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                data.error = description;
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                callback.onFinished(data);
            }
        });
        webView.loadUrl(base + "auth/" + Uri.encode(provider) + "?k=" + Uri.encode(publicKey)
                + "&state=" + Uri.encode(options.optString("state")));
        dialog.setContentView(webView);
        dialog.show();
    }
}
