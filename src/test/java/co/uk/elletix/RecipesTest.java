/*
 * Drives the search list, the recipe screen and the recipe screen's right-hand collections drawer
 * under Robolectric. Each test signs up first, then checks both the views and what the server now
 * holds through serverGet. Activities are built with a nav_item extra carrying a NavItem, or a
 * RecipeNavItem made from a bare RecipeSmall, which tells NavActivity and RecipeViewActivity what
 * to show. Asynchronous results are awaited with waitFor conditions. Drawer slides and row drawing
 * are advanced by idling the main Looper. copiesOf edits the ApiServer's recipes map by reflection
 * to make search results span more than one page.
 */
package co.uk.elletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.activity.RecipeViewActivity;
import co.uk.elletix.helpers.ChecklistHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.NavItem;
import co.uk.elletix.models.RecipeNavItem;
import co.uk.elletix.models.RecipeSmall;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaza.whisk.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.ApiServer;

/** Search, the recipe screen and its collections drawer, against the stand-in server. */
public class RecipesTest extends AppTestBase {

    /**
     * Recipe URL the server must already hold, because copiesOf reads its entry and calls toString
     * on it; the recipe tests expect its title and five ingredient rows.
     */
    static final String PANCAKES = "https://goodfood.example.com/recipes/classic-pancakes";

    @Test
    public void searchShowsResultsMoreOnScrollAndOpensOne() throws Exception {
        signUp();
        // Adds 21 more pancake recipes so a pancake search is larger than the 20 rows the first
        // page is expected to show, and scrolling has to bring in more.
        copiesOf(PANCAKES, 21);
        // A throwaway NavActivity is built only to obtain a search NavItem for chicken; that item
        // then becomes the nav_item extra of the activity under test.
        NavItem item = Robolectric.buildActivity(NavActivity.class).setup().get().getSearchNavItem("chicken");
        NavActivity a = Robolectric.buildActivity(NavActivity.class, new Intent().putExtra("nav_item", item)).setup().get();
        ListView list = (ListView) a.findViewById(R.id.baseList);
        // Two rows are awaited before the first row's title is read, so the check runs only after
        // the chicken results have arrived.
        waitFor(() -> list.getCount() == 2);
        assertEquals("Easy Chicken Curry", row(list, 0));

        // search_src_text is the text field inside a SearchView, so the loop climbs the parent
        // chain until it reaches the SearchView itself; setQuery with submit set to true then runs
        // the new search.
        View search = a.findViewById(R.id.search_src_text);
        while (!(search instanceof SearchView)) {
            search = (View) search.getParent();
        }
        ((SearchView) search).setQuery("pancakes", true);
        // After the new query the list must hold exactly one page of 20 results.
        waitFor(() -> list.getCount() == 20);
        assertEquals("Classic Pancakes", row(list, 0));
        // Each poll swipes once more, because one swipe may not reach the end of the list that
        // brings in the next page; polling stops at 23 rows.
        waitFor(() -> {
            swipeUp(list);
            return list.getCount() == 23;
        });

        // Scrolling back to the top makes item 0 the first child, so getChildAt(0) is the row for
        // position 0 when it is clicked.
        list.setSelection(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The click must start RecipeViewActivity with the tapped recipe as its nav_item, checked
        // through the title the NavItem reports.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RecipeViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Classic Pancakes", ((NavItem) next.getSerializableExtra("nav_item")).getNavTitle());
    }

    @Test
    public void recipeScreenShowsPageAndRecipeOpensSharesAndGoesOnTheList() throws Exception {
        signUp();
        // Makes a current shopping list so the add-to-list button has a target whose recipes array
        // can be read back by listId.
        String listId = newList(this);
        // Registers a ResolveInfo for plain-text ACTION_SEND in Robolectric's package manager, so
        // the share submenu has a target whose package the shared intent is checked against.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Send";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        RecipeViewActivity a = openRecipe(PANCAKES);
        WebView web = (WebView) a.findViewById(R.id.recipeWebView);
        View recipe = a.findViewById(R.id.scroll_view);
        LinearLayout ingredients = (LinearLayout) a.findViewById(R.id.recipeIngredients);
        // Five ingredient rows show the parsed recipe has arrived; only then are the web view and
        // the title checked.
        waitFor(() -> ingredients.getChildCount() == 5);
        // The in-app page is loaded with ?whisk-disable=1 appended, while the view-in-web intent
        // below carries the bare URL.
        assertEquals(PANCAKES + "?whisk-disable=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("Classic Pancakes", a.getSupportActionBar().getTitle());

        // item_whiskRecipeView toggles between the web page and the parsed recipe layout. The
        // first press hides the WebView and shows scroll_view, and the second press brings the
        // WebView back.
        shadowOf(a).clickMenuItem(R.id.item_whiskRecipeView);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, recipe.getVisibility());
        assertEquals("Classic Pancakes", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("100g plain flour", ((TextView) ingredients.getChildAt(0).findViewById(R.id.tvChecklistItemText)).getText().toString());
        shadowOf(a).clickMenuItem(R.id.item_whiskRecipeView);
        assertEquals(View.VISIBLE, web.getVisibility());

        // View in web hands the page to an ACTION_VIEW intent for the original URL instead of the
        // in-app WebView.
        shadowOf(a).clickMenuItem(R.id.item_viewInWeb);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PANCAKES, browser.getDataString());

        // The share item is performed before its submenu is read, and the first submenu entry is
        // taken as the registered target. The shared text joins the title, the URL and a hashtag
        // with single spaces.
        Menu menu = shadowOf(a).getOptionsMenu();
        menu.performIdentifierAction(R.id.menu_item_share, 0);
        Menu targets = menu.findItem(R.id.menu_item_share).getSubMenu();
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent shared = shadowOf(a).getNextStartedActivity();
        assertEquals("com.example.chat", shared.getComponent().getPackageName());
        assertEquals("Classic Pancakes " + PANCAKES + " via #Whisk", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The same button toggles. The first click puts the recipe on the list and relabels the
        // button checklist_onList, and the second removes it and restores checklist_addToList.
        // Each wait also requires the server's recipes array to match, so the screen and the
        // server must agree.
        Button add = (Button) a.findViewById(R.id.btnAddToList);
        add.performClick();
        waitFor(() -> add.getText().equals(a.getString(R.string.checklist_onList))
                && serverGet("v2/checklists/" + listId).getAsJsonArray("recipes").size() == 1);
        add.performClick();
        waitFor(() -> add.getText().equals(a.getString(R.string.checklist_addToList))
                && serverGet("v2/checklists/" + listId).getAsJsonArray("recipes").size() == 0);
    }

    @Test
    public void recipePageIsSetUpAgainWhenTheScreenIsRecreated() throws Exception {
        signUp();
        RecipeSmall r = new RecipeSmall();
        r.url = PANCAKES;
        // recreate() destroys the set-up activity and builds a new one from saved state. The
        // checks on the new instance's WebView show that the JavaScript setting, the loaded URL
        // and the WebViewClient are applied again, not only on first creation.
        ActivityController<RecipeViewActivity> screen = Robolectric.buildActivity(RecipeViewActivity.class,
                new Intent().putExtra("nav_item", new RecipeNavItem(r))).setup().recreate();
        WebView web = (WebView) screen.get().findViewById(R.id.recipeWebView);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(PANCAKES + "?whisk-disable=1", shadowOf(web).getLastLoadedUrl());
        // A true result means the WebViewClient takes over navigation to the recipe URL instead of
        // letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PANCAKES));
    }

    @Test
    public void addToListTappedBeforeTheRecipeLoadsPutsItOnTheList() throws Exception {
        signUp();
        String listId = newList(this);
        synchronized (server) { // the server answers nothing until the block ends
            // The click lands before any recipe response can arrive, so the add has to be kept and
            // carried out later; the wait below runs only after the lock is released.
            openRecipe(PANCAKES).findViewById(R.id.btnAddToList).performClick();
        }
        waitFor(() -> serverGet("v2/checklists/" + listId).getAsJsonArray("recipes").size() == 1);
    }

    @Test
    public void savesTheRecipeInCollectionsFromTheDrawer() throws Exception {
        signUp();
        RecipeViewActivity a = openRecipe(PANCAKES);
        Button bookmark = (Button) a.findViewById(R.id.btnBookmark);
        bookmark.performClick();
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // One second of main-looper time runs the drawer's open animation started by the bookmark
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the slide
        assertTrue(drawer.isDrawerVisible(GravityCompat.END));
        // Searching inside right_content_frame picks the collections list in the drawer rather
        // than the first baseList found in the activity.
        ListView list = (ListView) a.findViewById(R.id.right_content_frame).findViewById(R.id.baseList);
        waitFor(() -> list.getCount() == 2);
        // Two rows are awaited, and row 1 must be the default collection that the clicks below
        // toggle.
        assertEquals(a.getString(R.string.collections_default_name), row(list, 1));

        // Clicking the default collection saves the recipe there and relabels the bookmark button;
        // clicking it again removes the recipe. The server's total for _default follows each
        // toggle, 1 then 0.
        list.performItemClick(list.getChildAt(1), 1, 0);
        waitFor(() -> bookmark.getText().equals(a.getString(R.string.button_saved_to_collections)));
        assertEquals(1, serverGet("v2/collections/_default").get("total").getAsInt());
        list.performItemClick(list.getChildAt(1), 1, 0);
        waitFor(() -> bookmark.getText().equals(a.getString(R.string.button_add_to_collections)));
        assertEquals(0, serverGet("v2/collections/_default").get("total").getAsInt());

        // A name entered with Enter creates a new collection. It must appear as a third row with
        // its checkmark shown, and the recipe must be added to it, as the server's total for its
        // id reaching 1 shows.
        EditText name = (EditText) a.findViewById(R.id.txtCollectionName);
        name.setText("Brunch");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> list.getCount() == 3);
        assertEquals("Brunch", row(list, 2));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.imgCheckmark).getVisibility());
        // The new collection is read as index 1 of the server's collections array, after the
        // default one; its id then addresses that collection's own total.
        JsonObject brunch = serverGet("v2/collections").getAsJsonArray("collections").get(1).getAsJsonObject();
        assertEquals("Brunch", brunch.get("name").getAsString());
        waitFor(() -> serverGet("v2/collections/" + brunch.get("id").getAsString()).get("total").getAsInt() == 1);
    }

    @Test
    public void unknownRecipeShowsNotFound() throws Exception {
        signUp();
        // A URL the server has no recipe for; the screen must switch to not_found and hide both
        // the WebView and the actions bar.
        RecipeViewActivity a = openRecipe("https://recipes.example/none");
        waitFor(() -> a.findViewById(R.id.not_found).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.recipeWebView).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.actions).getVisibility());
    }

    @Test
    public void offlineSearchAndRecipeShowWhatNeedsNoNetwork() throws Exception {
        signUp();
        // The network is switched off before any activity is built, so both screens start offline.
        setOnline(false);
        NavActivity host = Robolectric.buildActivity(NavActivity.class).setup().get();
        NavActivity search = Robolectric.buildActivity(NavActivity.class,
                new Intent().putExtra("nav_item", host.getSearchNavItem("chicken"))).setup().get();
        // The search screen shows baseOffline instead of waiting for results.
        assertEquals(View.VISIBLE, search.findViewById(R.id.baseOffline).getVisibility());

        // Offline, the recipe screen shows the scroll_view layout rather than the WebView. The
        // drawer shows the offline_line1 text, which shows finds by walking the view tree.
        RecipeViewActivity a = openRecipe(PANCAKES);
        assertEquals(View.VISIBLE, a.findViewById(R.id.scroll_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.recipeWebView).getVisibility());
        assertTrue(shows(a.findViewById(R.id.right_content_frame), a.getString(R.string.offline_line1)));
    }

    RecipeViewActivity openRecipe(String url) {
        // Only url and title are set on the RecipeSmall, so everything else the screen shows has
        // to come from the server.
        RecipeSmall r = new RecipeSmall();
        r.url = url;
        r.title = "Classic Pancakes";
        return Robolectric.buildActivity(RecipeViewActivity.class, new Intent().putExtra("nav_item", new RecipeNavItem(r)))
                .setup().get();
    }

    /** The text of a list row, as drawn. */
    static String row(ListView list, int position) {
        // Idling first lets pending adapter updates draw. The position is turned into a child
        // index by subtracting the first visible position, so the row must be on screen or
        // getChildAt returns null.
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        TextView t = (TextView) row.findViewById(R.id.tvTitle);
        // Search rows use tvTitle and collection rows use collectionsTitleTextView; whichever is
        // present is read.
        return (t != null ? t : (TextView) row.findViewById(R.id.collectionsTitleTextView)).getText().toString();
    }

    /** A finger drawn up the list, scrolling it down. */
    static void swipeUp(View v) {
        // The swipe starts at 80% of the height and moves up 15% of that start per step. With a
        // height of 1000 the finger goes 800, 680, 560, 440, 320, 200, then lifts at 160.
        float x = v.getWidth() / 2f, y = v.getHeight() * 0.8f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 20 ms apart, then the up 20 ms after the last, make a quick upward drag that
        // scrolls the list towards its end.
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y - y * 0.15f * i, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y * 0.2f, 0));
    }

    /** Whether the view or one inside it shows the text. */
    static boolean shows(View v, String text) {
        // A TextView is matched only on exact text and is not searched further. The instanceof
        // test in the loop condition ends the loop at once for leaf views that are not ViewGroups.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString().equals(text);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Copies of a seeded recipe under new URLs, so a search has more than one page. */
    @SuppressWarnings("unchecked")
    void copiesOf(String url, int n) throws Exception {
        // The recipes field is read by reflection, with setAccessible lifting access checks, and
        // the map it holds is changed in place, so the live server object sees the new entries at
        // once.
        Field f = ApiServer.class.getDeclaredField("recipes");
        f.setAccessible(true);
        Map<String, JsonObject> recipes = (Map<String, JsonObject>) f.get(server);
        for (int i = 0; i < n; i++) {
            // Each copy is made by reparsing the original's JSON text, so setting its url leaves
            // the original untouched. For n = 21 the new keys are the base URL followed by 0
            // through 20.
            JsonObject r = new JsonParser().parse(recipes.get(url).toString()).getAsJsonObject();
            r.addProperty("url", url + i);
            recipes.put(url + i, r);
        }
    }

    /** A shopping list made on the server and stored as the current one, as the first start does. */
    static String newList(AppTestBase t) throws Exception {
        // The server's reply to creating a list is turned into a Checklist with Gson and stored
        // through ChecklistHelper, and its id is saved as currentList, so the app opens this list
        // as its current one.
        Checklist list = new Gson().fromJson(t.post("v2/checklists", "{\"name\":\"Weekly\"}"), Checklist.class);
        new ChecklistHelper(t.app).storeChecklist(list);
        SettingsHelper.getInstance(t.app).saveString("currentList", list.id);
        return list.id;
    }
}
