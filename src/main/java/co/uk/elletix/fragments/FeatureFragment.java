/*
 * Shows a single feature whose content is either recipes or nested features, fetched 10 at a time.
 * onCreateView reads the feature from the arguments and starts loadFeature. The first successful
 * response replaces the feature with the server's copy. setView then picks the display helper
 * once, addItems routes each page's items to that helper, and the action bar title is set. A 404
 * from the server shows a not-found layout instead.
 */
package co.uk.elletix.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.adapters.FeatureAdapter;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.helpers.ExHelper;
import co.uk.elletix.helpers.FeatureHelper;
import co.uk.elletix.helpers.RecipeHelper;
import co.uk.elletix.models.Feature;
import co.uk.elletix.models.FeatureResponse;
import co.uk.elletix.util.Util;
import co.uk.elletix.whisk.WhiskApp;

import com.quavaza.whisk.R;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeatureFragment extends BaseGridFrag {
    int currentPage;
    Feature feature;
    FeatureAdapter featureAdapter;
    LayoutInflater inflater;
    ViewGroup container;
    boolean loading = false;
    boolean viewSet = false;
    RecipeHelper recipeHelper;

    public FeatureFragment() {
        currentPage = 0;
        loading = false;
        viewSet = false;
    }

    public static FeatureFragment newInstance(Feature feature) {
        FeatureFragment fragment = new FeatureFragment();
        Bundle args = new Bundle();
        args.putSerializable("feature", feature);
        fragment.setArguments(args);
        return fragment;
    }

    public Feature getFeature() {
        return (Feature) getArguments()
                .getSerializable("feature");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The host activity must be an ActionBarActivity here; the load callback also casts it to
        // NavActivity.
        ActionBar ab = ((ActionBarActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        feature = getFeature();

        if (feature != null) {
            this.inflater = inflater;
            this.container = container;
            loadFeature();
        }

        return getView();
    }

    void setView() {
        if ((feature != null) && !viewSet) {
            // Recipes are shown when the content type is "Recipes" or the feature has no
            // sub-features. For "Features", FeatureHelper is given an empty list and its grid
            // adapter is kept, so addItems can append to it.
            if (feature.getContentType().equals("Recipes")
                    || (feature.getFeatures().size() == 0)) {
                recipeHelper = new RecipeHelper(cxt, getGrid());
            } else if (feature.getContentType().equals("Features")) {
                new FeatureHelper(cxt, getGrid()).loadFeatureList(new ArrayList<Feature>());
                featureAdapter = (FeatureAdapter) getGrid().getAdapter();
            }

            // viewSet stops later pages from rebuilding the helpers.
            viewSet = true;
        }
    }

    public void onStart() {
        ((WhiskApp) getActivity().getApplication()).logScreenView("Explore features");
        super.onStart();
    }

    public int gridColumnCount() {
        return getResources().getInteger(R.integer.standard_grid_columns);
    }

    public void onResume() {

        super.onResume();
    }

    void loadFeature() {
        // Nothing is requested while a request is in flight or when Util.isOnline reports no
        // connection.
        if (!loading && Util.isOnline(cxt)) {
            loading = true;

            Callback<FeatureResponse> cb = new Callback<FeatureResponse>() {
                @Override
                public void success(FeatureResponse resp, Response response) {

                    // The feature is replaced before setView, so the display choice uses the
                    // server's content type and sub-feature list.
                    feature = resp.getFeature();

                    setView();
                    // currentPage is incremented before addItems; on failure it stays the same, so
                    // a retry asks for the same offset.
                    currentPage++;
                    loading = false;
                    addItems(resp);
                    NavActivity activity = ((NavActivity) cxt);
                    activity.navigationTitle = resp.getFeature().getTitle();
                    activity.getSupportActionBar().setTitle(
                            resp.getFeature().getTitle());
                }

                @Override
                public void failure(RetrofitError error) {
                    ExHelper.log(1, "Failed To Load Feature", error);
                    // Only a 404 shows the not-found layout; other failures just end the loading
                    // state.
                    if ((error != null) && (error.getResponse() != null)
                            && error.getResponse().getStatus() == 404) {
                        setEmptyLayout(R.layout.feature_not_found);
                        showEmptyLayout();
                    }

                    setLoaded();
                    loading = false;
                }
            };

            int pageSize = 10;
            // For example, currentPage 1 gives offset 10, which asks for items 10 to 19.
            int offset = pageSize * currentPage;

            WhiskService.getInstance(cxt).getFeature(pageSize, offset,
                    feature.getId(), cb);
        }
    }

    public void scrolledToLastItem() {
        loadFeature();
    }

    public boolean needsConnectivity() {
        return true;
    }

    void addItems(FeatureResponse resp) {
        // When there is no recipe helper and the type is not "Features", no items are added, but
        // setLoaded still runs.
        if (recipeHelper != null) {
            recipeHelper.addRecipes(resp.getFeature().getRecipes());
        } else if (feature.getContentType().equals("Features")) {
            featureAdapter.addAll(resp.getFeature().getFeatures());
            featureAdapter.notifyDataSetChanged();
        }
        setLoaded();
    }
}
