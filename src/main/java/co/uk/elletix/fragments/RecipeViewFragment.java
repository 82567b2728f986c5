/*
 * Shows one recipe, passed in as a serialized summary in the fragment arguments, either as the
 * publisher's page in a WebView or as a native layout of image, title, site and ingredients, with
 * a menu item to switch between them. onCreateView inflates the views and starts a network fetch
 * of the full recipe, whose callback fills the native layout. It also puts a collections list, or
 * an offline placeholder, into the host's right drawer. When online it loads the page; when
 * offline it switches straight to the native layout. The summary object is shared state: the fetch
 * callback, setInCollection and the background checklist task write its bookmarked and on-list
 * flags, and setButtonBarButtons redraws the two action buttons from them.
 */
package co.uk.elletix.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.data.WhiskDB;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.helpers.ChecklistHelper;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.Ingredient;
import co.uk.elletix.models.Recipe;
import co.uk.elletix.models.RecipeSmall;
import co.uk.elletix.view.TextView;
import co.uk.elletix.whisk.WhiskApp;

import com.androidquery.AQuery;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavaza.whisk.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecipeViewFragment extends BaseFrag {

	/**
	 * Stores the summary under "recipeSmall", where getRecipe reads it back, so the value survives
	 * the system recreating the fragment; the summary must be Serializable.
	 */
	public static RecipeViewFragment newInstance(RecipeSmall recipe) {
		RecipeViewFragment f = new RecipeViewFragment();

		Bundle args = new Bundle();
		args.putSerializable("recipeSmall", recipe);
		f.setArguments(args);

		return f;
	}

	/**
	 * Reads the bundle written by newInstance, so the fragment must be created through
	 * newInstance.
	 */
	public RecipeSmall getRecipe() {
		return (RecipeSmall) getArguments().getSerializable(
				"recipeSmall");
	}

	RecipeFragment.RecipeResponseReceiver receiver;
	/**
	 * Replaced each time onPrepareOptionsMenu runs, with the provider of the share item from
	 * menu_recipe.
	 */
	private ShareActionProvider mShareActionProvider;

	/**
	 * Opens the ORMLite helper lazily. Each helper fetched here is paired with one releaseHelper
	 * in killDb, and db is nulled there, so a second killDb call does nothing.
	 */
	public WhiskDB getDb() {
		if (db == null) {
			db = OpenHelperManager.getHelper(cxt, WhiskDB.class);
		}

		return db;
	}

	public void killDb() {
		if (db != null) {
			OpenHelperManager.releaseHelper();
			db = null;
		}
	}

	/**
	 * True while the native recipe layout is visible and the WebView hidden; only switchView
	 * changes it after onCreateView resets it.
	 */
	Boolean isWhiskMode = false;

	Recipe recipe;
	RecipeSmall recipeSmall;
	WebView webView;
	Button btnAddToList;
	View loadLayout, actionsLayout;
	LayoutInflater inflater;
	ViewGroup container;
	AQuery aq;
	/**
	 * Opened lazily by getDb and released by killDb, which nulls it again.
	 */
	WhiskDB db = null;
	ChecklistHelper helper;
	/**
	 * Taken from cxt, so the hosting activity must be a NavActivity or the cast throws
	 * ClassCastException.
	 */
	NavActivity activity;
	/**
	 * v is the root inflated by loadViewElements and returned from onCreateView; recipeView is the
	 * native scroll layout and notFoundView the panel shown on a 404.
	 */
	View v, recipeView, notFoundView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance is retained across configuration changes, so fields such as recipe survive
		// while onCreateView rebuilds the views.
		setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		this.inflater = inflater;
		this.container = container;
		activity = (NavActivity) cxt;
		recipeSmall = getRecipe();

		// The host is told it has a right drawer and prepares it before loadCollections places a
		// fragment into right_content_frame.
		activity.hasRightDrawer = true;
		activity.prepareRightDrawer();

		helper = new ChecklistHelper(cxt);

		// loadViewElements must run first, because loadRecipe, loadWebView and switchView all use
		// the views it inflates. The new views start on the WebView.
		isWhiskMode = false;
		loadViewElements();
		loadRecipe();
		loadCollections();

		// Offline, no page is loaded and switchView flips from the WebView to the native layout,
		// which stays unfilled because loadRecipe made no request.
		if (isOnline()) {
			// The new WebView is set up as on the first start; a saved state, written by
			// onSaveInstanceState, then takes the place of the recipe's own page.
			loadWebView();
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			}
		} else {
			switchView();
		}

		// The drawer is opened and closed again, with the calling thread paused for 200 ms in
		// between.
		activity.openRightDrawer();

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		activity.closeRightDrawer();

		// Assumes the host is an ActionBarActivity; enables the up arrow in the action bar.
		ActionBar ab = ((ActionBarActivity) getActivity())
				.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Writes the WebView's history into the same bundle that onCreateView later passes to
		// restoreState.
		webView.saveState(state);
	}

	@Override
	public void onStart() {
		WhiskApp app = (WhiskApp) getActivity().getApplication();
		// The screen view is logged before super.onStart runs.
		app.logScreenView("View recipe details");

		super.onStart();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_recipe, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Builds a plain-text share of title, URL and tag; for a title "Pancakes" and URL U the text
	 * is "Pancakes U via #Whisk".
	 */
	protected Intent createShareIntent() {
		String message = recipeSmall.getTitle() + " " + recipeSmall.getUrl()
				+ " via #Whisk";

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		sendIntent.setType("text/plain");

		return sendIntent;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The share item must exist in menu_recipe, or item is null and the provider lookup fails.
		MenuItem item = menu.findItem(R.id.menu_item_share);
		mShareActionProvider = (ShareActionProvider) MenuItemCompat
				.getActionProvider(item);

		mShareActionProvider
				.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

					@Override
					public boolean onShareTargetSelected(
							ShareActionProvider source, Intent intent) {
						// The intent carries the component of the chosen app, so its package name
						// becomes the label of the "shared" analytics event.
						String shareTarget = intent.getComponent()
								.getPackageName();

						Tracker t = ((WhiskApp) getActivity().getApplication())
								.getTracker(WhiskApp.TrackerName.APP_TRACKER);

						t.send(new HitBuilders.EventBuilder()
								.setCategory("recipes").setAction("shared")
								.setLabel(shareTarget).build());

						return false;
					}
				});

		mShareActionProvider.setShareIntent(createShareIntent());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// "View in web" hands the summary URL to whatever app handles ACTION_VIEW; the other item
		// toggles the layout. Both cases still return the superclass's result.
		switch (item.getItemId()) {
		case R.id.item_viewInWeb:
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(recipeSmall.getUrl()));
			startActivity(i);
			break;

		case R.id.item_whiskRecipeView:
			switchView();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Toggles the two views and the flag together; starting from isWhiskMode false, one call hides
	 * the WebView, shows recipeView and sets the flag true.
	 */
	void switchView() {
		if (isWhiskMode) {
			webView.setVisibility(View.VISIBLE);
			recipeView.setVisibility(View.GONE);
			isWhiskMode = false;
		} else {
			webView.setVisibility(View.GONE);
			recipeView.setVisibility(View.VISIBLE);
			isWhiskMode = true;
		}
	}

	/**
	 * Inflates the layout, caches its views, reveals the action bar and wires the two buttons; the
	 * other load steps depend on these fields.
	 */
	void loadViewElements() {
		// Inflated without attaching, since the fragment machinery adds the returned view to
		// container itself.
		v = inflater.inflate(R.layout.fragment_recipe, container, false);
		loadLayout = v.findViewById(R.id.loader);
		recipeView = v.findViewById(R.id.scroll_view);
		webView = (WebView) v.findViewById(R.id.recipeWebView);
		actionsLayout = v.findViewById(R.id.actions);
		btnAddToList = ((Button) v.findViewById(R.id.btnAddToList));
		notFoundView = v.findViewById(R.id.not_found);

		aq = new AQuery(v);

		// Must follow the lookups above, because setLoaded uses loadLayout, webView and
		// actionsLayout.
		setLoaded();

		aq.id(R.id.btnAddToList).clicked(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A fresh task is made per click because an AsyncTask instance can be executed
				// only once.
				new ChangeRecipeListStatus().execute();
			}
		});

		aq.id(R.id.btnBookmark).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.openRightDrawer();
			}
		});
	}

	/**
	 * Hides the loading panel, shows the WebView and the action bar, and slides the bar in from
	 * the bottom.
	 */
	void setLoaded() {
		loadLayout.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		actionsLayout.setVisibility(View.VISIBLE);

		Animation anim = AnimationUtils.loadAnimation(cxt,
				R.anim.bottom_slide_in);
		actionsLayout.startAnimation(anim);
	}

	/**
	 * Chooses the label and icon of each button from the summary's flags. If either button is
	 * missing from v, nothing changes, and any exception raised while updating is caught and
	 * dropped.
	 */
	void setButtonBarButtons() {
		try {
			Button btnBookmark = (Button) v.findViewById(R.id.btnBookmark);
			Button btnAddToList = (Button) v.findViewById(R.id.btnAddToList);

			if (btnAddToList != null && btnBookmark != null) {
				// bookmarked is a Boolean with three states; null leaves the bookmark button as it
				// is.
				if (recipeSmall.bookmarked != null) {
					if (recipeSmall.bookmarked) {
						btnBookmark.setText(getResources().getString(
								R.string.button_saved_to_collections));
						btnBookmark
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.save_to_collection_active_icon,
										0, 0, 0);
					} else {
						btnBookmark
								.setText(getResources().getString(
										R.string.button_add_to_collections));
						btnBookmark
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.save_to_collection_icon, 0,
										0, 0);
					}
				}

				if (!recipeSmall.isInCurrentChecklist()) {
					aq.id(R.id.btnAddToList).text(getResources()
							.getString(R.string.checklist_addToList));

					btnAddToList.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.add_to_list_icon, 0, 0, 0);
				} else {
					aq.id(R.id.btnAddToList).text(getResources()
							.getString(R.string.checklist_onList));

					btnAddToList.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.add_to_list_active_icon, 0, 0, 0);
				}

			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Records a new bookmark state on the shared summary and redraws the buttons straight away.
	 */
	public void setInCollection(Boolean value) {
		recipeSmall.bookmarked = value;
		setButtonBarButtons();
	}

	/**
	 * Fetches the full recipe only when online. On success the result is stored and
	 * loadFullRecipeInfo fills the native layout; on a failure, only an HTTP 404 response swaps in
	 * the not-found panel and locks the drawer. Other statuses, or errors with no response, leave
	 * the screen unchanged.
	 */
	void loadRecipe() {

		if (isOnline()) {
			Callback<Recipe> cb = new Callback<Recipe>() {

				@Override
				public void success(Recipe recipeDetail, Response response) {
					recipe = recipeDetail;
					loadFullRecipeInfo();
				}

				@Override
				public void failure(RetrofitError error) {
					if (error.getResponse() != null) {
						if (error.getResponse().getStatus() == 404) {
							webView.setVisibility(View.GONE);
							notFoundView.setVisibility(View.VISIBLE);
							actionsLayout.setVisibility(View.GONE);
							activity.lockRightDrawer();
						}
					}
				}
			};

			WhiskService.getInstance(cxt).getRecipe(recipeSmall.getRecipeId(),
					cb);
		}

		// The "viewed" event is sent whether or not a fetch was made, labelled with the recipe
		// URL.
		Tracker t = ((WhiskApp) getActivity().getApplication())
				.getTracker(WhiskApp.TrackerName.APP_TRACKER);

		t.send(new HitBuilders.EventBuilder().setCategory("recipes")
				.setAction("viewed").setLabel(recipeSmall.getUrl()).build());
	}

	/**
	 * Does nothing until a fetched recipe is stored. It sets the action bar title, refreshes the
	 * on-list flag from the local checklist, and fills the image, title, site and ingredient rows.
	 */
	void loadFullRecipeInfo() {
		if (recipe != null) {
			NavActivity activity = (NavActivity) cxt;
			activity.navigationTitle = recipe.getTitle();
			activity.getSupportActionBar().setTitle(recipe.getTitle());

			setButtonBarButtons();

			recipeSmall.setInCurrentChecklist(helper
					.isRecipeOnCurrentChecklist(recipeSmall.getUrl()));

			// AQuery arguments: memory and file caching on, no target width, a placeholder on
			// failure, no preset bitmap, a fade only for network loads, and a 1.0 aspect ratio,
			// giving a square image.
			aq.id(R.id.recipeImage).image(
					recipeSmall.getImage(),
					true,
					true,
					0,
					R.drawable.no_recipe_image_placeholder,
					null,
					AQuery.FADE_IN_NETWORK,
					1.0F);
			aq.id(R.id.tvTitle).text(recipeSmall.getTitle());

			if (recipeSmall.getSite() != null) {
				aq.id(R.id.tvSiteName).text(recipeSmall.getSite()
						.getDisplayName());
			}

			// Take the bookmarked state from the full recipe details
			recipeSmall.bookmarked = recipe.isBookmarked();
			// By this point the on-list flag comes from the checklist and bookmarked from the
			// fetched recipe, so this redraw reflects both.
			setButtonBarButtons();

			LinearLayout ingredientLayout = (LinearLayout) v
					.findViewById(R.id.recipeIngredients);

			// One inflated row per ingredient is appended to recipeIngredients; getIngredients
			// must not return null.
			for (Ingredient i : recipe.getIngredients()) {
				View view = inflater.inflate(R.layout.recipe_ingredient, null);
				TextView txt = (TextView) view
						.findViewById(R.id.tvChecklistItemText);

				txt.setText(i.getText());
				ingredientLayout.addView(view);
			}

		}
	}

	/**
	 * Sets up the WebView for the publisher's page: JavaScript on, pinch zoom without on-screen
	 * controls, a wide viewport, links kept inside the view, and progress shown on the activity's
	 * bar.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	void loadWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setLayerType exists only from API 11, hence the version check.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps tapped links inside this WebView
				// instead of opening another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

				// The progress bar belongs to the activity layout; it is hidden once progress
				// reaches 100.
				View progress = activity.findViewById(R.id.progress_bar);
				progress.setVisibility(View.VISIBLE);

				if (newProgress >= 100) {
					progress.setVisibility(View.GONE);
				} else {
					progress.setVisibility(View.VISIBLE);
				}
			}
		});

		// Adds whisk-disable=1 to the query; for example "/recipe?id=7" becomes
		// "/recipe?id=7&whisk-disable=1".
		Uri.Builder b = Uri.parse(recipeSmall.getUrl()).buildUpon();
		b.appendQueryParameter("whisk-disable", "1");

		String url = b.build().toString();

		webView.loadUrl(url);
	}

	/**
	 * Puts a collections list for this recipe's id and URL into the right drawer, or an offline
	 * placeholder. Using replace means each new onCreateView swaps the drawer's content instead of
	 * stacking fragments.
	 */
	void loadCollections() {
		Fragment frag;

		if (isOnline()) {
			frag = CollectionsMiniListFragment.newInstance(
					recipeSmall.getRecipeId(), recipeSmall.getUrl());
		} else {
			frag = new FragmentOffline();
		}

		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.right_content_frame, frag, "collectionsMini")
				.commit();
	}

	/**
	 * Toggles the recipe on the current checklist away from the UI thread, then redraws the
	 * buttons on it. The String parameters are not read.
	 */
	private class ChangeRecipeListStatus extends AsyncTask<String, Void, Void> {

		Checklist currentList;

		@Override
		protected Void doInBackground(String... params) {

			currentList = helper.getCurrentChecklist();

			if (recipeSmall.isInCurrentChecklist()) {
				helper.deleteRecipe(currentList, recipeSmall.getUrl());
				recipeSmall.setInCurrentChecklist(false);
			} else {
				helper.addRecipe(recipeSmall);
				recipeSmall.setInCurrentChecklist(true);
			}
			// The checklist is synced after either branch, with the list fetched at the start of
			// the task.
			helper.syncChecklist(currentList);
			return null;
		};

		@Override
		protected void onPostExecute(final Void result) {

			try {
				// The fragment may have been detached while the task ran; setButtonBarButtons
				// calls getResources, which needs an attached fragment.
				if (RecipeViewFragment.this.isAdded()) {
					setButtonBarButtons();
				}
			} catch (Exception ex) {
				Crashlytics.log(1, "Button Bar Issue", ex.getMessage());
			}

			super.onPostExecute(result);
		}
	}
}
