/*
 * Background worker that loads feature data and then sends a broadcast. With a feature id it
 * fetches that single feature from the API. Without one it reads a cached feature list from
 * external storage, downloading the file and retrying the read when it cannot be read. The parsed
 * FeatureResponse lands in the shared resp field, which onHandleIntent resets before each load.
 */
package co.uk.elletix.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import co.uk.elletix.data.API;
import co.uk.elletix.helpers.GsonHelper;
import co.uk.elletix.models.FeatureResponse;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FeatureService extends IntentService {
	
	
	
	public static final String PARAM_FEATURE_ID = "featureid";
	public static final String PARAM_PAGE = "page";
	int page = 0;
	public static final String PARAM_LIMIT = "limit";
	/**
	 * Overwritten on every intent: an intent without a limit extra yields 100, not this 16.
	 */
	int limit = 16;
	
	
	public static final String FEATURE = "feature";
	public static final String FEATURE_LIST = "feature_list";
	
	FeatureResponse resp;
	Gson gson;
	Context c;
	
	
	String featureId;
	public FeatureService() {
		super("FeatureService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// The service itself is the Context that API.getData and AQuery are given.
		c = this;
		
		// Reset first so a failed load leaves an empty response rather than the previous intent's
		// data.
		resp = new FeatureResponse();
		
		gson = GsonHelper.getWithExpose();
		
		
		featureId = intent.getStringExtra(PARAM_FEATURE_ID);
		page = intent.getIntExtra(PARAM_PAGE, 0);
		limit = intent.getIntExtra(PARAM_LIMIT, 100);
		
		
		loadFeature();
		
		Intent broadcastIntent = new Intent();
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    sendBroadcast(broadcastIntent);
	}
	
	
	void loadFeature() { 
		try {
			
			String path = "v2/features";
			
			if(featureId != null){
				
				path = path + "/" + featureId;
				
				String data = API.getData(c, path);
				resp = gson.fromJson(data, FeatureResponse.class);
			}else{
				int entryCount = 0;
				loadFeatures(entryCount);
			}
			
			
			
		} catch (Exception e) {

			// Any fetch or parse failure is only printed, so resp keeps the empty FeatureResponse
			// set in onHandleIntent.
			e.printStackTrace();
		}

	} 
	
	public void loadFeatures(final int entryCount){
		
		// at most a few download attempts before giving up
		if(entryCount <= 3){
			
		
			// Counts 0 to 3 each try the file; a null read requests a download with the count plus
			// one, whose callback re-enters here, so the fourth download's callback passes 4 and
			// stops.
			String json = getFeatures();
			if(json == null){
				downloadFeatures(entryCount+1);
				
				
			}else{
				
				Gson gson = GsonHelper.getWithExpose();
				resp = gson.fromJson(json, FeatureResponse.class);
				
			}
			
		}
		
		
		
	}
	
	private String getFeatures(){
		String json = null;
		File f;
		
	
		
		try {
			f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "whisk/data/features.json");
			
			InputStream is = new BufferedInputStream(new FileInputStream(f));
			int size;
			size = is.available();

			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();

	
			
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
		
			// A missing or unreadable file lands here and returns null, which triggers a download;
			// an empty file returns an empty string instead.
			ex.printStackTrace();
		
	
		}
		
		
		return json;
		
	}
	
	private void downloadFeatures(final int entryCount){
		AQuery aq = new AQuery(c);
		String url = "https://api.recipes.example/api/v2/features";
			File ext = Environment.getExternalStorageDirectory();
			File f = new File(ext, "whisk/data/features.json");
			// The file is written to the same path getFeatures reads, and the callback retries
			// whatever the download status.
			aq.download(url, f, new AjaxCallback<File>() {
				   
				    @Override
				    public void callback(String url, File file, AjaxStatus status) {
				       loadFeatures(entryCount);
				    }

	

				});
	}
	
	
	
	
}
