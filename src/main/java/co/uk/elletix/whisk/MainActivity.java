/*
 * Routes the launching intent's data when the main screen is created. The URI is first offered to
 * Intercom, and only URIs it does not handle are routed. URIs with the "whisk" scheme are
 * dispatched on their host: collections, features and recipes either open a detail activity for
 * the first path segment or move to a navigation item. Checklists and settings only move to a
 * navigation item. The three launch helpers start their activities for a result with request code
 * 1. A search action is added to the options menu only when addSearchMenu returns true.
 */
package co.uk.elletix.whisk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.uk.elletix.activity.CollectionDetailActivity;
import co.uk.elletix.activity.FeatureActivity;
import co.uk.elletix.activity.RecipeViewActivity;
import co.uk.elletix.activity.WhiskGCMActivity;
import co.uk.elletix.fragments.CollectionsListFragment;
import co.uk.elletix.models.Feature;
import co.uk.elletix.models.RecipeCollection;
import co.uk.elletix.models.RecipeNavItem;
import co.uk.elletix.models.RecipeSmall;

import com.quavaza.whisk.R;

import io.intercom.android.sdk.Intercom;

import java.util.List;

public class MainActivity extends WhiskGCMActivity {

    Context cxt;

    static final String WHISK_URI_SCHEME = "whisk";
    static final String WHISK_URI_PATH_CHECKLISTS = "checklists";
    static final String WHISK_URI_PATH_COLLECTIONS = "collections";
    static final String WHISK_URI_PATH_FEATURES = "features";
    static final String WHISK_URI_PATH_RECIPES = "recipes";
    static final String WHISK_URI_PATH_SETTINGS = "settings";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        cxt = this;
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        // When openGCMMessage returns true, Intercom has consumed the URI and no routing happens.
        if (!Intercom.client().openGCMMessage(getIntent().getData())){
            // A URI with any other scheme falls through with no navigation. A missing URI skips
            // routing altogether.
            if (uri!=null && !uri.getScheme().equals(WHISK_URI_SCHEME)) {

            }else if(uri!=null){
                List<String> pathSegments = uri.getPathSegments();
                if (uri.getHost() != null && !uri.getHost().isEmpty()) {
                    // The host is trimmed before matching. A host outside the five constants leads
                    // to no navigation.
                    switch (uri.getHost().trim()) {
                        case WHISK_URI_PATH_COLLECTIONS:
                            if(pathSegments.isEmpty()){
                                // Index 1 of currentNavItems is used for the collections list, 2
                                // for features, 0 for the current checklist and 3 for settings.
                                navigate(currentNavItems.get(1));
                            }else{
                                // Only the id from the first path segment is set before the detail
                                // screen is opened.
                                RecipeCollection collection = new RecipeCollection();
                                collection.id = pathSegments.get(0);
                                launchCollection(collection);
                            }
                            break;
                        case WHISK_URI_PATH_FEATURES:
                            if(pathSegments.isEmpty()){
                                navigate(currentNavItems.get(2));
                            }else{
                                Feature feature = new Feature();
                                feature.id = pathSegments.get(0);
                                launchFeature(feature);
                            }
                            break;
                        case WHISK_URI_PATH_RECIPES:
                            if (uri.getQueryParameter("term") == null) {
                                if (!pathSegments.isEmpty()) {
                                    launchRecipe(pathSegments.get(0));
                                }
                            } else {
                                navigate(getSearchNavItem(uri.getQueryParameter("term")));
                            }
                            break;
                        case WHISK_URI_PATH_CHECKLISTS:
                            if (!pathSegments.isEmpty() && pathSegments.get(0).equals("_current")) {
                                navigate(currentNavItems.get(0));
                            }
                            break;
                        case WHISK_URI_PATH_SETTINGS:
                            // Settings ignores any path segments.
                            navigate(currentNavItems.get(3));
                            break;
                    }
                }
            }
        }
    }

    void launchCollection(RecipeCollection rc) {
        Intent i = new Intent(cxt, CollectionDetailActivity.class);
        // Collections are wrapped in a CollectionNavItem, while features are passed directly and
        // recipes inside a RecipeNavItem. All three use the "nav_item" extra key.
        i.putExtra("nav_item", new CollectionsListFragment.CollectionNavItem(rc, false));
        startActivityForResult(i, 1);
    }

    void launchFeature(Feature feature) {
        Intent i = new Intent(cxt, FeatureActivity.class);
        i.putExtra("nav_item", feature);
        ((Activity)cxt).startActivityForResult(i, 1);
    }

    void launchRecipe(String url) {
        RecipeSmall recipe = new RecipeSmall();
        // The recipe carries only the URL taken from the deep link's first path segment.
        recipe.url = url;
        RecipeNavItem item = new RecipeNavItem(recipe);
        Intent i = new Intent(cxt, RecipeViewActivity.class);
        i.putExtra("nav_item", item);
        ((Activity)cxt).startActivityForResult(i, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the menu displayed even when no search item is added.
        if (addSearchMenu()) {
            MenuItem item = menu.add("Search");
            item.setIcon(R.drawable.ic_action_search);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    navigate(getSearchNavItem(null));
                    // Returning false leaves the click unconsumed after navigation has started.
                    return false;
                }
            });
        }
        return true;
    }

    /**
     * Returns false here, so the search item is not added.
     */
    public Boolean addSearchMenu() {
        return false;
    }
}
