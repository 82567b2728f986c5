/*
 * Covers the sign-in paths: social sign-in from AuthIOLogin or the tutorial's sign-in page, email
 * sign-in, registration and password reset in EmailSignInActivity, and push registration started
 * by MainActivity. Social sign-in loads a WebView page whose URL is checked and then completed by
 * followSignInPage, after which the activity finishes and toasts a greeting. Email flows fill the
 * form with fill, press a button found by id, and wait for the email_welcome view or a toast, with
 * server refusals checked by expectError. PlayServicesPresent is a Robolectric shadow that one
 * test installs so the Play services check succeeds.
 */
package co.uk.elletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import co.uk.elletix.activity.AuthIOLogin;
import co.uk.elletix.activity.EmailSignInActivity;
import co.uk.elletix.activity.TutorialActivity;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.CreateChecklistPost;
import co.uk.elletix.models.SessionResponse;
import co.uk.elletix.whisk.MainActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonArray;
import com.quavaza.whisk.R;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignInTest extends AppTestBase {

    @Test
    public void socialSignInStoresTheAccountsUserAndSessionAndGreets() throws Exception {
        // signUp returns a SessionResponse; its userId is kept as the account the later sign-in
        // must bind to.
        String account = signUp().userId;
        AuthIOLogin login = Robolectric.buildActivity(AuthIOLogin.class).setup().get();
        signInWithTwitter(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The stored user's image URL must end with size=bigger.
        assertTrue(SettingsHelper.getInstance(app).getUser().imageUrl.endsWith("size=bigger"));

        // The same account on a new install: the server binds the new session to the account's user.
        SessionResponse second = signUp();
        // The tutorial jumps straight to page index 4 without animation, and the looper is idled
        // so that page's views exist before the button is searched for.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        signInWithTwitter(tutorial);
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        // The session comes from the second signUp but userId from the first account, which is how
        // the binding to the account's user shows.
        assertEquals(second.sessionId, SettingsHelper.getInstance(app).getString("session"));
        assertEquals(account, SettingsHelper.getInstance(app).getString("userId"));
    }

    private void signInWithTwitter(Activity activity) throws Exception {
        // The button is found by its label, and the sign-in page must load the server's auth route
        // for that provider before followSignInPage completes it.
        click(activity, R.string.lbl_twitter);
        assertTrue(shadowOf(signInPage()).getLastLoadedUrl().startsWith(server.url() + "auth/twitter?"));
        followSignInPage();
        // Finishing the activity marks a completed sign-in; the toast is login_hi followed by the
        // user's display name.
        waitFor(activity::isFinishing);
        assertEquals(app.getString(R.string.login_hi) + "Sam Cook", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedPopupShowsNotSignedIn() throws Exception {
        signUp();
        AuthIOLogin login = Robolectric.buildActivity(AuthIOLogin.class).setup().get();
        click(login, R.string.lbl_facebook);
        // Cancelling the sign-in dialog counts as a failure and must toast not_logged_in.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.not_logged_in), ShadowToast.getTextOfLatestToast());

        // Toasts are reset so the next check sees only the toast from the second attempt.
        ShadowToast.reset();
        click(login, R.string.lbl_google);
        WebView page = signInPage();
        // A connection error reported to the page's WebViewClient must also toast not_logged_in,
        // close the dialog and leave the login screen open for another try.
        shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", shadowOf(page).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.not_logged_in), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
    }

    @Test
    public void emailSignInMakesTheFirstListAndBackReturnsToTheForm() throws Exception {
        signUp();
        EmailSignInActivity activity = Robolectric.buildActivity(EmailSignInActivity.class).setup().get();
        // A null name leaves email_name empty; fill writes the password and name only when a
        // password is given.
        fill(activity, "cook@example.com", "secret1", null);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        // Polls until email_welcome can be found, which happens only once the server has answered.
        waitFor(() -> activity.findViewById(R.id.email_welcome) != null);
        assertEquals(app.getString(R.string.email_welcome_back), text(activity, R.id.email_welcome));
        assertEquals("Casey Cook", SettingsHelper.getInstance(app).getUser().displayName);
        // Signing in with no lists makes exactly one on the server, named default_list, and stores
        // its id as currentList.
        JsonArray lists = serverGet("v2/checklists").getAsJsonArray("checklists");
        assertEquals(1, lists.size());
        assertEquals(app.getString(R.string.default_list), lists.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(lists.get(0).getAsJsonObject().get("id").getAsString(), SettingsHelper.getInstance(app).getString("currentList"));

        // Back from the welcome returns to the sign-in form with the toolbar shown; the toolbar's
        // home item then finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isShown());
        assertTrue(activity.findViewById(R.id.main_toolbar).isShown());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailSignInAnsweredAfterLeavingTheAppShowsTheWelcomeOnReturn() throws Exception {
        signUp();
        ActivityController<EmailSignInActivity> screen = Robolectric.buildActivity(EmailSignInActivity.class).setup();
        EmailSignInActivity activity = screen.get();
        fill(activity, "cook@example.com", "secret1", null);
        synchronized (server) { // the answers come once the app has gone to the background
            activity.findViewById(R.id.email_sign_in_button).performClick();
            // Pause, resume, pause, state saving and stop all run while the server is held back,
            // so the replies arrive only after the activity is stopped.
            screen.pause().resume().pause().saveInstanceState(new Bundle()).stop();
        }
        // The welcome is built while the activity is stopped; after restart it must still show,
        // and every dialog ever shown must be closed.
        waitFor(() -> activity.findViewById(R.id.email_welcome) != null);
        screen.restart().start().resume();
        assertEquals(app.getString(R.string.email_welcome_back), text(activity, R.id.email_welcome));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void emailRegisterKeepsTheListsAndContinuesToMain() throws Exception {
        signUp();
        // A one-element array lets the anonymous callback hand back the created list, since a
        // local captured by it must be effectively final.
        final Checklist[] made = {null};
        // A list is created before registering, and after registration it must still be the
        // current list rather than a new default one.
        WhiskService.getInstance(app).createChecklist(new CreateChecklistPost("Weekend", true), new Callback<Checklist>() {
            public void success(Checklist checklist, Response response) {
                made[0] = checklist;
            }
            public void failure(RetrofitError error) {
            }
        });
        waitFor(() -> made[0] != null);
        EmailSignInActivity activity = Robolectric.buildActivity(EmailSignInActivity.class).setup().get();
        fill(activity, "robin@example.com", "pass1", "Robin");
        activity.findViewById(R.id.email_register_button).performClick();
        waitFor(() -> activity.findViewById(R.id.email_welcome) != null);
        assertEquals(app.getString(R.string.email_welcome_new), text(activity, R.id.email_welcome));
        assertEquals(made[0].id, SettingsHelper.getInstance(app).getString("currentList"));
        assertEquals("Robin", SettingsHelper.getInstance(app).getUser().displayName);

        // Continue opens MainActivity and finishes this screen.
        activity.findViewById(R.id.email_continue_button).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordResetSendsTheMailAndReturnsToTheForm() throws Exception {
        signUp();
        EmailSignInActivity activity = Robolectric.buildActivity(EmailSignInActivity.class).setup().get();
        // Forgot switches the form to reset mode, and idling lets those views appear before
        // filling.
        activity.findViewById(R.id.email_forgot_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fill(activity, "cook@example.com", null, null);
        activity.findViewById(R.id.email_reset_button).performClick();
        // The sign-in button reappearing shows the form has returned from reset mode.
        waitFor(() -> activity.findViewById(R.id.email_sign_in_button) != null);
        assertEquals(app.getString(R.string.email_reset_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void badEmailsAreRefusedAndServerErrorsExplained() throws Exception {
        signUp();
        EmailSignInActivity activity = Robolectric.buildActivity(EmailSignInActivity.class).setup().get();
        // This malformed address is rejected locally by both buttons; each loop pass resets toasts
        // so the check sees that button's own toast.
        fill(activity, "cook@example", "secret1", "Casey");
        for (int button : new int[]{R.id.email_sign_in_button, R.id.email_register_button}) {
            ShadowToast.reset();
            activity.findViewById(button).performClick();
            assertEquals(app.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());
        }
        fill(activity, "cook@example.com", "wrong", "Casey");
        // With a valid address, server refusals are mapped to messages: wrong credentials on
        // sign-in, an address already taken on register, and an unknown address on reset.
        expectError(activity, R.id.email_sign_in_button, R.string.email_error_invalid_credentials);
        expectError(activity, R.id.email_register_button, R.string.email_error_already_picked);

        activity.findViewById(R.id.email_forgot_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fill(activity, "nobody@", null, null);
        ShadowToast.reset();
        activity.findViewById(R.id.email_reset_button).performClick();
        assertEquals(app.getString(R.string.email_invalid), ShadowToast.getTextOfLatestToast());
        fill(activity, "nobody@example.com", null, null);
        expectError(activity, R.id.email_reset_button, R.string.email_error_email_does_not_exist);
    }

    /** Play services as present on a phone; the library's check cannot pass under Robolectric. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        /**
         * Replaces the static check so every call reports ConnectionResult.SUCCESS, whatever
         * context is passed.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void pushRegistrationIsStoredPerVersionReusedAndHandedToIntercom() throws Exception {
        signUp();
        SettingsHelper settings = SettingsHelper.getInstance(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Registration runs in the background, and a non-empty gcmRegId marks it done; the app
        // version stored with it must be 2060.
        waitFor(() -> !settings.getString("gcmRegId").isEmpty());
        assertEquals(2060, settings.getInt("appVersion"));
        assertEquals(settings.getString("gcmRegId"), Intercom.client().gcmRegId);
        assertEquals(settings.getString("userId"), Intercom.client().userId);

        // With a stored id and a matching version, a new MainActivity reuses the id without
        // registering again and still passes it to Intercom.
        settings.saveString("gcmRegId", "kept-id");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("kept-id", Intercom.client().gcmRegId);

        // A lower stored version makes the stored id stale, so a new registration replaces kept-id
        // and the version is raised again.
        settings.saveInt("appVersion", 2059);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> !settings.getString("gcmRegId").equals("kept-id"));
        assertEquals(2060, settings.getInt("appVersion"));
        assertEquals(settings.getString("gcmRegId"), Intercom.client().gcmRegId);
    }

    @Test
    public void withoutPlayServicesTheResolutionDialogShows() throws Exception {
        signUp();
        // Without the shadow, Play services is reported missing, so MainActivity shows the install
        // dialog and stores no registration id.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(com.google.android.gms.R.string.common_google_play_services_install_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals("", SettingsHelper.getInstance(app).getString("gcmRegId"));
    }

    /**
     * Resets toasts, clicks, waits for any toast, then requires the expected text and that the
     * latest dialog has closed.
     */
    private void expectError(Activity activity, int button, int message) throws Exception {
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The password and name are written only when the password is non-null, so reset-mode calls
     * set only the email.
     */
    private void fill(Activity activity, String email, String password, String name) {
        ((TextView) activity.findViewById(R.id.email_address)).setText(email);
        if (password != null) {
            ((TextView) activity.findViewById(R.id.email_password)).setText(password);
            ((TextView) activity.findViewById(R.id.email_name)).setText(name);
        }
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button that shows this text. */
    private void click(Activity activity, int text) {
        // Searches the whole window for views showing the string and clicks the first; with no
        // match, get(0) throws.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, app.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
