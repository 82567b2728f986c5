/*
 * The application class that sets up third-party SDKs once per process and hands out cached
 * analytics trackers. onCreate picks the Intercom credentials from a fixed endpoint name. It then
 * configures UserVoice, the image loader and AQuery's network and bitmap cache limits, and
 * initialises ActiveAndroid after super.onCreate. Screen views are logged through one lazily
 * created tracker per TrackerName.
 */
package co.uk.elletix.whisk;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quavaza.whisk.R;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;

public class WhiskApp extends Application {

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	/**
	 * Synchronized so that concurrent first calls for the same name cannot create two trackers.
	 * Every name is built from the same global_tracker configuration and custom field, so trackers
	 * differ only by map key.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
			String dimensionValue="Recipe App Android v2";
			t.set("Field Name", dimensionValue);

			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
	public void logScreenView(String screenName) {
		// Screen views always go to the APP_TRACKER instance.
		Tracker t = getTracker(TrackerName.APP_TRACKER);
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	@Override
    public void onCreate() {
		boolean test = false;
		// The endpoint is fixed to "live", so test stays false and the non-test Intercom
		// credentials are used. Setting it to "staging" selects the test pair.
		String endpoint = "live";

		if (endpoint.equals("staging")){
			test = true;
		}
        // Provide app ID and API key
        if (test) {
            Intercom.initialize(
                    this,
                    "YOUR_INTERCOM_TEST_API_KEY",
                    "YOUR_INTERCOM_TEST_APP_ID"
            );
        } else {
            Intercom.initialize(
                    this,
                    "YOUR_INTERCOM_API_KEY",
                    "YOUR_INTERCOM_APP_ID"
            );
        }

		Config config = new Config("feedback.example");
		UserVoice.init(config, this);

        ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
        ImageLoader.getInstance().init(imageLoaderConfig);

		// AQuery runs at most 4 network requests at once.
		AjaxCallback.setNetworkLimit(4);
		
		// The icon and general bitmap caches hold 20 and 25 entries. The pixel limit of 2,000,000
		// keeps cached bitmaps to about 8,000,000 bytes at 4 bytes per pixel.
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(25);
		BitmapAjaxCallback.setMaxPixelLimit(2000000);

        super.onCreate();
        // Application.onCreate runs before any activity is created, so the database layer is ready
        // before PreLaunch starts.
        ActiveAndroid.initialize(this);
    }
}
