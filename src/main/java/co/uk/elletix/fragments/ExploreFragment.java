/*
 * Shows the Explore screen: a grid of features loaded 30 at a time, first on each resume and again
 * whenever the grid is scrolled to its last item. The loading flag lets through one request at a
 * time, and currentPage sets the offset of the next one. The first response creates the
 * FeatureAdapter; later responses are appended to it. Tapping a feature opens FeatureActivity for
 * a result, and the Search menu item asks NavActivity to navigate to search.
 */
package co.uk.elletix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import co.uk.elletix.activity.FeatureActivity;
import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.adapters.FeatureAdapter;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.models.Feature;
import co.uk.elletix.models.FeatureResponse;
import co.uk.elletix.whisk.WhiskApp;

import com.quavaza.whisk.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ExploreFragment extends BaseGridFrag {
    int currentPage;
    FeatureAdapter featureAdapter;
    /**
     * Guard that keeps loadFeatures to one request at a time.
     */
    boolean loading = false;

    public ExploreFragment() {
        currentPage = 0;
        loading = false;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The item click listener and options menu are set up only when isOnline() is true at view
        // creation.
        if (isOnline()) {
            setHasOptionsMenu(true);
            getGrid().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // The grid has no header, so the click position maps straight to the adapter
                    // index.
                    Feature feature = featureAdapter.getItem(pos);

                    Intent intent = new Intent(cxt, FeatureActivity.class);
                    intent.putExtra("nav_item", feature);
                    ((Activity) cxt).startActivityForResult(intent, 1);
                }
            });
        }

        return getView();
    }

    public void onStart() {
        ((WhiskApp) getActivity().getApplication()).logScreenView("Explore features");
        super.onStart();
    }

    public int gridColumnCount() {
        return getResources().getInteger(R.integer.collections_grid_columns);
    }

    public void onResume() {
        // Every resume asks for the next page, so returning to this screen adds another page of
        // features.
        loadFeatures();
        if (featureAdapter != null) {
            featureAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    public void scrolledToLastItem() {
        loadFeatures();
    }

    public boolean needsConnectivity() {
        return true;
    }

    void loadFeatures() {
        if (!loading) {
            loading = true;

            Callback<FeatureResponse> cb = new Callback<FeatureResponse>() {
                public void success(FeatureResponse resp, Response response) {
                    currentPage++;
                    loading = false;
                    addItems(resp);
                }

                // currentPage is not advanced on failure, so the next call asks for the same
                // offset again.
                public void failure(RetrofitError error) {
                    loading = false;
                    setLoaded();
                }
            };

            int pageSize = 30;
            // For example, currentPage 2 gives offset 60, which asks for features 60 to 89.
            int offset = pageSize * currentPage;

            WhiskService.getInstance(cxt).getFeatures(pageSize, offset, cb);
        }
    }

    public void addItems(FeatureResponse resp) {
        // The first page creates the adapter and attaches it to the grid; later pages are appended
        // to the same adapter.
        if (featureAdapter == null) {
            featureAdapter = new FeatureAdapter(cxt, resp.getFeatures(), 1);
            getGrid().setAdapter(featureAdapter);
        } else {
            featureAdapter.addAll(resp.getFeatures());
        }
        featureAdapter.notifyDataSetChanged();
        setLoaded();
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem search = menu.add("Search");

        search.setIcon(R.drawable.ic_action_search);

        search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        search.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                NavActivity navActivity = (NavActivity) getActivity();
                navActivity.navigate(navActivity.getSearchNavItem(null));
                // Returning false leaves the menu item click open to the default handling.
                return false;
            }
        });
    }
}
