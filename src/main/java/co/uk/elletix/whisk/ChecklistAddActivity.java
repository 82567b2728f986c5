/*
 * A screen for adding entries to a shopping checklist. It takes a Checklist from the launching
 * intent and empties its items and recipes before the user types into an autocomplete field. It
 * registers a broadcast receiver in onCreate and drops it on the first onPause. Pressing Enter or
 * D-pad center clears the field. Leaving through the home button or Back goes through Finished,
 * which returns RESULT_OK to the caller.
 */
package co.uk.elletix.whisk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import co.uk.elletix.adapters.RecipeAdapter;
import co.uk.elletix.models.Checklist;

import com.quavaza.whisk.R;

public class ChecklistAddActivity extends Activity implements View.OnKeyListener, AdapterView.OnItemClickListener, TextWatcher {
	/**
	 * Comes from the "checklist" extra and is emptied in onCreate, so the screen always starts
	 * with no items and no recipes.
	 */
	Checklist checklist;
	AutoCompleteTextView txtItem;
	RecipeAdapter recipeAdapter;
	ListView recipeList;
	private BroadcastReceiver receiver;
	/**
	 * Always this activity; set first thing in onCreate and used to unregister the receiver.
	 */
	Context cxt;

	@SuppressLint("InflateParams")
	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		cxt = this;
		setContentView(R.layout.activity_checklist_add);
		// Broadcasts match when their action is ACTION_RESP. Adding the default category also lets
		// intents that carry CATEGORY_DEFAULT match.
		IntentFilter intentFilter = new IntentFilter(ChecklistResponseReceiver.ACTION_RESP);
		receiver = new ChecklistResponseReceiver();
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
		registerReceiver(receiver, intentFilter);
		// The launching intent must carry extras with a Checklist under "checklist". A missing
		// bundle throws before any view is wired up.
		checklist = (Checklist)getIntent().getExtras().get("checklist");
		checklist.getItems().clear(); 
		checklist.getRecipes().clear();
    	txtItem = (AutoCompleteTextView)findViewById(R.id.txtChecklistAddItem);
    	txtItem.setOnKeyListener(this);  
    	txtItem.addTextChangedListener(this);
    	recipeList = (ListView)findViewById(R.id.listChecklistAutocomplete);
    	recipeList.setOnItemClickListener(this);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setTitle("Add to shopping list");

		LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.include_checklist_additem, null);
	} 	
	public class ChecklistResponseReceiver extends BroadcastReceiver {
		/**
		 * This action string must match the one the sender uses, or the receiver never fires.
		 */
		public static final String ACTION_RESP = "com.whisk.api.checklist";
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	@Override  
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		
	    switch (menuItem.getItemId()) {
	    // The action bar up arrow, enabled above, leaves the same way as Back.
	    case android.R.id.home:
	        Finished();
	        return true;
	    default:
	        return super.onOptionsItemSelected(menuItem);
	    }
	}
    @Override
	public boolean onKey(View v, int keyCode, KeyEvent event) { 
		// Only key-down events are handled, so the matching key-up returns false. Keys other than
		// Enter and D-pad center also return false, so the field keeps typing them normally.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
			switch (keyCode) {
		    case KeyEvent.KEYCODE_ENTER:
				txtItem.setText("");
				return true;
		    case KeyEvent.KEYCODE_DPAD_CENTER:
		        txtItem.setText("");
				return true;
		    }
			return false;
		}
		return false;
	}
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		// Back leaves through Finished, so the caller receives RESULT_OK rather than a cancelled
		// result. A key is reported consumed only where the activity handled it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Finished();
		}
		return handled;
	}
	/**
	 * Sets RESULT_OK with an empty intent, then finishes. An exception from setResult is
	 * swallowed, so finish still runs.
	 */
	public void Finished() {
		try{
			Intent returnIntent = new Intent();
		    setResult(RESULT_OK, returnIntent);	
		}catch(Exception ex){}
		this.finish();
	}
	@Override
	public void onPause(){  
		// Unregistering clears the field. Because registration happens only in onCreate, the
		// receiver stays off if the activity resumes after a pause.
		if(receiver!=null) {
			cxt.unregisterReceiver(receiver);
			// Registered only once in onCreate, so it must not be unregistered twice
			receiver = null;
		}
		super.onPause();
	}	
	@Override
	public void afterTextChanged(Editable s) {
		
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
	}	 
}
