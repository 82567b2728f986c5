package co.uk.elletix.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import co.uk.elletix.helpers.SettingsHelper;

import com.quavaza.whisk.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;

/**
 * Base activity that registers the user with Intercom and sets up GCM push on every create.
 */
public class WhiskGCMActivity extends NavActivity {
	/**
	 * GCM sender ID (project number).
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	static final String TAG = "GCMActivity";

	GoogleCloudMessaging gcm;
	Context context;

	String regid;
	/**
	 * Registers the user with Intercom, then, if Play Services is available,
	 * reuses the stored GCM registration ID or registers for a new one.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		context = this;
		
		String userId = SettingsHelper.getInstance(context).getString("userId");
		Registration registration = new Registration().withUserId(userId);
		
		Intercom.client().registerIdentifiedUser(registration);
		
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);

			Log.i(TAG, "GCM ALREADY REGISTERED DEVICE ID : {" + regid + "}");

			// Empty means no stored ID or a stale one from an older app version. Registration does
			// network I/O, so it runs in the background.
			if (regid.isEmpty()) {
				new RegisterInBackground().execute();
			} else {
				sendRegistrationIdToBackend(regid);
			}
		}
	}

	/**
	 * Gets the stored registration ID for application on GCM service.
	 *
	 * @return registration ID, or empty string if there is no stored
	 *         registration ID or the app version has changed.
	 */
	private String getRegistrationId(Context context) {
		String registrationId = SettingsHelper.getInstance(context).getString("gcmRegId");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// A stored ID is discarded once the app version changes.
		int registeredVersion = SettingsHelper.getInstance(context).getInt("appVersion");
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package always exists, so this is treated as unrecoverable.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Passes the registration ID to Intercom for push messages.
	 */
	private void sendRegistrationIdToBackend(String regId) {
		Intercom.client().setupGCM(regId, R.drawable.ic_launcher);
        Log.i(TAG, "Updating GCM in Intercom with " + regId);
	}

	/**
	 * Checks if Google Play Services is available.
	 *
	 * @return true if it is.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean canDo = true;
		if (resultCode != ConnectionResult.SUCCESS) {
			// Recoverable errors show a resolution dialog; either way GCM setup is skipped for
			// this create.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			canDo = false;
		}
		return canDo;
	}

	/**
	 * Request code for the Play Services resolution dialog.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and app versionCode through SettingsHelper.
	 */
	private class RegisterInBackground extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean ok = true;

			try {
				// Recreated here in case the field was not set when this task started.
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}

				// On IOException nothing is stored, so the next create registers again.
				regid = gcm.register(SENDER_ID);

				sendRegistrationIdToBackend(regid);

				// Persist the regID - no need to register again.
				int appVersion = getAppVersion(context);
				// The version is stored with the ID so getRegistrationId can discard the ID after
				// an upgrade.
				SettingsHelper.getInstance(context).saveInt("appVersion", appVersion);
				SettingsHelper.getInstance(context).saveString("gcmRegId", regid);

				Log.i(TAG, "GCM DEVICE ID : {" + regid + "}");

			} catch (IOException ex) {
				ok = false;
			}
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			super.onPostExecute(ok);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
