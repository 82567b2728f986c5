/*
 * Exercises the shopping list screen of MainActivity: grouping by category or by recipe, adding
 * from the box and its suggestions, ticking, renaming, deleting, swipe removal with undo, and
 * two-way sync including offline changes. ListTestBase sets up a signed-up user with a list held
 * both on the server and locally, seeds items as operations from another client, and only then
 * opens MainActivity. Its helpers read the screen as strings (rows, suggestions) and the server as
 * sorted strings (serverItems), so tests compare lists of text. Sync is driven by advancing the
 * main Looper in 8-second turns, and queue counts the operations still stored in WhiskDB.
 */
package co.uk.elletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.data.WhiskDB;
import co.uk.elletix.helpers.ChecklistHelper;
import co.uk.elletix.helpers.ConfigurationHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.NavItem;
import co.uk.elletix.models.products.Product;
import co.uk.elletix.view.AutoCompleteView;
import co.uk.elletix.whisk.MainActivity;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.quavaza.whisk.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShoppingListTest extends ListTestBase {

    /**
     * Recipe URL that seeded recipe items are tied to; the by-recipe view heads those items with
     * the recipe's title.
     */
    static final String PANCAKES = "https://goodfood.example.com/recipes/classic-pancakes";

    @Test
    public void showsTheListByCategoryOrByRecipe() throws Exception {
        // Two plain items and one recipe item given as url|text. By category, each header is
        // followed by its items, and the recipe item falls under Other.
        start("milk", "bread", PANCAKES + "|2 eggs");
        waitFor(() -> rows().size() == 6);
        assertEquals(Arrays.asList("Bakery", "bread", "Dairy & Eggs", "milk", "Other", "2 eggs"), rows());
        menu().performIdentifierAction(R.id.item_change_sort, 0);
        MaterialDialog sort = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the sort dialog switches to grouping by recipe: own items go under My items and
        // recipe items under the recipe title. layout gives the RecyclerView a size so it creates
        // the row views that getChildAt reads.
        layout(sort.getRecyclerView()).getChildAt(1).performClick();
        waitFor(() -> rows().get(0).equals("My items"));
        assertEquals(Arrays.asList("My items", "bread", "milk", "Classic Pancakes", "2 eggs"), rows());

        // Back by category while the list is still being read again: an item added meanwhile
        // regroups the rows on hand, each under its own category.
        CountDownLatch reading = new CountDownLatch(1);
        // A task blocking on the latch occupies AsyncTask's serial executor, so any task queued
        // there afterwards waits until countDown. This holds the screen between the sort change
        // and the finished re-read.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                reading.await();
            } catch (InterruptedException e) {
            }
        });
        // The expected order puts foil under Other before the recipe item. It must hold both while
        // the re-read is held back and after it completes.
        List<String> byCategory = Arrays.asList("Bakery", "bread", "Dairy & Eggs", "milk", "Other", "foil", "2 eggs");
        try {
            menu().performIdentifierAction(R.id.item_change_sort, 0);
            // Row 0 of the sort dialog goes back to grouping by category.
            layout(((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView()).getChildAt(0).performClick();
            type("foil");
            assertEquals(byCategory, rows());
        } finally {
            // Releasing in finally keeps a failed assertion from leaving the serial executor
            // blocked for later tests.
            reading.countDown();
        }
        // Background work, now free to run, is let finish before the same order is checked again.
        idleBackground();
        assertEquals(byCategory, rows());
    }

    @Test
    public void addsItemsByTypingAndFromSuggestions() throws Exception {
        start();
        AutoCompleteView box = (AutoCompleteView) activity.findViewById(R.id.txtChecklistAddItem);
        box.requestFocus();
        box.setText("bre");
        // Typing bre must give four suggestions: an add entry for the literal text, a matching
        // product, a recipe search for the text, and a matching recipe.
        waitFor(() -> suggestions().size() == 4);
        assertEquals(Arrays.asList("Add \"bre\"", "bread", "Find recipes for \"bre\"", "Banana Bread"), suggestions());
        // Index 3 is the recipe suggestion; picking it adds every ingredient as a recipe item, and
        // the wait watches for one of them.
        pick(3);
        waitFor(() -> rows().contains("3 ripe bananas"));
        box.setText("bre");
        // Index 1 adds the product, which lands under Bakery; pasta typed with Enter goes under
        // Other.
        pick(1);
        type("pasta");
        assertEquals(Arrays.asList("Bakery", "bread", "Other", "pasta", "140g butter", "140g caster sugar",
                "140g self-raising flour", "2 eggs", "3 ripe bananas"), rows());
        // Seven items must reach the server: five recipe ingredients plus bread and pasta, in
        // serverItems' sorted order where the leading digits sort first.
        waitFor(() -> serverItems().size() == 7);
        assertEquals(Arrays.asList("140g butter (recipe)", "140g caster sugar (recipe)", "140g self-raising flour (recipe)",
                "2 eggs (recipe)", "3 ripe bananas (recipe)", "bread", "pasta"), serverItems());
        box.setText("bre");
        // Index 2 adds nothing; it opens NavActivity with a fragment whose query argument is the
        // typed text.
        pick(2);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("bre", ((NavItem) search.getSerializableExtra("nav_item")).getFragment().getArguments().getString("query"));
    }

    @Test
    public void ticksRenamesAndDeletesItems() throws Exception {
        start("milk", "bread", PANCAKES + "|2 eggs");
        waitFor(() -> rows().size() == 6);
        tap("milk");
        assertTrue(rows().contains("[x] milk"));
        // The tick shows on screen at once, but the server only learns of it through sync turns.
        syncUntil(() -> serverItems().contains("[x] milk"));
        // Renaming through the Edit item dialog keeps the recipe link, as the server later lists 3
        // eggs with (recipe).
        longPress(row("2 eggs"), "Edit item");
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialogEditText)).setText("3 eggs");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        longPress(row("bread"), "Delete");
        // Deleting bread also drops its now-empty Bakery header.
        waitFor(() -> rows().equals(Arrays.asList("Dairy & Eggs", "[x] milk", "Other", "3 eggs")));
        syncUntil(() -> serverItems().equals(Arrays.asList("3 eggs (recipe)", "[x] milk")));
        // Tapping a ticked row unticks it, and the server follows after sync.
        tap("[x] milk");
        syncUntil(() -> serverItems().contains("milk"));

        // Enter renames as OK does, and closes the dialog.
        longPress(row("milk"), "Edit item");
        rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) rename.findViewById(R.id.dialogEditText);
        name.setText("oat milk");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The dialog must close on Enter alone, without the positive button being pressed.
        assertFalse(rename.isShowing());
        syncUntil(() -> serverItems().equals(Arrays.asList("3 eggs (recipe)", "oat milk")));
    }

    @Test
    public void swipesAnItemOrARecipeAwayWithUndo() throws Exception {
        // Saving checklistSortMode 2 before the activity starts makes it open in the layout whose
        // first header is My items.
        SettingsHelper.getInstance(app).saveInt("checklistSortMode", 2);
        start("milk", PANCAKES + "|2 eggs", PANCAKES + "|300ml milk");
        List<String> all = Arrays.asList("My items", "milk", "Classic Pancakes", "300ml milk", "2 eggs");
        waitFor(() -> rows().equals(all));
        // Swiping one item hides it at once and shows the undo bar naming it; undo restores the
        // same rows.
        swipe("milk");
        assertEquals(Arrays.asList("My items", "Classic Pancakes", "300ml milk", "2 eggs"), rows());
        assertEquals("Removed \"milk\"", ((TextView) activity.findViewById(R.id.tvUndoTitle)).getText().toString());
        activity.findViewById(R.id.btnUndo).performClick();
        assertEquals(all, rows());
        // Swiping a recipe header removes the header and all its items together, leaving only My
        // items and milk.
        swipe("Classic Pancakes");
        assertEquals(Arrays.asList("My items", "milk"), rows());
        activity.findViewById(R.id.btnUndo).performClick();
        assertEquals(all, rows());
        // Two swipes in a row, then 2.1 s of idle time, let both removals be committed. After that
        // the server holds no live items, the undo bar is hidden and no rows remain.
        swipe("Classic Pancakes");
        swipe("milk");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        waitFor(() -> serverItems().isEmpty());
        assertFalse(activity.findViewById(R.id.tvUndoTitle).isShown());
        waitFor(() -> rows().isEmpty());
    }

    @Test
    public void syncsChangesBothWaysAndKeepsOfflineChanges() throws Exception {
        start();
        type("milk");
        waitFor(() -> serverItems().equals(Arrays.asList("milk")));
        // The add is already on the server, yet one operation is still counted locally until a
        // sync turn clears it.
        assertEquals(1, queue());
        syncUntil(() -> queue() == 0);
        // seed posts as another client, and only a sync turn brings bread onto the screen.
        seed("bread");
        syncUntil(() -> rows().contains("bread"));
        setOnline(false);
        // Offline: an add, a tick, a delete and a re-add of the same text; the wait below expects
        // three stored operations after these four changes.
        type("eggs");
        tap("milk");
        longPress(row("bread"), "Delete");
        type("bread");
        waitFor(() -> queue() == 3);
        // A sync turn while offline must leave the server unchanged.
        sync();
        assertEquals(Arrays.asList("bread", "milk"), serverItems());
        // Back online, sync turns must push the stored operations until milk is ticked, bread is
        // present, eggs is added and the queue is empty.
        setOnline(true);
        syncUntil(() -> serverItems().equals(Arrays.asList("[x] milk", "bread", "eggs")) && queue() == 0);
    }

    @Test
    public void noSortWhenDisabledNoEmptyItemsNoRecipesOffline() throws Exception {
        start("milk");
        // The setting changes after start, so a fresh MainActivity is built to read it. Without
        // sorting, rows sit under My items and the sort menu item is absent.
        SettingsHelper.getInstance(app).saveBoolean("sortCatEnabled", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> rows().equals(Arrays.asList("My items", "milk")));
        assertNull(menu().findItem(R.id.item_change_sort));
        // Entering empty text adds no row.
        type("");
        assertEquals(Arrays.asList("My items", "milk"), rows());
        AutoCompleteView box = (AutoCompleteView) activity.findViewById(R.id.txtChecklistAddItem);
        box.setText("bre");
        waitFor(() -> suggestions().size() == 4);
        // Going offline after the suggestions show makes picking the recipe entry toast No
        // connection instead of adding anything.
        setOnline(false);
        pick(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
        box.setText("brea");
        // Offline, new text gives only the add entry and the matching product, with no recipe
        // entries.
        assertEquals(Arrays.asList("Add \"brea\"", "bread"), suggestions());
    }
}

/** Opens the shopping list on a list "Weekly" the server and the app both hold, as after the tutorial. */
abstract class ListTestBase extends AppTestBase {

    /**
     * The MainActivity under test; start sets it, and a test may replace it with a fresh one.
     */
    MainActivity activity;
    /**
     * Server id of the list, set by start and used by seed, serverItems and the checklist reads.
     */
    String listId;

    void start(String... items) throws Exception {
        // Order matters: go online, sign up, load the configuration and wait for products, create
        // the list on the server and store it locally as current, seed, and only then open
        // MainActivity.
        setOnline(true);
        signUp();
        ConfigurationHelper.loadConfiguration(app);
        // Polls the ActiveAndroid Product table until configuration loading has filled it.
        waitFor(() -> new Select().from(Product.class).count() > 0);
        listId = post("v2/checklists", "{\"name\":\"Weekly\"}").get("id").getAsString();
        Checklist list = new Checklist();
        list.id = listId;
        list.name = "Weekly";
        list.updatedAt = new Date();
        new ChecklistHelper(app).storeChecklist(list);
        SettingsHelper.getInstance(app).saveString("currentList", listId);
        seed(items);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The action bar title showing the list's name marks the screen as ready.
        waitFor(() -> "Weekly".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
    }

    /** Items added by another client: "text" or "recipe url|text", the later ones newer. */
    void seed(String... items) throws Exception {
        List<String> ops = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            // The pipe is escaped because split takes a regex. With two parts, the first is the
            // recipe URL and the second the text.
            String[] p = items[i].split("\\|");
            String key = p.length > 1 ? "{\"text\":\"" + p[1] + "\",\"recipe\":\"" + p[0] + "\"}" : "{\"text\":\"" + p[0] + "\"}";
            // Each item becomes an operation with one unchecked id seed followed by its index. Its
            // createdAt is 1000 ms after the previous item's, so three items differ by 0, 1000 and
            // 2000 ms.
            ops.add("{\"key\":" + key + ",\"unchecked\":[\"seed" + i + "\"],\"createdAt\":" + (1700000000000L + i * 1000L) + "}");
        }
        // ops.toString() prints the list as [a, b], which is a JSON array because each element is
        // already JSON text.
        post("v2/checklists/" + listId + "/operations", "{\"clientId\":\"web\",\"operations\":" + ops + "}");
    }

    /** The live items the server holds, sorted: "[x] " when ticked, " (recipe)" when from a recipe. */
    List<String> serverItems() throws Exception {
        List<String> l = new ArrayList<>();
        for (JsonElement e : serverGet("v2/checklists/" + listId).getAsJsonArray("items")) {
            JsonObject i = e.getAsJsonObject(), key = i.getAsJsonObject("key");
            // An item is ticked when its unchecked array is empty, and gone when checked is empty
            // too. For example, unchecked [] with one checked id gives the [x] prefix, and both
            // empty skips the item.
            boolean ticked = i.getAsJsonArray("unchecked").size() == 0, gone = ticked && i.getAsJsonArray("checked").size() == 0;
            if (!gone)
                l.add((ticked ? "[x] " : "") + key.get("text").getAsString() + (key.has("recipe") ? " (recipe)" : ""));
        }
        // Sorting makes the result independent of the server's order; in plain string order,
        // leading digits come first, then [x] entries, then lowercase text.
        Collections.sort(l);
        return l;
    }

    long queue() throws Exception {
        // Counts the rows of WhiskDB's operation table through ORMLite's helper.
        return OpenHelperManager.getHelper(app, WhiskDB.class).getOperationDao().countOf();
    }

    /** One turn of the list's 8 s sync loop. */
    static void sync() {
        // Only the main Looper's clock advances, so work scheduled there runs; background threads
        // are not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    /** Turns the sync loop until the condition holds. */
    void syncUntil(Callable<Boolean> condition) throws Exception {
        // Each poll first runs one sync turn, so the condition is tried after every 8 s step.
        waitFor(() -> {
            sync();
            return condition.call();
        });
    }

    static <V extends View> V layout(V v) {
        // Measures exactly 480 by 3000 pixels and lays the view out at the origin, so a list
        // creates child views for every row that fits, with no window drawing it.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 3000);
        return v;
    }

    /** The options menu as the action bar holds it. */
    Menu menu() {
        // The menu is read from the Toolbar with id action_bar rather than through the activity.
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    ListView list() {
        // Idling first applies pending adapter changes before the list is laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return layout((ListView) activity.findViewById(R.id.baseList));
    }

    /** The texts of the shown rows below the add box, "[x] " before struck-through ones. */
    List<String> rows() {
        ListView l = list();
        List<String> r = new ArrayList<>();
        // Indexing starts at 1 to skip the first child, and rows whose text comes back null are
        // left out.
        for (int i = 1; i < l.getChildCount(); i++)
            if (text(l.getChildAt(i)) != null)
                r.add(text(l.getChildAt(i)));
        return r;
    }

    static String text(View row) {
        TextView t = (TextView) row.findViewById(R.id.tvChecklistItemText);
        if (t == null)
            t = (TextView) row.findViewById(R.id.tvChecklistHeaderText);
        // A row whose swipe_layout is not visible yields null, so rows leaves it out.
        if (row.findViewById(R.id.swipe_layout).getVisibility() != View.VISIBLE)
            return null;
        // Strike-through in the paint flags is the only tick marker read.
        return ((t.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? "[x] " : "") + t.getText();
    }

    View row(String text) {
        ListView l = list();
        for (int i = 1; i < l.getChildCount(); i++)
            if (text.equals(text(l.getChildAt(i))))
                return l.getChildAt(i);
        // Fails at once when no shown row has exactly that text, including any [x] prefix.
        throw new AssertionError("no row " + text);
    }

    void tap(String text) {
        View r = row(text);
        // The position passed is the child index, which equals the adapter position only while the
        // list's first visible position is 0.
        list().performItemClick(r, list().indexOfChild(r), 0);
    }

    /** Long-presses the row and picks the item of the context menu that opens. */
    static void longPress(View row, String menuItem) {
        // Only the latest dialog is searched, and every entry with a matching title is clicked; if
        // none matches, the menu stays open and nothing fails.
        row.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(menuItem))
                menu.performItemClick(null, i, 0);
    }

    /** Drags the row three quarters of the way right with real touch events and lets it slide away. */
    void swipe(String text) {
        View r = row(text);
        ListView l = list();
        // Touches follow the row's vertical centre. x goes 20, 60, 200, 380 in 100 ms steps, so a
        // DOWN at 20, two MOVEs and an UP at 380 drag 360 pixels right in 300 ms.
        float y = r.getTop() + r.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        float[] xs = {20, 60, 200, 380};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 100, action, xs[i], y, 0);
            l.dispatchTouchEvent(e);
            // Each event is recycled after dispatch, since obtain takes it from a shared pool.
            e.recycle();
        }
        // 400 ms of idle time lets the slide-away finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    void type(String text) {
        EditText box = (EditText) activity.findViewById(R.id.txtChecklistAddItem);
        box.setText(text);
        // Only a key-down Enter is sent, and the tests rely on it alone to submit the text.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    List<String> suggestions() {
        AutoCompleteView box = (AutoCompleteView) activity.findViewById(R.id.txtChecklistAddItem);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < box.getAdapter().getCount(); i++)
            l.add(((TextView) box.getAdapter().getView(i, null, list()).findViewById(R.id.tvTitle)).getText().toString());
        return l;
    }

    /** Picks a row of the drop-down once it shows. */
    void pick(int i) throws Exception {
        AutoCompleteView box = (AutoCompleteView) activity.findViewById(R.id.txtChecklistAddItem);
        // The popup must be showing before selecting, because performCompletion takes the popup's
        // selected row only then.
        waitFor(box::isPopupShowing);
        box.setListSelection(i);
        box.performCompletion();
    }
}
