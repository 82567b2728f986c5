/*
 * Shows a list in the right-hand drawer where the user can tick which collections hold the current
 * recipe, and can add a new collection. onCreateView sets up the list and its header, the Done
 * button and the Enter key on the name field, then calls getExistingCollections. That call gets
 * the ids of the collections that already hold the recipe, builds the adapter around them, and
 * starts loadCollections. loadCollections pages through every collection, 20 at a time, and
 * addItems skips ids that are already listed. The adapter exists only after that first request
 * succeeds, and addItems, onItemClick and changeCollectionStatus all use it. A tapped row flips
 * membership through changeCollectionStatus, which updates the list at once and then sends the add
 * or remove request.
 */
package co.uk.elletix.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.models.CollectionsResponse;
import co.uk.elletix.models.RecipeCollection;
import co.uk.elletix.models.RecipeCollectionResponse;
import co.uk.elletix.models.RecipeUrlPOST;

import com.androidquery.AQuery;
import com.quavaza.whisk.R;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CollectionsMiniListFragment extends BaseGridFrag implements AdapterView.OnItemClickListener {

    /**
     * True while a page request is in flight, so loadCollections asks for one page at a time.
     */
    boolean loadingPage;
    /**
     * Index of the next page to fetch; the request offset is pageSize * page.
     */
    int page;
    CollectionAdapter adapter;
    /**
     * Number of collections that hold the recipe. It starts at the size of the server's id list
     * and changes by one on each local toggle.
     */
    int inCollections;
    int pageSize;

    public CollectionsMiniListFragment() {
        this.page = 0;
        this.pageSize = 20;
        this.loadingPage = false;
        this.inCollections = 0;
    }

    /**
     * The recipe id selects which collections count as existing; the recipe URL is sent in the
     * body of each add and remove request.
     */
    public static CollectionsMiniListFragment newInstance(String recipeId,
            String recipeUrl) {
        CollectionsMiniListFragment fragment = new CollectionsMiniListFragment();
        Bundle args = new Bundle();
        args.putSerializable("recipeid", recipeId);
        args.putSerializable("recipeurl", recipeUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public String getRecipeId() {
        return getArguments().getString("recipeid");
    }

    public String getRecipeUrl() {
        return getArguments().getString("recipeurl");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        switchTo(4);
        // The host activity must be a NavActivity, because the Done button closes its right
        // drawer.
        final NavActivity activity = (NavActivity) cxt;

        setHasOptionsMenu(true);

        getEnhancedListView().setOnItemClickListener(this);

        getEnhancedListView().setDividerHeight(1);
        ColorDrawable grey = new ColorDrawable(getResources().getColor(
                R.color.darker_grey));
        getEnhancedListView().setDivider(grey);

        View headerView = inflater.inflate(
                R.layout.listitem_collections_header, null, false);

        setBottomLayout(R.layout.include_done);

        // Done creates a collection from the typed name if it is not blank, then closes the drawer
        // either way.
        getView().findViewById(R.id.btnDone).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        createCollection();
                        activity.closeRightDrawer();
                    }
                });

        // The header takes list position 0, so onItemClick subtracts one to reach the adapter row.
        getEnhancedListView().addHeaderView(headerView);
        getEnhancedListView().setBackgroundColor(
                getResources().getColor(R.color.white));
        getEnhancedListView().setPadding(0, 0, 0, 105);

        getView().findViewById(R.id.txtCollectionName).setOnKeyListener(
                new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean handled = false;
                        // Acting only on ACTION_DOWN creates one collection per Enter press;
                        // returning false for other keys lets the field handle them as usual.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            createCollection();
                            handled = true;
                        }
                        return handled;
                    }
                });

        getExistingCollections();

        return getView();
    }

    void createCollection() {
        AQuery aq = new AQuery(getActivity());
        // Names that are empty or only whitespace are ignored. The field is cleared as soon as the
        // request is sent, before the server replies.
        String name = aq.id(R.id.txtCollectionName).getText().toString();

        if (name != null && name.trim().length() > 0) {

            createCollection(name);
            aq.id(R.id.txtCollectionName).text("");
        }
    }

    /**
     * Sends a collection that has only a name. On success the new row is inserted, page goes back
     * to 0 and the recipe is added to that collection. Restarting from offset 0 re-fetches the
     * first pages, and addItems' id check keeps rows already shown from appearing twice.
     */
    void createCollection(String name) {

        Callback<RecipeCollection> cb = new Callback<RecipeCollection>() {

            @Override
            public void success(RecipeCollection collection, Response response) {
                adapter.insertCollection(collection);
                page = 0;
                // insertCollection has already marked the id, and addExisting ignores duplicates,
                // so this call mainly raises the count and posts the add-recipe request.
                changeCollectionStatus(true, collection);
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(cxt, "Problem creating collection",
                        Toast.LENGTH_SHORT).show();
            }
        };

        RecipeCollection collection = new RecipeCollection();
        collection.name = name;
        WhiskService.getInstance(cxt).createCollection(collection, cb);
    }

    public void getExistingCollections() {
        Callback<RecipeCollectionResponse> cb = new Callback<RecipeCollectionResponse>() {

            @Override
            public void success(RecipeCollectionResponse resp,
                    Response response) {
                // resp.collections holds collection ids, not collection objects; they become the
                // adapter's checkmark set.
                inCollections = resp.collections.size();
                // The adapter starts with no rows; loadCollections fills them one page at a time.
                // If this request fails, no adapter is created.
                adapter = new CollectionAdapter(cxt, new ArrayList<RecipeCollection>(), resp.collections);
                getEnhancedListView().setAdapter(adapter);
                setLoaded();
                loadCollections();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(cxt, "Problem getting collections",
                        Toast.LENGTH_LONG).show();
            }
        };

        WhiskService.getInstance(cxt).getRecipeCollections(getRecipeId(), cb);
    }

    public void loadCollections() {
        // One page at a time, so two requests never ask for the same offset.
        if (loadingPage) {
            return;
        }

        Callback<CollectionsResponse> cb = new Callback<CollectionsResponse>() {

            @Override
            public void success(CollectionsResponse collections,
                    Response response) {
                addItems(collections);
                // page moves forward only on success, so a failed page is asked for again on the
                // next scroll.
                page++;
                loadingPage = false;
            }

            @Override
            public void failure(RetrofitError error) {
                loadingPage = false;
                Toast.makeText(cxt, "Problem getting collections",
                        Toast.LENGTH_LONG).show();
            }
        };

        // For example, with pageSize 20 and page 2 the offset is 40, which asks for rows 40 to 59.
        int offset = pageSize * page;
        // The flag is set before the request and cleared in both callbacks, so the guard above
        // lets through only one request at a time.
        loadingPage = true;

        WhiskService.getInstance(cxt).getCollections(pageSize, offset, cb);
    }

    /**
     * Adds each returned collection whose id is not already a row. adapter.collection is the same
     * list the adapter was built on, so rows added earlier in this loop are checked too.
     */
    public void addItems(CollectionsResponse resp) {

        for (RecipeCollection c : resp.collections) {
            boolean exists = false;
            // Linear scan per item, so one page costs about page size times the number of current
            // rows.
            for (RecipeCollection cc : adapter.collection) {
                if (cc.id.equals(c.id))
                    exists = true;
            }
            if (!exists)
                adapter.add(c);
        }
        adapter.notifyDataSetChanged();
    }

    public void scrolledToLastItem() {
        loadCollections();
    }

    boolean isRecipeInACollection() {
        return inCollections > 0;
    }

    /**
     * Changes the count and the checkmark before the request is sent; a failed request shows a
     * toast and leaves them as set. On success it finds the fragment tagged with the current
     * navigation title and, if one is there, sets its in-collection flag. That fragment must be a
     * RecipeViewFragment for the cast to hold.
     */
    public void changeCollectionStatus(Boolean inCollection,
            final RecipeCollection c) {
        final Callback<RecipeUrlPOST> cb = new Callback<RecipeUrlPOST>() {

            @Override
            public void success(RecipeUrlPOST result, Response response) {
                NavActivity activity = (NavActivity) cxt;
                FragmentManager fragmentManager = getActivity()
                        .getSupportFragmentManager();

                Fragment currentFragment = fragmentManager
                        .findFragmentByTag(activity.currentNavItem.getNavTitle());
                RecipeViewFragment frag = ((RecipeViewFragment) currentFragment);
                if (frag != null)
                    frag.setInCollection(isRecipeInACollection());
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(cxt, "Couldn't add recipe", Toast.LENGTH_SHORT)
                        .show();
            }
        };

        RecipeUrlPOST post = new RecipeUrlPOST();
        post.recipeUrl = getRecipeUrl();

        // True adds the recipe to collection c; false removes it and lowers the count by one.
        if (inCollection) {
            inCollections++;
            adapter.addExisting(c.id);
            adapter.notifyDataSetChanged();
            WhiskService.getInstance(cxt).addRecipeToCollection(c.id, post, cb);
        } else {
            inCollections--;
            adapter.removeExisting(c.id);
            adapter.notifyDataSetChanged();
            WhiskService.getInstance(cxt).removeRecipeFromCollection(c.id,
                    post, cb);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // pos - 1 skips the header row added in onCreateView.
        RecipeCollection c = adapter.getItem(pos - 1);
        // Toggles membership: a ticked collection is removed, an unticked one is added.
        changeCollectionStatus(!adapter.existingCollections.contains(c.id), c);
    }

    /**
     * Rows come from collection; a row shows a checkmark when its id is in existingCollections,
     * the list of collections that hold the recipe.
     */
    public class CollectionAdapter extends ArrayAdapter<RecipeCollection> {
        Context context;
        ArrayList<RecipeCollection> collection = new ArrayList<RecipeCollection>();
        ArrayList<String> existingCollections;
        boolean refreshing = false;
        Bitmap preLoader;

        public CollectionAdapter(Context context,
                ArrayList<RecipeCollection> objects, ArrayList<String> existing) {
            super(context, 0, objects);
            this.context = context;
            this.collection = objects;
            this.existingCollections = existing;
            preLoader = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.no_recipe_image_placeholder);
        }

        public void addExisting(String id) {
            if (!existingCollections.contains(id)) {
                existingCollections.add(id);
                notifyDataSetChanged();
            }
        }

        public void removeExisting(String id) {
            existingCollections.remove(id);
            notifyDataSetChanged();
        }

        /**
         * For example, [A, B, C] becomes [A, X, B, C], and an empty list becomes [X].
         */
        public void insertCollection(RecipeCollection col) {
            // A new collection goes to index 1, just below the first row, or first while no page
            // has arrived.
            collection.add(Math.min(1, collection.size()), col);
            // The new collection is ticked straight away, because the create callback then adds
            // the recipe to it.
            existingCollections.add(col.id);
            notifyDataSetChanged();
        }

        @Override
        public RecipeCollection getItem(int position) {
            // Reads straight from the list handed to the constructor.
            return collection.get(position);
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            ListItem holder = null;

            // Standard view holder pattern: inflate and look up child views once, then reuse them
            // through the tag on recycled rows.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(
                        R.layout.listitem_collection_mini, parent, false);

                holder = new ListItem();

                holder.name = (TextView) convertView
                        .findViewById(R.id.collectionsTitleTextView);

                holder.chk = (ImageView) convertView
                        .findViewById(R.id.imgCheckmark);

                convertView.setTag(holder);
            } else {
                holder = (ListItem) convertView.getTag();
            }

            RecipeCollection c = collection.get(position);

            // The collection with id "_default" shows a localized name; this overwrites the name
            // stored on the model object.
            if ((c.id != null) && c.id.equals("_default"))
                c.name = cxt.getString(R.string.collections_default_name);

            holder.name.setText(c.name);

            // Both branches set visibility, because a recycled row may still show the previous
            // row's checkmark.
            if (existingCollections.contains(c.id))
                holder.chk.setVisibility(View.VISIBLE);
            else
                holder.chk.setVisibility(View.GONE);

            return convertView;
        }

        class ListItem {
            TextView name;
            ImageView image;
            ImageView chk;
        }
    }
}
