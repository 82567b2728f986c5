package co.uk.elletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import co.uk.elletix.activity.FeatureActivity;
import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.fragments.BaseGridFrag;
import co.uk.elletix.fragments.FeatureFragment;
import co.uk.elletix.models.Feature;
import co.uk.elletix.whisk.MainActivity;

import com.google.gson.JsonObject;
import com.quavaza.whisk.R;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.ApiServer;

/**
 * Explore's grid of features and a feature's own screen.
 */
public class ExploreTest extends AppTestBase {

    @Test
    public void exploreShowsFeaturesLoadsMoreOnScrollAndOpensOne() throws Exception {
        signUp();
        // 31 extra features give more than the first page of 30.
        addFeatures(31);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("whisk://features"))).setup().get();
        waitFor(() -> count(main) == 30);
        assertEquals("Quick Dinners", title(grid(main), 0));
        // Selecting the last of the 30 loaded cells asks for the next page; reaching 35 shows it
        // arrived.
        grid(main).setSelection(29);
        waitFor(() -> count(main) == 35);

        // Back at the top, child index 3 is adapter position 3 again, as the click below needs.
        grid(main).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        grid(main).performItemClick(grid(main).getChildAt(3), 3, 3);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FeatureActivity.class.getName(), next.getComponent().getClassName());
        // The nav_item extra is the Feature itself, here with the id weekend.
        assertEquals("weekend", ((Feature) next.getSerializableExtra("nav_item")).getId());
    }

    @Test
    public void exploreThatFailedToLoadStopsLoadingAndLoadsWhenShownAgain() throws Exception {
        signUp();
        // Nothing answers on port 1, so the first load fails and the loading view must still go
        // away.
        setApiUrl("http://127.0.0.1:1/api/");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("whisk://features"))).setup();
        View loading = content(screen.get()).getView().findViewById(R.id.baseLoading);
        waitFor(() -> loading.getVisibility() == View.GONE);
        setApiUrl(server.url() + "api/");
        // Pausing and resuming loads again, now from the working server.
        screen.pause().resume();
        waitFor(() -> count(screen.get()) > 0);
        assertEquals("Quick Dinners", title(grid(screen.get()), 0));
    }

    @Test
    public void featureShowsSubFeaturesOrRecipesAndOpensASubFeature() throws Exception {
        signUp();
        final FeatureActivity a = feature("weekend");
        // The grid asks for the page after the last sub-feature, which comes back empty.
        waitFor(() -> count(a) == 2 && "Weekend Cooking".equals(a.getSupportActionBar().getTitle()));
        // Idling lets the grid draw its cells before titles are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Vegetarian", title(grid(a), 1));

        grid(a).performItemClick(grid(a).getChildAt(1), 1, 1);
        // A sub-feature opens in the same activity: the title changes and four recipes load.
        waitFor(() -> "Vegetarian".equals(a.getSupportActionBar().getTitle()) && count(a) == 4);
        // The content frame still holds a FeatureFragment, now for the sub-feature.
        assertEquals(FeatureFragment.class, content(a).getClass());
        assertEquals("Roast Tomato Soup", title(grid(a), 0));
    }

    @Test
    public void unknownFeatureShowsNotFoundAndOfflineLoadsNothing() throws Exception {
        signUp();
        final FeatureActivity a = feature("no-such-feature");
        final ViewGroup empty = (ViewGroup) content(a).getView().findViewById(R.id.baseEmpty);
        // The empty view appears only after the server's reply, so it is polled.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Not found", ((TextView) empty.getChildAt(0)).getText().toString());

        setOnline(false);
        FeatureActivity off = feature("weekend");
        // Offline the screen shows its offline view straight after setup and never sets an
        // adapter, so no wait is needed.
        assertEquals(View.VISIBLE, content(off).getView().findViewById(R.id.baseOffline).getVisibility());
        assertNull(grid(off).getAdapter());
    }

    /**
     * Only the id is set; the title and content the tests check come from the server.
     */
    private FeatureActivity feature(String id) {
        Feature f = new Feature();
        f.id = id;
        return Robolectric.buildActivity(FeatureActivity.class, new Intent().putExtra("nav_item", f)).setup().get();
    }

    @SuppressWarnings("unchecked")
    private void addFeatures(int n) throws Exception {
        // The private map is the server's own object, so entries put here are served at once.
        Field field = ApiServer.class.getDeclaredField("features");
        field.setAccessible(true);
        Map<String, JsonObject> features = (Map<String, JsonObject>) field.get(server);
        for (int i = 0; i < n; i++) {
            JsonObject f = new JsonObject();
            // Ids run from more-0 to more-30, each with a Recipes content type.
            f.addProperty("id", "more-" + i);
            f.addProperty("title", "More " + i);
            f.addProperty("contentType", "Recipes");
            features.put("more-" + i, f);
        }
    }

    private static BaseGridFrag content(NavActivity a) {
        return (BaseGridFrag) a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static GridView grid(NavActivity a) {
        return content(a).getGrid();
    }

    private static int count(NavActivity a) {
        // Before the first page arrives the adapter is null, which counts as 0.
        return grid(a).getAdapter() == null ? 0 : grid(a).getAdapter().getCount();
    }

    private static String title(GridView grid, int cell) {
        return ((TextView) grid.getChildAt(cell).findViewById(R.id.tvTitle)).getText().toString();
    }
}
