package co.uk.elletix.helpers;

import android.content.Context;

import co.uk.elletix.data.WhiskService;

import com.quavaza.whisk.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

public class SessionHelper {

    /**
     * Stores the session id twice: as a plain string under CLIENT_ID ("cliendId"), and under
     * SESSION. It also stores the user id, then re-identifies the user with Intercom and resets
     * WhiskService.
     */
    public static void updateSessionInfo(Context context, String sessionId, String userId)
    {
        SettingsHelper.getInstance(context).saveString(SettingsHelper.CLIENT_ID, sessionId);
        SettingsHelper.getInstance(context).saveString(SettingsHelper.SESSION, sessionId);
        SettingsHelper.getInstance(context).saveString(SettingsHelper.USER_ID, userId);

        // Resetting first drops the previous user's identity before the new user is registered.
        Intercom.client().reset();
        Intercom.client().registerIdentifiedUser(new Registration().withUserId(userId));
        WhiskService.reset();

        String registrationId = SettingsHelper.getInstance(context).getString(SettingsHelper.GCM_ID);
        // Intercom push setup runs only when a registration id has been saved.
        if(!registrationId.isEmpty()){
            Intercom.client().setupGCM(registrationId, R.drawable.ic_launcher);
        }
    }
}
