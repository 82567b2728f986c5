package co.uk.elletix;

import static co.uk.elletix.RecipesTest.PANCAKES;
import static co.uk.elletix.RecipesTest.newList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.elletix.activity.CollectionDetailActivity;
import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.fragments.CollectionsListFragment.CollectionNavItem;
import co.uk.elletix.models.CollectionsListNavItem;
import co.uk.elletix.models.NavItem;
import co.uk.elletix.models.RecipeCollection;

import com.google.gson.JsonArray;
import com.quavaza.whisk.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The collections grid and one collection, against the stand-in server. */
public class CollectionsTest extends AppTestBase {

    /**
     * The tests expect this address to come back titled Easy Chicken Curry.
     */
    static final String CURRY = "https://goodfood.example.com/recipes/chicken-curry";

    @Test
    public void browseOpenCreateRenameAndDeleteCollections() throws Exception {
        signUp();
        // One seeded collection plus the default one gives the two cells waited for below.
        collection("Dinners", CURRY);
        NavActivity a = Robolectric.buildActivity(NavActivity.class,
                new Intent().putExtra("nav_item", new CollectionsListNavItem("Collections"))).setup().get();
        GridView grid = (GridView) a.findViewById(R.id.baseGrid);
        waitFor(() -> grid.getCount() == 2);
        // The default collection comes first and is empty; Dinners holds one recipe, counted with
        // the singular word.
        assertEquals(a.getString(R.string.collections_default_name), cell(grid, 0, R.id.tvTitle));
        assertEquals("0 recipes", cell(grid, 0, R.id.tvTotalRecipes));
        assertEquals("Dinners", cell(grid, 1, R.id.tvTitle));
        assertEquals("1 recipe", cell(grid, 1, R.id.tvTotalRecipes));

        // Robolectric only records the started activity, so the test reads its intent instead of
        // seeing a new screen.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(CollectionDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Dinners", ((NavItem) open.getSerializableExtra("nav_item")).getNavTitle());

        shadowOf(a).clickMenuItem(R.id.item_new_collection);
        AlertDialog blank = ShadowAlertDialog.getLatestAlertDialog();
        // A name made only of a space is refused with a toast, and a fresh dialog replaces the old
        // one, which assertNotSame checks.
        answer(" ");
        assertEquals(a.getString(R.string.message_pleaseEnterAName), ShadowToast.getTextOfLatestToast());
        assertNotSame(blank, ShadowAlertDialog.getLatestAlertDialog());
        answer("Brunch");
        // Brunch lands at cell 1 right after the default, while the server holds it third, at
        // index 2.
        waitFor(() -> grid.getCount() == 3);
        assertEquals("Brunch", cell(grid, 1, R.id.tvTitle));
        assertEquals("Brunch", names().get(2).getAsJsonObject().get("name").getAsString());

        // Entry 0 of the popup menu renames and entry 1 deletes, as the two menu taps in this test
        // rely on.
        longPress(grid, 1);
        menuItem(0);
        answer("Sunday brunch");
        // The cell shows the new name at once, so only the server's copy has to be polled.
        assertEquals("Sunday brunch", cell(grid, 1, R.id.tvTitle));
        waitFor(() -> names().get(2).getAsJsonObject().get("name").getAsString().equals("Sunday brunch"));

        // After the rename, cell 2 is Dinners; its delete toast names it.
        longPress(grid, 2);
        menuItem(1);
        waitFor(() -> grid.getCount() == 2);
        assertEquals("Dinners deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Sunday brunch", cell(grid, 1, R.id.tvTitle));
        assertEquals(2, names().size());
    }

    @Test
    public void collectionShowsItsRecipesPutsThemOnTheListRenamesAndDeletes() throws Exception {
        signUp();
        // The id of this checklist lets the test read back which recipes the long presses put on
        // it.
        String listId = newList(this);
        RecipeCollection c = new RecipeCollection();
        // Curry is added before pancakes, so pancakes is shown first.
        c.id = collection("Dinners", CURRY, PANCAKES);
        c.name = "Dinners";
        CollectionDetailActivity a = Robolectric.buildActivity(CollectionDetailActivity.class,
                new Intent().putExtra("nav_item", new CollectionNavItem(c, true))).setup().get();
        GridView grid = (GridView) a.findViewById(R.id.baseGrid);
        waitFor(() -> grid.getCount() == 2);
        assertEquals("Classic Pancakes", cell(grid, 0, R.id.tvTitle));
        assertEquals("Easy Chicken Curry", cell(grid, 1, R.id.tvTitle));

        // Each long press toggles the recipe: the first adds it to the list, the second takes it
        // off, each time with a toast and a server change that is polled for.
        longPress(grid, 0);
        assertEquals("Classic Pancakes " + a.getString(R.string.added_to_list), ShadowToast.getTextOfLatestToast());
        waitFor(() -> serverGet("v2/checklists/" + listId).getAsJsonArray("recipes").size() == 1);
        longPress(grid, 0);
        assertEquals("Classic Pancakes " + a.getString(R.string.removed_from_list), ShadowToast.getTextOfLatestToast());
        waitFor(() -> serverGet("v2/checklists/" + listId).getAsJsonArray("recipes").size() == 0);

        shadowOf(a).clickMenuItem(R.id.item_edit);
        answer("Sunday dinners");
        waitFor(() -> "Sunday dinners".equals(a.getSupportActionBar().getTitle()));
        assertEquals("Sunday dinners", serverGet("v2/collections/" + c.id).get("name").getAsString());

        shadowOf(a).clickMenuItem(R.id.item_delete);
        // Deleting closes the screen; only the default collection is left on the server.
        waitFor(a::isFinishing);
        assertEquals("Sunday dinners deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, names().size());
    }

    @Test
    public void collectionThatFailedToLoadLoadsWhenShownAgain() throws Exception {
        signUp();
        RecipeCollection c = new RecipeCollection();
        c.id = collection("Dinners", CURRY);
        c.name = "Dinners";
        // Nothing listens on port 1 here, so the first load fails; the test waits for the loading
        // view to go rather than for content.
        setApiUrl("http://127.0.0.1:1/api/");
        ActivityController<CollectionDetailActivity> screen = Robolectric.buildActivity(CollectionDetailActivity.class,
                new Intent().putExtra("nav_item", new CollectionNavItem(c, true))).setup();
        View loading = screen.get().findViewById(R.id.baseLoading);
        waitFor(() -> loading.getVisibility() == View.GONE);
        setApiUrl(server.url() + "api/");
        // Pausing and resuming makes the screen load again, now from the working server.
        screen.pause().resume();
        GridView grid = (GridView) screen.get().findViewById(R.id.baseGrid);
        waitFor(() -> grid.getCount() == 1);
        assertEquals("Easy Chicken Curry", cell(grid, 0, R.id.tvTitle));
    }

    /** A collection made on the server holding the recipes; the last one given is shown first. */
    String collection(String name, String... urls) throws Exception {
        // The server answers the create with the new collection's id, which each recipe post uses
        // in its path.
        String id = post("v2/collections", "{\"name\":\"" + name + "\"}").get("id").getAsString();
        // Recipes are added in the order given, and the screens list the last added first.
        for (String url : urls) {
            post("v2/collections/" + id + "/recipes", "{\"recipeUrl\":\"" + url + "\"}");
        }
        return id;
    }

    /**
     * The tests read this in creation order after the default: index 2 is the third collection.
     */
    JsonArray names() throws Exception {
        return serverGet("v2/collections").getAsJsonArray("collections");
    }

    /** Types into the name dialog on screen and confirms it. */
    static void answer(String name) {
        // Only the dialog shown last is answered, so the dialog must be open before this is
        // called.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(d).getView()).getChildAt(0)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the button's handler, so any toast, new dialog or grid change is there for
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String cell(GridView grid, int position, int id) {
        // Idling first lets the grid lay out cells from its latest data.
        shadowOf(Looper.getMainLooper()).idle();
        // The child index matches the adapter position only while the grid sits at its top.
        return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Taps an entry of the menu that popped up. */
    void menuItem(int index) {
        // Header rows are skipped below, so index 0 is the first real entry.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        items.performItemClick(null, items.getHeaderViewsCount() + index, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger held on an item until the long press fires. */
    static void longPress(AbsListView l, int position) {
        View c = l.getChildAt(position);
        // The touch lands at the cell's centre, in the list's own coordinates.
        float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A second of looper time passes the long-press timeout, so the long press fires while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The same down time ties the UP event to the DOWN one as a single gesture.
        l.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }
}
