/*
 * Binds a grid of features to navigation. The constructor stores the context and grid and installs
 * a click listener. loadFeatureList puts a FeatureAdapter over the given list. A tap looks up the
 * feature at that position in the adapter and hands it to the hosting NavActivity. loadFeatureList
 * must run before any tap, because getFeature reads the adapter it creates.
 */
package co.uk.elletix.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.adapters.FeatureAdapter;
import co.uk.elletix.models.Feature;

import java.io.Serializable;
import java.util.ArrayList;

public class FeatureHelper implements Serializable {

	private static final long serialVersionUID = 6896700187553989882L;

	Activity activity;
	
	String TAG = "FeatureHelper";
	
	LayoutInflater inflater;
	
	String featureId;
	
	String parentFeatureId;
	
	 /**
	  * Static, so it is shared by every instance, and each constructor overwrites it;
	  * loadFeatureList builds its adapter with the context of the most recently constructed
	  * helper.
	  */
	 private static Context cxt;
	
	FeatureAdapter featureAdapter;
	
	GridView grid;
	


	public FeatureHelper(Context c, GridView gridView){
		cxt = c;
		// c must be an Activity, and taps also need a NavActivity; otherwise these casts throw
		// ClassCastException.
		activity = (Activity)c;
	
		grid = gridView;

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
	
				Feature f = getFeature(pos);
				
				((NavActivity) activity).navigate(f);

			}
			});
	}
	
	public Feature getFeature(int pos){
		return featureAdapter.getItem(pos);
	}
	
	public void loadFeatureList(ArrayList<Feature> features){
		
		// Each call replaces the grid's adapter, so the previous list is dropped rather than
		// merged.
		featureAdapter = new FeatureAdapter(cxt, features, 1);
		
        grid.setAdapter(featureAdapter);  	
       
	}
}
