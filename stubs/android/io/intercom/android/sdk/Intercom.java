// Stand-in for the Intercom support-chat SDK (its GCM-era API), which no registry serves: keeps what it is
// told in public fields.
package io.intercom.android.sdk;

import android.app.Application;
import android.net.Uri;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static Intercom client = new Intercom();

    public String apiKey;
    public String appId;
    public String userId;
    public String gcmRegId;
    public int gcmIconResId;

    public static void initialize(Application app, String apiKey, String appId) {
        client = new Intercom();
        client.apiKey = apiKey;
        client.appId = appId;
    }

    public static Intercom client() {
        return client;
    }

    public void reset() {
        userId = null;
    }

    public void registerIdentifiedUser(Registration registration) {
        userId = registration.getUserId();
    }

    public void setupGCM(String regId, int iconResId) {
        gcmRegId = regId;
        gcmIconResId = iconResId;
    }

    /**
     * Only an "intercom:" link counts as a push message here.
     */
    public boolean openGCMMessage(Uri uri) {
        return uri != null && "intercom".equals(uri.getScheme());
    }
}
