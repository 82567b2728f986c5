package co.uk.elletix.oauthio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Client of the sign-in service. The service answers a provider request with a redirect whose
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
     * options may carry "state", which the service hands back with the code. The callback runs
     * on the main thread; any failure gives status "error".
     */
    public void popup(final String provider, final JSONObject options, final OAuthCallback callback) {
        final String base = cxt.getSharedPreferences("WhiskAuth", 0).getString(OAUTH_URL, DEFAULT_OAUTH_URL);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final OAuthData data = new OAuthData();
                try {
                    URL url = new URL(base + "auth/" + URLEncoder.encode(provider, "UTF-8")
                            + "?k=" + URLEncoder.encode(publicKey, "UTF-8")
                            + "&state=" + URLEncoder.encode(options.optString("state"), "UTF-8"));
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setInstanceFollowRedirects(false);
                    String location = con.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("HTTP " + con.getResponseCode());
                    }
                    con.disconnect();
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
                    data.provider = provider;
                    data.error = e.toString();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(data);
                    }
                });
            }
        }).start();
    }
}
