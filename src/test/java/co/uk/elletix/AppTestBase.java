package co.uk.elletix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.uk.elletix.data.WhiskService;
import co.uk.elletix.helpers.SessionHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.SessionResponse;
import co.uk.elletix.oauthio.OAuth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.ApiServer;

/**
 * Each test gets a fresh app pointed at a fresh stand-in server on this machine. The app keeps
 * process-wide singletons, which Robolectric does not reset between tests, so they are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ApiServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        setStatic(SettingsHelper.class, "instance", null);
        setStatic(OpenHelperManager.class, "helper", null);
        setStatic(OpenHelperManager.class, "instanceCount", 0);
        WhiskService.reset();
        server = new ApiServer(0).start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("WhiskAuth", 0).edit()
                .putString(WhiskService.API_URL, server.url() + "api/")
                .putString(OAuth.OAUTH_URL, server.url())
                .commit();
    }

    /** This test's background tasks finish against its own server, not the next test's. */
    @After
    public void stopServer() throws Exception {
        idleBackground();
        server.stop();
    }

    /** Waits until the background tasks queued so far have run. */
    protected void idleBackground() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor(done::get);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** A session made by the server and stored the way the app stores it. */
    protected SessionResponse signUp() {
        SessionResponse s = WhiskService.getInstance(app).refreshSession("");
        SessionHelper.updateSessionInfo(app, s.sessionId, s.userId);
        return s;
    }

    /** What the server holds, read as the stored session sees it: GET /api/{path}. */
    protected JsonObject serverGet(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "api/" + path).openConnection();
        c.setRequestProperty("X-Session", SettingsHelper.getInstance(app).getString(SettingsHelper.SESSION));
        try (InputStream in = c.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
        }
    }

    /** Posts to the server as the stored session, as serverGet reads. */
    protected JsonObject post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "api/" + path).openConnection();
        c.setRequestProperty("X-Session", SettingsHelper.getInstance(app).getString(SettingsHelper.SESSION));
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            return new JsonParser().parse(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
        }
    }

    /** The WebView of the sign-in dialog, shown last. */
    protected static WebView signInPage() {
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Plays the sign-in page's WebView, which loads nothing under Robolectric: asks the stand-in for
     * the address it was told to load, without following the redirect, and hands the redirect's
     * address to its client.
     */
    protected static void followSignInPage() throws Exception {
        WebView page = signInPage();
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, c.getHeaderField("Location"));
    }

    /** Points the app at another server address (port 1: nothing answers). */
    protected void setApiUrl(String url) {
        app.getSharedPreferences("WhiskAuth", 0).edit().putString(WhiskService.API_URL, url).commit();
        WhiskService.reset();
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
