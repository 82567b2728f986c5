/*
 * Shows a single recipe. onCreateView inflates the layout with its loader showing, registers
 * RecipeResponseReceiver and starts RecipeService with the recipe id. When the service's broadcast
 * arrives, the receiver stores the recipe, fills the drawer with its collections, binds the title,
 * image, ingredients, directions and button labels, and then calls setLoaded to swap the loader
 * for the content. The add-to-list button reads and flips the shared recipe field through
 * ChecklistHelper, so it depends on that broadcast having arrived first. The fields v, aq and
 * inflater are set during view creation and are reused by every later callback.
 */
package co.uk.elletix.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.helpers.ChecklistHelper;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.Ingredient;
import co.uk.elletix.models.Recipe;
import co.uk.elletix.models.RecipeCollection;
import co.uk.elletix.models.RecipeInstruction;
import co.uk.elletix.service.RecipeService;
import co.uk.elletix.view.NotifyingScrollView;
import co.uk.elletix.view.TextView;

import com.androidquery.AQuery;
import com.quavaza.whisk.R;

import java.util.ArrayList;

public class RecipeFragment extends BaseFrag {

	private Drawable mActionBarBackgroundDrawable;

	BroadcastReceiver recipeBroadcast;
	/**
	 * Assigned only by RecipeResponseReceiver; the add-to-list click handler and loadCollections
	 * both read it.
	 */
	Recipe recipe;
	/**
	 * Root of the inflated layout, assigned only in setupView; when the device is offline it is
	 * never set here, and onCreateView returns whatever it holds.
	 */
	View v;
	View rootLayout;
	View loadLayout;
	View actionsLayout;
	LayoutInflater inflater;
	ViewGroup container;
	RecipeResponseReceiver receiver;
	NavActivity activity;
	AQuery aq;
	Button btnAddToList;
	ChecklistHelper helper;

	/**
	 * The id is stored under the "recipeid" argument key, which getRecipeId reads back and which
	 * onCreateView forwards to the service.
	 */
	public static RecipeFragment newInstance(String recipeId) {
		RecipeFragment f = new RecipeFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putSerializable("recipeid", recipeId);
		f.setArguments(args);

		return f;
	}

	public String getRecipeId() {
		// The value was stored with putSerializable, but it is a String, so getString returns it
		// unchanged.
		return getArguments().getString("recipeid");
	}

	/**
	 * Called last by the receiver, so the content and the sliding action bar appear only after
	 * every view has been filled.
	 */
	public void setLoaded() {
		loadLayout.setVisibility(View.GONE);
		rootLayout.setVisibility(View.VISIBLE);
		 Animation anim=AnimationUtils.loadAnimation(cxt, R.anim.bottom_slide_in);
		 actionsLayout.setVisibility(View.VISIBLE);
		  actionsLayout.startAnimation(anim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		this.container = container;

		// The cast requires the host activity to be a NavActivity; the drawer calls and
		// hasRightDrawer below depend on it.
		activity = (NavActivity) cxt;
		activity.hasRightDrawer = true;
		helper = new ChecklistHelper(cxt);
		// The right drawer is opened and then closed after a 200 ms sleep on the calling thread.
		activity.openRightDrawer();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		activity.closeRightDrawer();
		// When offline, only a toast is shown: no view is inflated and no request is sent.
		if (isOnline()) {
			setupView();
			getActivity().getActionBar().setDisplayShowTitleEnabled(false);
			// The receiver is registered before the service starts, so the reply has somewhere to
			// land.
			setReceiver(new RecipeResponseReceiver(), RecipeResponseReceiver.ACTION_RESP);
			Intent serviceIntent = new Intent(cxt, RecipeService.class);
			// The service gets the same id this fragment was created with, plus the "getrecipe"
			// category.
			serviceIntent.putExtra("recipeid", getRecipeId());
			serviceIntent.addCategory("getrecipe");
			cxt.startService(serviceIntent);
		} else {
			Toast.makeText(cxt, "No network", Toast.LENGTH_SHORT).show();
		}
		return v;
	}

	
	@Override
	public void drawerClosed() {

		super.drawerClosed();
	}

	@SuppressLint("InlinedApi")
	private void hideSystemUI() {
		// Immersive mode: hide the navigation and status bars with a stable layout
		getActivity().getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	public static final String ACTION_RECIPE_REFRESH = "refresh_recipe";

	private BroadcastReceiver refreshReceiver  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(cxt, "got it", Toast.LENGTH_SHORT).show();
		}
	};

	private void setupView() {
		v = inflater.inflate(R.layout.fragment_recipe, container, false);
			 loadLayout = v.findViewById(R.id.loader);
			 rootLayout = v.findViewById(R.id.scroll_view);
			 actionsLayout = v.findViewById(R.id.actions);
			 btnAddToList = (Button) v.findViewById(R.id.btnAddToList);

		mActionBarBackgroundDrawable = getResources().getDrawable(
				R.drawable.ab_solid_whisk);
		aq = new AQuery(v);

		aq.id(R.id.btnAddToList).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The current list is fetched before the toggle, so deleting and syncing act on
				// the same Checklist.
				Checklist currentList = helper.getCurrentChecklist();
				// Flips membership: for example, a recipe not on the list is added and its flag
				// becomes true, so the label below reads "On shopping list".
				if (recipe.isInCurrentChecklist()) {
					helper.deleteRecipe(currentList, recipe.getUrl());
					recipe.setInCurrentChecklist(false);
				} else {
					helper.addRecipe(recipe);
							recipe.setInCurrentChecklist(true);
				}
				if (recipe.isInCurrentChecklist()) {
					aq.id(R.id.btnAddToList).text("On shopping list");
				} else {
					aq.id(R.id.btnAddToList).text("Add to list");

				}

				
		        // The button slides back in after each toggle, so the new label is animated into
		        // view.
		        Animation anim=AnimationUtils.loadAnimation(cxt, R.anim.left_slide_in);
				 btnAddToList.setVisibility(View.VISIBLE);
				 btnAddToList.startAnimation(anim);
				
				// Syncing runs after the local add or delete, so the helper's list already
				// reflects the change.
				helper.syncChecklist(currentList);
			}
		});
		aq.id(R.id.btnBookmark).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reveals the drawer that loadCollections filled with the collections mini list.
				activity.openRightDrawer();
				
			}
		});

		// Calculate ActionBar height
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		// If the theme does not resolve actionBarSize, the action bar height stays 0.
		if (getActivity().getTheme().resolveAttribute(
				android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
					getResources().getDisplayMetrics());
		}

		// Calculate protection height
		int statusBarHeight = getStatusBarHeight();

		// Example: a 75 px status bar plus a 168 px action bar gives 75 + 168 + 180 = 423 px of
		// top protection.
		int protectionHeight = statusBarHeight + actionBarHeight + 180;
		Log.i("RECIPE", "Protection Height: " + protectionHeight);

		// Full width, with the computed protection height in pixels.
		RelativeLayout.LayoutParams fp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, protectionHeight);
		
		FrameLayout fl = (FrameLayout)v.findViewById(R.id.flTopProtection);
		fl.setLayoutParams(fp);

	}

	/**
	 * Puts a collections list built from this recipe's id and URL in the right drawer, tagged
	 * "collectionsMini"; it reads recipe, so it must run after the recipe is set.
	 */
	public void loadCollections() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(R.id.right_content_frame, CollectionsMiniListFragment.newInstance(recipe.getRecipeId(),recipe.getUrl()),"collectionsMini").commit();
	}

	public int getStatusBarHeight() {
		int result = 0;
		// getIdentifier returns 0 when the system dimension is missing, so the result stays 0 in
		// that case.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Lists RecipeCollection names, reusing row views through a ListItem holder kept in each
	 * view's tag.
	 */
	public class CollectionsMiniAdapter extends
			ArrayAdapter<RecipeCollection> {

		Context context;
		ArrayList<RecipeCollection> collection = new ArrayList<RecipeCollection>();
		Bitmap preLoader;

		public CollectionsMiniAdapter(Context context,
				ArrayList<RecipeCollection> objects) {
			super(context, 0, objects);

			this.context = context;
			collection = objects;

			// The placeholder bitmap is decoded once, when the adapter is constructed.
			preLoader = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.no_recipe_image_placeholder);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ListItem holder = null;

			// A new row is inflated only when there is no recycled view; otherwise the holder
			// stored in its tag is reused.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.listitem_collection_mini, parent, false);
				holder = new ListItem();
				holder.name = (TextView) convertView
						.findViewById(R.id.collectionsTitleTextView);

				convertView.setTag(holder);
			} else {
				holder = (ListItem) convertView.getTag();
			}

			RecipeCollection item = collection.get(position);
			// Only the name is bound to the row.
			holder.name.setText(item.name);

			return convertView;
		}

		class ListItem {
			TextView name;
			ImageView image;
		}

	}

	public class RecipeResponseReceiver extends BroadcastReceiver {

		public static final String ACTION_RESP = "co.uk.whisk.api.gotrecipe";

		@Override
		public void onReceive(Context context, Intent intent) {
			// If the "recipe" extra is missing, nothing below runs and the loader stays visible.
			recipe = (Recipe) intent.getSerializableExtra("recipe");
			if (recipe != null) {
				loadCollections();
				
				// The checklist flag is recomputed from the local helper by URL, so the button
				// label matches the list on this device.
				recipe.setInCurrentChecklist(helper.isRecipeOnCurrentChecklist(recipe.getUrl()));
				// Only the first image is shown, with the placeholder displayed until it loads and
				// a fade-in for network loads.
				if (recipe.hasImages()) {
					aq.id(R.id.recipeImage).image(recipe.getImages().get(0),
							true, true, 0, R.drawable.no_recipe_image_placeholder, null, AQuery.FADE_IN_NETWORK, 1.0f);
				}
				aq.id(R.id.tvTitle).text(recipe.getTitle());
				if (recipe.getSite() != null) {
					aq.id(R.id.tvSiteName).text(recipe.getSite().getDisplayName());
				}
				LinearLayout ingredientLayout = (LinearLayout) v
						.findViewById(R.id.recipeIngredients);

				// Each ingredient gets its own inflated row, appended to the ingredients container
				// in list order.
				for (Ingredient ingredient : recipe.getIngredients()) {
					View view = inflater.inflate(R.layout.recipe_ingredient,
							null);
					TextView txt = (TextView) view
							.findViewById(R.id.tvChecklistItemText);
					txt.setText(ingredient.getText());
					
					ingredientLayout.addView(view);
				}
				LinearLayout instructionLayout = (LinearLayout) v
						.findViewById(R.id.recipeDirections);
				for (RecipeInstruction instruction : recipe.getInstructions()) {
					View view = inflater.inflate(R.layout.recipe_direction,
							null);
					TextView txt = (TextView) view.findViewById(R.id.tvText);
					txt.setText(instruction.getText());
					instructionLayout.addView(view);
				}
				// The bookmark label changes only for bookmarked recipes; otherwise the layout's
				// label is kept.
				if(recipe.isBookmarked()){
					aq.id(R.id.btnBookmark).text(
							getResources().getString(R.string.button_saved_to_collections)
					);
				}
				if(recipe.isInCurrentChecklist()){
					aq.id(R.id.btnAddToList).text("On shopping list");	
				} else {
					aq.id(R.id.btnAddToList).text("Add To List");	
				}
				setLoaded();

			}
		}

	}
	
	
	/**
	 * onPreExecute slides the add-to-list button out and hides it when the animation ends;
	 * doInBackground returns true.
	 */
	private class AddToList extends AsyncTask<String,Void,Boolean> {

		
		@Override
		protected Boolean doInBackground(String... params) {
			boolean success = false;
			try {
				success = true;
			} catch(Exception e){
				success = false;
			}
				return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}

		@Override
		protected void onPreExecute() {
			 Animation anim=AnimationUtils.loadAnimation(cxt, R.anim.left_slide_out);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					 
					 // INVISIBLE rather than GONE keeps the button's space in the layout.
					 btnAddToList.setVisibility(View.INVISIBLE);
				}
			});
			btnAddToList.startAnimation(anim);
			super.onPreExecute();
		}
		
	}
	


	/**
	 * Hides the action bar once the view is scrolled away from the top (t > 0) and shows it again
	 * at t = 0.
	 */
	private NotifyingScrollView.OnScrollChangedListener mOnScrollChangedListener = new NotifyingScrollView.OnScrollChangedListener() {
		@Override
		public void onScrollChanged(ScrollView who, int l, int t, int oldl,
				int oldt) {
			final int headerHeight = v.findViewById(R.id.recipeImage)
					.getHeight() - getActivity().getActionBar().getHeight();
			// The scroll offset is clamped to [0, headerHeight]; for example, a 400 px header and
			// t = 100 give 0.25, so newAlpha is 63.
			final float ratio = (float) Math.min(Math.max(t, 0), headerHeight)/ headerHeight;
			final int newAlpha = (int) (ratio * 255);
			
			 if(t > 0) {
			    	getActivity().getActionBar().hide();
			    
			    }
			    else
			    {
			    	getActivity().getActionBar().show();
			       
			    } 
			
		}
	};
}
