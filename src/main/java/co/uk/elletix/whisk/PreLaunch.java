/*
 * A launch screen that makes sure a session exists before the app proper opens. With a stored
 * session, it starts a background refresh and moves on at once without waiting. Without one, it
 * requests a new session, stores it on success and then moves on. On failure it shows a dialog
 * whose retry button runs the whole check again. The next screen is the tutorial while the
 * first-launch flag is empty, and the main activity otherwise.
 */
package co.uk.elletix.whisk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import co.uk.elletix.activity.TutorialActivity;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.helpers.ConfigurationHelper;
import co.uk.elletix.helpers.ExHelper;
import co.uk.elletix.helpers.SessionHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.SessionResponse;
import co.uk.elletix.util.Util;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.quavaza.whisk.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PreLaunch extends Activity {
    Context cxt;
    final String tag = "PreLaunch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_launch);

        cxt = this;

        // Crash reporting starts before any session work, so failures during launch are captured.
        Crashlytics.start(this);

        refreshOrCreateSession();
    }

    private void prepareScreenForRetry(){

    }

    private void refreshOrCreateSession(){

        // Read once and made final so the callback below can use it.
        final String session = SettingsHelper.getInstance(cxt).getString("session");

        Callback<SessionResponse> cb = new Callback<SessionResponse>() {
            @Override
            public void success(SessionResponse data, Response response) {
                SessionHelper.updateSessionInfo(cxt, data.sessionId, data.userId);
                Log.i(tag, "sessionId : " + data.sessionId);

                moveToTutorialOrMain();
            }

            @Override
            public void failure(RetrofitError error) {
                ExHelper.log(Log.ERROR, tag + "_getting_session", error);

                // The callback is only passed when the stored session is empty, so on this path a
                // failure always shows the retry dialog.
                if (!session.isEmpty()){
                    moveToTutorialOrMain();
                }else{
                    showFailedToLaunchDialog();
                    Log.d(tag, "Failed to create a session");
                }
            }};

        // The refresh is not awaited. The next screen starts with the stored session id, and the
        // refreshed id is written later in onPostExecute.
        if (!session.isEmpty()){
            new RefreshSession().execute();
            moveToTutorialOrMain();
        }else{
            // Requests a new session asynchronously. The callback above then either moves on or
            // shows the retry dialog.
            WhiskService.getInstance(this).getSession("", cb);
        }
    }
    private void showFailedToLaunchDialog(){
            new MaterialDialog.Builder(this)
                    .title(R.string.offline_line1)
                    .content(R.string.offline_line2)
                    .positiveText("retry")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            // Retry repeats the full check, re-reading the stored session. It may
                            // therefore take the refresh path if a session was saved in the
                            // meantime.
                            prepareScreenForRetry();
                            refreshOrCreateSession();
                        }
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                        }
                    })
                    .show();
    }

    private void moveToTutorialOrMain(){
        // Configuration is loaded on both paths before the next activity starts. An empty
        // "firstLaunchV11" value sends the user to the tutorial.
        String firstLaunchCheck = SettingsHelper.getInstance(cxt).getString("firstLaunchV11");
        ConfigurationHelper.loadConfiguration(cxt);

        if (firstLaunchCheck.isEmpty()){
            Intent i = new Intent(cxt, TutorialActivity.class);
            startActivity(i);
        }else{
            Intent i = new Intent(cxt, MainActivity.class);
            startActivity(i);
        }
    }

    private class RefreshSession extends AsyncTask<String, Void, SessionResponse> {
        protected SessionResponse doInBackground(String... urls) {
            SessionResponse session = null;
            // When offline the result stays null, and onPostExecute leaves the stored session
            // unchanged.
            if (!Util.isOnline(cxt)) {

            } else {
                // The session is read again on the background thread and refreshed with a blocking
                // call there.
                String s = SettingsHelper.getInstance(cxt).getString("session");
                session = WhiskService.getInstance(cxt).refreshSession(s);
            }
            return session;
        }

        /**
         * Runs on the main thread after doInBackground. Session info is updated only when a
         * response came back.
         */
        protected void onPostExecute(SessionResponse session) {
            if (session != null) {
                SessionHelper.updateSessionInfo(cxt, session.sessionId, session.userId);
                Log.i(tag, "sessionId : " + session.sessionId);
            }
            super.onPostExecute(session);
        }
    }
}
