/*
 * Offers social sign-in through OAuth popups for three providers, plus a route to email sign-in or
 * to cancel. onCreate prepares the popup options by putting the session stored in the WhiskAuth
 * preferences under "state". Each provider button passes those shared options to oauth.popup, with
 * this activity as the callback. onFinished receives the popup result and, on success, posts the
 * returned code and provider to the backend. The user the backend returns is saved as the session,
 * and the activity finishes with RESULT_OK.
 */
package co.uk.elletix.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import co.uk.elletix.data.WhiskAPI;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.helpers.SessionHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.OAuthPOST;
import co.uk.elletix.models.User;
import co.uk.elletix.oauthio.OAuth;
import co.uk.elletix.oauthio.OAuthCallback;
import co.uk.elletix.oauthio.OAuthData;
import co.uk.elletix.whisk.WhiskApp;

import com.androidquery.AQuery;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavaza.whisk.R;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AuthIOLogin extends Activity implements OAuthCallback {

    OAuth oauth;
    Context cxt;
    /**
     * Shared by all three popup calls and filled only in onCreate, so a session saved later is not
     * picked up until the activity is recreated.
     */
    JSONObject options = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        cxt = this;

        oauth = new OAuth(this);
        oauth.initialize("YOUR_OAUTHIO_PUBLIC_KEY");
        AQuery aq = new AQuery(this);
        aq.id(R.id.btnSkipLogin).text(getString(R.string.dialog_cancel));
        ImageLoader imageLoader = ImageLoader.getInstance();

        final String ASSET_PATH = "drawable://";
        ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundImage);
        if (backgroundImageView != null) {
            String backgroundImage = ASSET_PATH + 2130837821;
            imageLoader.displayImage(backgroundImage, backgroundImageView);
        }

        // If no session is stored the value is null, and JSONObject.put with a null value removes
        // the key instead of storing it, so the popup then gets no state.
        SharedPreferences settings = cxt.getSharedPreferences("WhiskAuth", Context.MODE_PRIVATE);
        String session = settings.getString("session", null);
        try {
            options.put("state", session);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes without setResult, so the caller gets RESULT_CANCELED instead of the RESULT_OK set
     * after a successful login.
     */
    public void skipLogin(View v) {
        finish();
    }

    @Override
    public void onStart() {
        WhiskApp application = (WhiskApp) getApplication();
        application.logScreenView("View social providers");
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs when a popup ends. Only a status of exactly "success" goes on to the server. Any other
     * status shows a not-logged-in toast and logs data.error to Crashlytics, leaving the screen
     * open for another try.
     */
    @Override
    public void onFinished(final OAuthData data) {
        final ProgressDialog dialog = new ProgressDialog(cxt);
        if (!data.status.equals("success")) {
            dialog.dismiss();
            Toast.makeText(cxt, getResources().getString(R.string.not_logged_in), Toast.LENGTH_SHORT).show();
            Crashlytics.log(data.error);
        } else {
            WhiskAPI whiskService = WhiskService.getInstance(cxt);

            // On success this stores the session id and user id, saves the profile, greets the
            // user by display name, and sends an auth/login analytics event labelled with the
            // provider, then closes with RESULT_OK. On failure it dismisses the dialog and the
            // activity stays open.
            Callback<User> cb = new Callback<User>() {
                @Override
                public void success(User user, Response response) {

                    // For Twitter, every occurrence of "normal" in the image URL is replaced with
                    // "bigger" before the user is saved, so the stored URL is the rewritten one.
                    if (data.provider.equals("twitter")) {
                        user.imageUrl = user.imageUrl.replace("normal", "bigger");
                    }
                    SessionHelper.updateSessionInfo(cxt, user.sessionId, user.userId);
                    SettingsHelper.getInstance(cxt).saveUser(user);
                    Toast.makeText(cxt, getResources().getString(R.string.login_hi) + user.displayName, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    Tracker t = ((WhiskApp) getApplication()).getTracker(WhiskApp.TrackerName.APP_TRACKER);
                    t.send(new HitBuilders.EventBuilder().setCategory("auth").setAction("login").setLabel(data.provider).build());

                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    Toast.makeText(cxt, getResources().getString(R.string.problem_logging_in), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    Crashlytics.log(1, "Bind Session", "Message: " + error.getMessage());
                }
            };

            // Only the authorization code and the provider name are posted; the backend answers
            // with the User handled by cb.
            OAuthPOST params = new OAuthPOST();
            params.code = data.code;
            params.provider = data.provider;
            // The progress dialog is shown before the request starts, and both callback branches
            // dismiss it.
            String loginText = getResources().getString(R.string.loggingIn);
            dialog.setTitle("");
            dialog.setMessage(loginText);
            dialog.show();
            whiskService.sendOAuthCode(params, cb);
        }
    }

    /**
     * Starts the email flow on top of this activity without finishing it, so leaving that flow
     * with Back returns here.
     */
    public void emailLogin(View v) {
        Intent i = new Intent(cxt, EmailSignInActivity.class);
        startActivity(i);
    }

    /**
     * Every provider button opens the popup with the same options and this activity as callback,
     * so all results arrive in onFinished, where data.provider tells them apart.
     */
    public void facebookLogin(View v) {
        oauth.popup("facebook", options, this);
    }

    public void googleLogin(View v) {
        oauth.popup("google", options, this);
    }

    public void twitterLogin(View v) {
        oauth.popup("twitter", options, this);
    }
}
