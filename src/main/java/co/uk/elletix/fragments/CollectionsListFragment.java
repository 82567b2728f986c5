/*
 * Shows the user's recipe collections in a paged grid, fetching pages of pageSize from
 * WhiskService and appending them to a CollectionAdapter as the grid reaches its end. onResume
 * resets paging and reloads with clearing, scrolledToLastItem asks for the next page without
 * clearing, and the shared loading flag lets one fetch run at a time. The context menu and the
 * options menu create, rename and delete collections through the same service, and the adapter's
 * list is then changed directly. Position 0 is the default collection: it gets no context menu,
 * opens with editing turned off, and new collections are placed after it.
 */
package co.uk.elletix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.elletix.activity.CollectionDetailActivity;
import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.models.CollectionsResponse;
import co.uk.elletix.models.NavItem;
import co.uk.elletix.models.RecipeCollection;
import co.uk.elletix.whisk.WhiskApp;

import com.androidquery.AQuery;
import com.crashlytics.android.Crashlytics;
import com.quavaza.whisk.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CollectionsListFragment extends BaseGridFrag implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {


	/**
	 * Created by addItems when the first page arrives and null until then, so code that can run
	 * earlier must check it, as the load callback does.
	 */
	CollectionAdapter adapter;
	NavActivity activity;
	/**
	 * Zero-based index of the next page to fetch; the request offset is pageSize * page, so with
	 * pageSize 20 the third fetch (page 2) asks from offset 40.
	 */
	int page = 0;
	int pageSize = 20;
	/**
	 * True while a collections request is in flight; read and written only by loadCollections, its
	 * callback and onResume.
	 */
	boolean loading = false;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		((ActionBarActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// When offline, no click listener, context menu or options menu is set up, and the view is
		// returned without them.
		if (isOnline()) {

			setHasOptionsMenu(true);
			// cxt comes from the base class; this cast requires the host activity to be a
			// NavActivity.
			activity = (NavActivity) cxt;
			getGrid().setOnItemClickListener(this);
			registerForContextMenu(getGrid());

			((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);

	
			setHasOptionsMenu(true);
			
	
		}

		return getView();
	}

	@Override
	public void onStart() {
		((WhiskApp) getActivity().getApplication()).logScreenView("List collections");
		super.onStart();
	}
	
	@Override
	public boolean needsConnectivity() {
		return true;
	}

	@Override
	public void onResume() {

		// Resetting loading here lets the reload start even if an earlier request is unanswered or
		// was answered while the fragment was detached, which leaves the flag set.
		page = 0;
		loading = false;

		if (adapter != null) {
		}
		// Passing true makes the success callback empty the adapter before adding page 0, so
		// coming back to this screen replaces the list instead of appending a second copy.
		loadCollections(true);

		super.onResume();
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);


		try {
			// A failed cast or any other exception here is printed and swallowed, so building the
			// menu never crashes the screen.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// the first item (default collection) has no context menu
			if (info.position != 0) {
				RecipeCollection c = adapter.getItem(info.position);
				menu.setHeaderTitle(c.name);
				getActivity().getMenuInflater().inflate(R.menu.context_collections_list, menu);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final RecipeCollection collection = adapter.getItem(info.position);
		switch (item.getItemId()) {
			
			case R.id.item_edit:
				showRenameDialog(collection);
				break;
			case R.id.item_delete:
				deleteCollection(collection, info.position);
				break;
			default:
				// Items this menu does not know are passed to the options-item handler of the
				// superclass, not to its context-item handler.
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

			// This item is added in code without an id, so its own listener handles it; returning
			// false leaves the click unconsumed for the usual menu dispatch.
			MenuItem searchItem = menu.add("Search");
			searchItem.setIcon(R.drawable.ic_action_search);
			searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					NavActivity a = (NavActivity)getActivity();
					a.navigate(a.getSearchNavItem(null));
					return false;
				}
			});
			inflater.inflate(R.menu.menu_collections, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Only item_new_collection is handled here; everything else goes to the superclass,
			// whose result is returned.
			case R.id.item_new_collection:
				showCreateDialog();
				handled = true;
				break;
			
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * The server delete runs first and the row is removed locally only on success, using the
	 * position captured when the context menu was opened; a failure shows a toast and leaves the
	 * list as it was.
	 */
	private void deleteCollection(final RecipeCollection collection, final int position) {

		Callback<Response> cb = new Callback<Response>() {

			@Override
			public void success(Response result, Response response) {
				Toast.makeText(cxt, collection.name + " deleted", Toast.LENGTH_SHORT).show();
				adapter.removeCollection(position);

			}

			@Override
			public void failure(RetrofitError error) {
				Toast.makeText(cxt, "Problem deleting collection", Toast.LENGTH_SHORT).show();

			}
		};

		WhiskService.getInstance(cxt).deleteCollection(collection.id, cb);

	}

	/**
	 * The name box is an EditText inside a vertical LinearLayout with 30-pixel side margins. A
	 * blank or whitespace-only name shows a toast and calls this method again to reopen the
	 * dialog. On success the collection returned by the server, not the local one, is inserted
	 * after the default collection.
	 */
	private void showCreateDialog() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(cxt);
		alert.setTitle(getResources().getString(R.string.collections_newDialogTitle));
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		param.setMargins(30, 0, 30, 0);

		final EditText input = new EditText(getActivity());
		input.setLayoutParams(param);

		LinearLayout dialogView = new LinearLayout(cxt);
		dialogView.setOrientation(LinearLayout.VERTICAL);
		dialogView.addView(input);

		input.requestFocus();

		alert.setView(dialogView);

		alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

		alert.setPositiveButton(getResources().getString(R.string.collections_newDialogButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String value = input.getText().toString().trim();

				if (value != null && value.trim().length() > 0) {

					Callback<RecipeCollection> cb = new Callback<RecipeCollection>() {

						@Override
						public void success(RecipeCollection collection, Response response) {
							adapter.insertCollection(collection);
						}

						@Override
						public void failure(RetrofitError error) {
							
							Toast.makeText(cxt, "Problem creating collection", Toast.LENGTH_SHORT).show();

						}
					};

					RecipeCollection c = new RecipeCollection();
					c.name = value;

					WhiskService.getInstance(cxt).createCollection(c, cb);

				} else {
					Toast.makeText(cxt, getResources().getString(R.string.message_pleaseEnterAName), Toast.LENGTH_SHORT).show();
					showCreateDialog();
				}

			}
		});
		alert.show();
		showKeyboard();

	}

	/**
	 * The rename is applied locally before the request: the shown object's name changes and the
	 * grid is refreshed at once, and a failure only shows a toast without restoring the old name.
	 * Blank names reopen the dialog as in showCreateDialog.
	 */
	private void showRenameDialog(final RecipeCollection collection) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(cxt);
		alert.setTitle(getResources().getString(R.string.collections_editDialogTitle));
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		param.setMargins(30, 0, 30, 0);

		final EditText input = new EditText(getActivity());
		input.setLayoutParams(param);

		LinearLayout dialogView = new LinearLayout(cxt);
		dialogView.setOrientation(LinearLayout.VERTICAL);
		dialogView.addView(input);

		input.setText(collection.name);

		alert.setView(dialogView);

		alert.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);

		alert.setPositiveButton(getResources().getString(R.string.collections_renameDialogButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String value = input.getText().toString().trim();

				if (value != null && value.trim().length() > 0) {
					Callback<RecipeCollection> cb = new Callback<RecipeCollection>() {

						@Override
						public void success(RecipeCollection result, Response response) {

						}

						@Override
						public void failure(RetrofitError error) {
							Toast.makeText(cxt, "Problem updating collection", Toast.LENGTH_SHORT).show();

						}
					};

					// A new RecipeCollection holding only the name and id is sent, rather than the
					// displayed object.
					RecipeCollection c = new RecipeCollection();
					c.name = value;
					c.id = collection.id;
					collection.name = value;
					CollectionsListFragment.this.adapter.notifyDataSetChanged();

					WhiskService.getInstance(cxt).updateCollection(collection.id, c, cb);

				} else {
					Toast.makeText(cxt, getResources().getString(R.string.message_pleaseEnterAName), Toast.LENGTH_SHORT).show();
					showRenameDialog(collection);
				}

			}
		});

		alert.show();

	}

	public void loadCollections(final Boolean clear) {

		// Allows one request at a time. The flag is set before the call and cleared when the
		// page arrives or fails, so scroll events during a load are ignored.
		if (!loading && isOnline()) {
			loading = true;
			Callback<CollectionsResponse> cb = new Callback<CollectionsResponse>() {

				@Override
				public void success(CollectionsResponse collections, Response response) {

					if (clear && adapter != null) {
						adapter.clearAll();
					}
					// If the fragment is detached when the reply comes, the page is dropped and
					// neither page nor loading changes; onResume later resets both.
					if (isAdded()) {
						addItems(collections);

						// page advances only after a page is added, so a failed request is retried
						// with the same offset on the next scroll to the end.
						page++;
						CollectionsListFragment.this.loading = false;
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				@Override
				public void failure(RetrofitError e) {
					// Failures are only logged; resetting the flag lets the next scroll or resume
					// try again.
					Crashlytics.logException(e);
					CollectionsListFragment.this.loading = false;
				}
			};
			// Example: pageSize 20 and page 0 give offset 0; after two pages page is 2 and the
			// offset is 40.
			int offset = pageSize * page;
			WhiskService.getInstance(cxt).getCollections(pageSize, offset, cb);
		}

	}

	/**
	 * The first page's list becomes the adapter's backing list itself; later pages are appended
	 * through the adapter's addAll, which does not notify, so loadCollections refreshes the grid
	 * afterwards.
	 */
	public void addItems(CollectionsResponse resp) {
		if (adapter == null) {
			adapter = new CollectionAdapter(cxt, resp.collections);
			getGrid().setAdapter(adapter);
			setLoaded();
		} else {
			adapter.addAll(resp.collections);
		}

	}

	/**
	 * Keeps its own reference to the list given to the constructor and reads count and items from
	 * it, so every change goes through that list.
	 */
	public class CollectionAdapter extends ArrayAdapter<RecipeCollection> {

		ArrayList<RecipeCollection> collection = new ArrayList<RecipeCollection>();
		Context context;

		String recipesText;
		String recipeText;
		int white;
		int black;
		public String aRecipeImage;
		Bitmap preLoader;

		public CollectionAdapter(Context c, ArrayList<RecipeCollection> objects) {
			super(c, 0, objects);
			context = c;
			collection = objects;
			preLoader = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_recipe_image_placeholder);
			recipesText = context.getResources().getString(R.string.collections_recipes);
			recipeText = context.getResources().getString(R.string.collections_recipe);
			white = getResources().getColor(R.color.white);
			black = getResources().getColor(R.color.black);
		}

		/**
		 * The list given to the ArrayAdapter constructor is the same object as collection, so both
		 * calls empty the same data.
		 */
		public void clearAll() {
			clear();
			collection.clear();

		}

		@Override
		public int getCount() {

			return collection.size();

		}

		@Override
		public RecipeCollection getItem(int index) {

			return collection.get(index);

		}

		// new collections go right after the default collection at position 0
		public void insertCollection(RecipeCollection col) {
			// Index 1 keeps the default collection first; on an empty list add(1, ...) throws
			// IndexOutOfBoundsException.
			collection.add(1, col);

			this.notifyDataSetChanged();
		}

		@Override
		public void addAll(Collection<? extends RecipeCollection> items) {
			// Appends without calling the superclass, so no change notification is sent; callers
			// must call notifyDataSetChanged.
			collection.addAll(items);
		}

		public void removeCollection(int pos) {
			aRecipeImage = null;
			collection.remove(pos);
			this.notifyDataSetChanged();
		}

		/**
		 * View holder stored as the row's tag, so recycled rows skip the findViewById lookups.
		 */
		class ListItem {
			TextView name;
			TextView recipeTotal;
			ImageView image;
			ImageView empty;
			LinearLayout backgroundProtection;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view = convertView;
			ListItem holder;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.listitem_collection, parent, false);

				holder = new ListItem();
				holder.image = (ImageView) view.findViewById(R.id.collectionImage);
				holder.empty = (ImageView) view.findViewById(R.id.emptyCollectionImage);
				holder.name = (TextView) view.findViewById(R.id.tvTitle);
				holder.recipeTotal = (TextView) view.findViewById(R.id.tvTotalRecipes);
				holder.backgroundProtection = (LinearLayout) view.findViewById(R.id.backgroundProtection);

				view.setTag(holder);
			} else {
				holder = (ListItem) view.getTag();
			}
			// Every bind resets background, visibility, colours and shadows, because a recycled
			// row keeps the look of whatever it showed last.
			holder.backgroundProtection.setBackgroundResource(R.drawable.bg_protection_black);

			holder.empty.setVisibility(View.GONE);
			RecipeCollection c = collection.get(pos);
			// The default collection's name is replaced with the localized string in the model
			// itself, so later reads of c.name, such as the nav title on click, see the localized
			// name.
			if (c.id !=null && c.id.equals("_default")) {
				c.name = cxt.getString(R.string.collections_default_name);
			}
			holder.name.setText(c.name);
			holder.recipeTotal.setTextColor(white);
			holder.recipeTotal.setVisibility(View.VISIBLE);
			holder.name.setTextColor(white);
			holder.image.setVisibility(View.GONE);
			// Singular only for exactly 1: a total of 1 gives "1 " + recipeText, while 0 or 5 use
			// recipesText.
			holder.recipeTotal.setText(c.total + " " + (c.total == 1 ? recipeText : recipesText));
			holder.name.setShadowLayer(2f, 1f, 1f, getResources().getColor(R.color.black));

			AQuery aq = new AQuery(view);

			// A total of 0 gets the empty look with dark text and no shadows; any other total
			// loads the first recipe's image, which needs c.recipes to hold at least one entry.
			switch (c.total) {
				case 0:
					holder.recipeTotal.setTextColor(black);
					holder.recipeTotal.setShadowLayer(0, 0, 0, 0);

					holder.name.setTextColor(getResources().getColor(R.color.darker_grey));
					holder.name.setShadowLayer(0, 0, 0, 0);

					holder.image.setVisibility(View.GONE);
					holder.empty.setVisibility(View.VISIBLE);
					holder.backgroundProtection.setBackgroundResource(0);
					aq.id(holder.image).image("", true, true, 0, 0, preLoader, AQuery.FADE_IN_NETWORK, 1);

					break;
				default:
					holder.image.setVisibility(View.VISIBLE);
					aq.id(holder.image).image(c.recipes.get(0).getImage(), true, true, 0, 0, preLoader, AQuery.FADE_IN_NETWORK, 1);

					break;
			}

			return view;
		}

	}

	@Override
	public int gridColumnCount() {

		// Read from an integer resource, so the column count can differ by device configuration.
		return getResources().getInteger(R.integer.collections_grid_columns);
	}

	@Override
	public void scrolledToLastItem() {
		this.loadCollections(false);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		RecipeCollection c = adapter.getItem(pos);
		Boolean canEdit = true;
		// Only the default collection at position 0 opens with editing turned off.
		if (pos == 0){
			canEdit = false;
		}
		
		
		Intent i = new Intent(cxt, CollectionDetailActivity.class);
		// The nav item is put in the intent as a Serializable extra, and the activity is started
		// through the host with request code 1.
		i.putExtra("nav_item", new CollectionNavItem(c, canEdit));
		((Activity) cxt).startActivityForResult(i, 1);
		
	}
	
	/**
	 * Carries a collection and its edit flag to CollectionDetailActivity, and getFragment builds
	 * the detail fragment from them. Because it is serialized with the collection field,
	 * RecipeCollection must be serializable too.
	 */
	public static class CollectionNavItem extends NavItem implements Serializable{

		private static final long serialVersionUID = 4678483979498612837L;
		RecipeCollection collection;
		String id;
		Boolean canEdit = false;

		public CollectionNavItem(RecipeCollection collection, Boolean canEdit) {
			id = collection.id;
			setNavTitle(collection.name);
			setEnableBack(true);
			setShowTitle(true);
			setRootItem(false);
			this.collection = collection;
			this.canEdit = canEdit;
			
		}
	
		@Override
		public Fragment getFragment() {
			return CollectionDetailFragment.newInstance(collection, canEdit);
		}
	}

}
