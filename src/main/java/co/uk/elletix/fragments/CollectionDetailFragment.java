/*
 * Shows one recipe collection in a grid, loading its recipes page by page from the service, and
 * lets an editor rename or delete the collection. newInstance puts the collection and the edit
 * flag in the arguments bundle, and getCollection and canEdit read them back on every call. Each
 * resume resets the page counter, builds a fresh recipe helper and calls loadRecipes. Reaching the
 * last grid item calls loadRecipes again. The loading flag and page counter are shared between
 * these calls and the async callbacks. The first page sets the title and picks between the grid
 * and an empty-collection view, and a 404 shows a not-found layout.
 */
package co.uk.elletix.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.helpers.ExHelper;
import co.uk.elletix.helpers.RecipeHelper;
import co.uk.elletix.models.RecipeCollection;
import co.uk.elletix.whisk.WhiskApp;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quavaza.whisk.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CollectionDetailFragment extends BaseGridFrag {

	/**
	 * Rebuilt on each resume over the current grid, and each loaded page's recipes are appended to
	 * it.
	 */
	RecipeHelper recipeHelper;

	/**
	 * Count of pages already loaded, and the next request starts at pageSize * page. Zero means
	 * the next response is the first page, which also sets the title and the empty view.
	 */
	int page = 0;
	int pageSize = 20;
	boolean loading = false;

	/**
	 * canEdit is unboxed by putBoolean, so passing null throws a NullPointerException.
	 */
	public static CollectionDetailFragment newInstance(RecipeCollection collection, Boolean canEdit) {
		CollectionDetailFragment f = new CollectionDetailFragment();

		Bundle args = new Bundle();
		args.putSerializable("collection", collection);
		args.putBoolean("canedit", canEdit);
		f.setArguments(args);

		return f;
	}

	public RecipeCollection getCollection() {
		return (RecipeCollection) getArguments().getSerializable("collection");
	}

	/**
	 * Returns false when the arguments hold no "canedit" entry.
	 */
	public Boolean canEdit() {
		return getArguments().getBoolean("canedit");
	}

	@Override
	public int gridColumnCount() {
		return getResources().getInteger(R.integer.collections_grid_columns);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		WhiskApp app = (WhiskApp) getActivity().getApplication();
		Tracker t = app.getTracker(WhiskApp.TrackerName.APP_TRACKER);

		// One analytics event labelled with the collection name is sent each time the view is
		// created.
		t.send(new HitBuilders.EventBuilder().setCategory("collections").setAction("viewed").setLabel(getCollection().name).build());

		// Without this, onCreateOptionsMenu below is never called for this fragment.
		setHasOptionsMenu(true);
		ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		return getView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem search = menu.add("Search");
		search.setIcon(R.drawable.ic_action_search);
		search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				NavActivity activity = ((NavActivity) getActivity());
				// The menu search opens search with a null query, while the empty-collection
				// button passes an empty string.
				activity.navigate(activity.getSearchNavItem(null));
				return false;
			}
		});

		// Rename and delete actions are only offered when the collection is editable.
		if (canEdit()) {
			getActivity().getMenuInflater().inflate(R.menu.context_collections_list, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only ids this switch does not know fall through to the base class, and its answer is
		// returned.
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.item_edit:
			showRenameDialog(getCollection());
			break;

		case R.id.item_delete:
			deleteCollection(getCollection());
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onStart() {
		((WhiskApp) getActivity().getApplication()).logScreenView("View collection");
		super.onStart();
	}

	@Override
	public void onResume() {
		// Each resume starts again from the first page, so the title and empty-view checks run
		// again and a new helper receives the recipes.
		page = 0;
		recipeHelper = new RecipeHelper(cxt, getGrid());
		loadRecipes();

		super.onResume();
	}

	public void loadRecipes() {
		// The flag stops repeated scroll-to-end callbacks from starting a second request while one
		// is in flight; it is cleared when the page arrives or fails.
		if (!loading) {
			loading = true;

			final Callback<RecipeCollection> cb = new Callback<RecipeCollection>() {

				@Override
				public void success(RecipeCollection collection, Response response) {
					// Title, action bar and empty/grid switching are only done for the first page,
					// not for pages loaded by scrolling.
					if (page == 0) {
						setLoaded();
						final NavActivity activity = (NavActivity) cxt;
						activity.navigationTitle = collection.name;
						activity.getSupportActionBar().setTitle(collection.name);

						FrameLayout base = (FrameLayout) v.findViewById(R.id.contentRoot);
						LinearLayout gridBase = (LinearLayout) v.findViewById(R.id.baseLayout);
						// An empty first page hides the grid and adds an empty-collection view
						// with a button that leads to search.
						if (collection.recipes.size() == 0) {
							gridBase.setVisibility(View.GONE);

							View emptyView = inflater.inflate(R.layout.empty_collection, null, false);
							// The one an earlier resume added goes first.
							base.removeView(v.findViewById(R.id.emptyCollectionLayout));
							base.addView(emptyView);

							Button btnSearch = (Button) emptyView.findViewById(R.id.btnSearchRecipes);
							btnSearch.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									activity.navigate(activity.getSearchNavItem(""));
								}
							});
						}
						else {
							// A non-empty first page shows the grid and hides any empty view a
							// previous resume added.
							gridBase.setVisibility(View.VISIBLE);

							View emptyView = v.findViewById(R.id.emptyCollectionLayout);
							if (emptyView != null) {
								emptyView.setVisibility(View.GONE);
							}
						}
					}

					recipeHelper.addRecipes(collection.recipes);

					// page only advances on success, so after a failure the next scroll asks for
					// the same offset again.
					page++;
					loading = false;
				}

				@Override
				public void failure(RetrofitError error) {
					ExHelper.log(1, "Failed To Load Collection", error);
					// Only a 404 swaps in the not-found layout, and other errors just end the
					// loading state.
					if (error.getResponse() != null && error.getResponse().getStatus() == 404) {
						setEmptyLayout(R.layout.collections_not_found);
						showEmptyLayout();
					}
					setLoaded();
					loading = false;
				}
			};

			// For example, with pageSize 20, the third call (page 2) asks for 20 recipes from
			// offset 40.
			int offset = pageSize * page;

			WhiskService.getInstance(cxt).getCollection(pageSize, offset, getCollection().id, cb);
		}
	}

	@Override
	public void scrolledToLastItem() {
		loadRecipes();
	}

	private void showRenameDialog(final RecipeCollection collection) {
		AlertDialog.Builder alert = new AlertDialog.Builder(cxt);

		alert.setTitle(getResources().getString(R.string.collections_editDialogTitle));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Margins are in pixels: 30 left and right, none top and bottom.
		params.setMargins(30, 0, 30, 0);

		final EditText input = new EditText(getActivity());
		input.setLayoutParams(params);

		LinearLayout view = new LinearLayout(cxt);
		view.setOrientation(LinearLayout.VERTICAL);
		view.addView(input);

		input.setText(collection.name);

		alert.setView(view);

		alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
		alert.setPositiveButton(getResources().getString(R.string.collections_renameDialogButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String value = input.getText().toString().trim();

				// The text is already trimmed. A blank name shows a toast and reopens the dialog,
				// prefilled with the unchanged name.
				if (value != null && value.trim().length() > 0) {
					final Callback<RecipeCollection> cb = new Callback<RecipeCollection>() {

						@Override
						public void success(RecipeCollection updated, Response response) {
							((NavActivity) getActivity()).navigationTitle = value;
							((NavActivity) getActivity()).getSupportActionBar().setTitle(value);
						}

						@Override
						public void failure(RetrofitError error) {
							//Show an error to the user
							Toast.makeText(cxt, "Problem updating collection", Toast.LENGTH_SHORT).show();
						}
					};

					// The request body carries only the new name and the id.
					RecipeCollection updatedCollection = new RecipeCollection();
					updatedCollection.name = value;
					updatedCollection.id = collection.id;

					// The passed collection is renamed before the request is sent, and the failure
					// callback does not restore the old name.
					collection.name = value;

					WhiskService.getInstance(cxt).updateCollection(collection.id, updatedCollection, cb);
				} else {
					Toast.makeText(cxt, getResources().getString(R.string.message_pleaseEnterAName), Toast.LENGTH_SHORT).show();
					showRenameDialog(collection);
				}
			}
		});

		alert.show();
	}

	/**
	 * Sends the delete request with no confirmation step. On success it finishes the hosting
	 * activity and toasts the name, and on failure it only shows a toast.
	 */
	private void deleteCollection(final RecipeCollection collection) {
		final Callback<Response> cb = new Callback<Response>() {

			@Override
			public void success(Response result, Response response) {
				getActivity().finish();
				Toast.makeText(cxt, collection.name + " deleted", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void failure(RetrofitError error) {
				//Show an error to the user
				Toast.makeText(cxt, "Problem deleting collection", Toast.LENGTH_SHORT).show();
			}
		};

		WhiskService.getInstance(cxt).deleteCollection(collection.id, cb);
	}
}
