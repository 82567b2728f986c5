/*
 * Drives the drawer where the user's lists are shown, switched, created, renamed and deleted, on
 * the main screen held in the activity field. lists() reads the drawer's rows as text, marking the
 * ticked one with " (current)", so each expectation compares as a whole list, and serverLists()
 * reads the names the server holds. Because Robolectric draws no frames, slid() steps the drawer's
 * scroll by hand before asking whether it is open. Other cases cover a refused blank name, a last
 * list that cannot be deleted, and offline or failing loads that still show the stored lists.
 */
package co.uk.elletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.uk.elletix.whisk.MainActivity;

import com.google.gson.JsonElement;
import com.quavaza.whisk.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ListsDrawerTest extends ListTestBase {

    @Test
    public void seesSwitchesCreatesRenamesAndDeletesLists() throws Exception {
        start("milk");
        menu().performIdentifierAction(R.id.item_change_list, 0);
        // The change-list action must have slid the lists drawer open.
        assertTrue(slid());
        waitFor(() -> lists().equals(Arrays.asList("Weekly (current)")));
        EditText name = (EditText) drawer().findViewById(R.id.txtCreateNewList);
        name.setText("Party");
        // Pressing Enter in the name field creates the list; it appears ahead of Weekly but is not
        // yet current.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> lists().equals(Arrays.asList("Party", "Weekly (current)")));
        listRow("Party").performClick();
        // Switching shows the new list's name as the title and no item rows, and closes the
        // drawer.
        waitFor(() -> "Party".equals(String.valueOf(activity.getSupportActionBar().getTitle())) && rows().isEmpty());
        assertFalse(slid());
        assertEquals(Arrays.asList("Party (current)", "Weekly"), lists());
        longPress(listRow("Party"), "Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialogEditText)).setText(" Party night ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The surrounding spaces are gone from the saved name.
        waitFor(() -> lists().get(0).equals("Party night (current)"));
        longPress(listRow("Weekly"), "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> lists().equals(Arrays.asList("Party night (current)")));
        // The server holds only the renamed list once Weekly is deleted.
        assertEquals(Arrays.asList("Party night"), serverLists());
    }

    @Test
    public void refusesEmptyNamesKeepsOneListAndShowsStoredListsOffline() throws Exception {
        start();
        type("milk");
        syncUntil(() -> queue() == 0);
        waitFor(() -> lists().equals(Arrays.asList("Weekly (current)")));
        drawer().findViewById(R.id.btnDone).performClick();
        longPress(listRow("Weekly"), "Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialogEditText)).setText("  ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        // Clearing the record of shown dialogs lets the count below see only what the delete
        // opens.
        ShadowDialog.reset();
        longPress(listRow("Weekly"), "Delete");
        // The last list cannot be deleted: a toast appears and no confirmation follows the
        // long-press menu.
        assertEquals("You need at least one list", ShadowToast.getTextOfLatestToast());
        assertEquals("only the menu opened", 1, ShadowDialog.getShownDialogs().size());
        assertEquals(Arrays.asList("Weekly"), serverLists());
        setOnline(false);
        // A new main screen built offline still shows the stored list as current.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> lists().equals(Arrays.asList("Weekly (current)")));
    }

    @Test
    public void doneBeforeTheListsCameAndAFailedLoadShowTheStoredLists() throws Exception {
        start("milk");
        synchronized (server) { // no lists have come when Done is tapped
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            drawer().findViewById(R.id.btnDone).performClick();
        }
        waitFor(() -> lists().equals(Arrays.asList("Weekly (current)")));
        setApiUrl("http://127.0.0.1:1/api/");
        // With nothing answering on port 1, a failed load still leaves the stored list on show.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> lists().equals(Arrays.asList("Weekly (current)")));
    }

    /** Lets the lists drawer slide (Robolectric draws no frames, so its scroll is stepped here); true if open. */
    boolean slid() {
        DrawerLayout d = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // 30 steps of 20 ms give the slide 600 ms of looper time, and each computeScroll moves the
        // drawer one step.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            d.computeScroll();
        }
        // The lists drawer is the one on the END side.
        return d.isDrawerOpen(GravityCompat.END);
    }

    View drawer() {
        return activity.getSupportFragmentManager().findFragmentByTag("checklistSelection").getView();
    }

    RecyclerView recycler() {
        return layout((RecyclerView) drawer().findViewById(R.id.baseRecycler));
    }

    /** The drawer's list rows, " (current)" after the ticked one. */
    List<String> lists() {
        List<String> l = new ArrayList<>();
        RecyclerView r = recycler();
        // Child 0 is not read as a list row; rows start at index 1.
        for (int i = 1; i < r.getChildCount(); i++) {
            View row = r.getChildAt(i);
            l.add(((TextView) row.findViewById(R.id.checklistName)).getText()
                    + (row.findViewById(R.id.tickImage).getVisibility() == View.VISIBLE ? " (current)" : ""));
        }
        return l;
    }

    View listRow(String name) {
        RecyclerView r = recycler();
        for (int i = 1; i < r.getChildCount(); i++)
            if (((TextView) r.getChildAt(i).findViewById(R.id.checklistName)).getText().toString().equals(name))
                return r.getChildAt(i);
        // A missing row fails the test and names the list that was looked for.
        throw new AssertionError("no list " + name);
    }

    List<String> serverLists() throws Exception {
        List<String> l = new ArrayList<>();
        // Names come in the server's order, so they compare against one exact list.
        for (JsonElement e : serverGet("v2/checklists").getAsJsonArray("checklists"))
            l.add(e.getAsJsonObject().get("name").getAsString());
        return l;
    }
}
