/*
 * Searches recipes from the action bar's SearchView and shows the results in the grid provided by
 * BaseGridFrag. A submit clears the adapter, resets the page counter and calls doSearch. doSearch
 * records the query, requests a 20-item page at offset 20 times currentPage and advances the
 * counter, while scrolling to the last item calls it again for the next page. Results are appended
 * through RecipeHelper only if their query is still current. A query passed to newInstance is
 * typed into the box and searched once, when the options menu is first built, and collapsing or
 * closing the search finishes the activity.
 */
package co.uk.elletix.fragments;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import co.uk.elletix.data.WhiskService;
import co.uk.elletix.helpers.RecipeHelper;
import co.uk.elletix.models.RecipeSearchResponse;
import co.uk.elletix.whisk.WhiskApp;

import com.androidquery.AQuery;
import com.crashlytics.android.Crashlytics;
import com.quavaza.whisk.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchFragment extends BaseGridFrag {

	public static SearchFragment newInstance(String query) {
		SearchFragment f = new SearchFragment();

		Bundle args = new Bundle();
		// A null query is stored as "", so getQuery never returns null and the isEmpty check in
		// onCreateOptionsMenu is well defined.
		args.putSerializable("query", query == null ? "" : query);
		f.setArguments(args);

		return f;
	}

	public String getQuery() {
		return getArguments().getString("query");
	}

	private Handler mHandler;

	RecipeHelper recipeHelper;
	SearchView searchView;
	AQuery aq;
	Boolean doneInitialQuery = false;

	@Override
	public void onPause() {
		super.onPause();
		// Only a resume that follows a pause asks the window to keep the soft keyboard hidden; the
		// first resume leaves it alone.
		mWasPaused = true;
	}

	Boolean mWasPaused = false;

	@Override
	public int gridColumnCount() {
		return getResources().getInteger(R.integer.standard_grid_columns);
	}

	@Override
	public void onStart() {
		WhiskApp app = (WhiskApp) getActivity().getApplication();
		app.logScreenView("Search recipes");

		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mWasPaused) {
			mWasPaused = false;
			((Activity) cxt).getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Offline, none of this setup runs: recipeHelper stays null and options are never enabled,
		// so the search menu callbacks that use it are not installed.
		if (isOnline()) {
			aq = new AQuery(cxt);

			switchTo(4);
			// The empty view is added to the list's parent so it sits in the hierarchy;
			// setEmptyView then shows it while the adapter has no items.
			View emptyView = inflater.inflate(R.layout.empty_search, null);

			ViewGroup viewGroup = (ViewGroup) getEnhancedListView()
					.getParent();

			viewGroup.addView(emptyView);
			getEnhancedListView().setEmptyView(emptyView);

			recipeHelper = new RecipeHelper(cxt, getEnhancedListView());
			setHasOptionsMenu(true);
			setLoaded();

		}

		return getView();
	}

	@Override
	public boolean needsConnectivity() {
		return true;
	}

	@Override
	public void scrolledToLastItem() {
		// Fetches the next page of the current query, because currentPage was already advanced;
		// after a first search (offset 0) the scroll asks for offset 20.
		doSearch(currentQuery);
	}

	public void onSearchRequested() {
	}

	String currentQuery;
	int currentPage = 0;

	private void doSearch(String query) {
		currentQuery = query;

		Callback<RecipeSearchResponse> cb = new Callback<RecipeSearchResponse>() {

			@Override
			public void success(RecipeSearchResponse data, Response response) {
				// A page of a query that a newer one has replaced is dropped.
				if (query.equals(currentQuery)) {
					recipeHelper.addRecipes(data.getRecipes());
				}
				hideKeyboard();
			}

			@Override
			public void failure(RetrofitError error) {
				Crashlytics.log(1, "Search", error.getMessage());
			}
		};

		int pageSize = 20;

		int offset = pageSize * currentPage;

		WhiskService.getInstance(cxt).doSearch(currentQuery, pageSize, offset,
				cb);

		// The counter advances when the request is sent, not when it succeeds, so a failed page is
		// not requested again by the next scroll.
		currentPage++;

	}

	/**
	 * Hides the keyboard and re-posts itself to run again one second later on mHandler.
	 */
	Runnable myTask = new Runnable() {
		@Override
		public void run() {
			hideKeyboard();

			mHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Sets the text of the SearchView's inner field without submitting a search.
	 */
	private void setSearchText(SearchView searchView, String text) {
		SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView
				.findViewById(R.id.search_src_text);
		searchAutoComplete.setText(text);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		SearchManager searchManager = (SearchManager) cxt
				.getSystemService(Context.SEARCH_SERVICE);
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));

		MenuItem searchMenuItem = menu.findItem(R.id.search);
		// The search item is expanded and de-iconified so the input box is open as soon as the
		// menu appears.
		searchMenuItem.expandActionView();

		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));

		searchView.setIconified(false);
		searchView.setIconifiedByDefault(false);

		SearchView.SearchAutoComplete searchAutoComplete =
				(SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
		searchAutoComplete.setTextColor(getResources().getColor(R.color.white));

		MenuItemCompat.setOnActionExpandListener(searchMenuItem,
				new MenuItemCompat.OnActionExpandListener() {
					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						// Collapsing the search view ends the whole activity.
						getActivity().finish();
						return false;
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						return false;
					}
				});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String s) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// A new query starts from an empty grid and page 0; returning true marks the
				// submit as handled, so the SearchView does not launch its own search intent.
				recipeHelper.getAdapter().clear();
				currentPage = 0;

				doSearch(query);
				return true;
			}
		});

		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				getActivity().finish();
				return true;
			}
		});


		String query = getQuery();

		// doneInitialQuery stops the argument query from being searched again when the menu is
		// recreated.
		if (!query.isEmpty() && !doneInitialQuery) {
			setSearchText(searchView, query);

			doSearch(query);
			doneInitialQuery = true;
		}

	}
}
