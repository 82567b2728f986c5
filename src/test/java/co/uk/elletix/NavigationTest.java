package co.uk.elletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.uk.elletix.activity.AuthIOLogin;
import co.uk.elletix.activity.CollectionDetailActivity;
import co.uk.elletix.activity.FeatureActivity;
import co.uk.elletix.activity.NavActivity;
import co.uk.elletix.activity.RecipeViewActivity;
import co.uk.elletix.fragments.ChecklistFragment;
import co.uk.elletix.fragments.CollectionsListFragment;
import co.uk.elletix.fragments.ExploreFragment;
import co.uk.elletix.fragments.SettingsFragment;
import co.uk.elletix.whisk.MainActivity;

import com.quavaza.whisk.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen's drawer, its whisk:// links and the settings screen.
 */
public class NavigationTest extends AppTestBase {

    @Test
    public void drawerRowsShowTheirScreensAndTitles() throws Exception {
        signUp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Rows 0 to 3 are the shopping list, Collections, Explore and Settings.
        clickRow(main, 1);
        assertShows(main, CollectionsListFragment.class, "Collections");
        clickRow(main, 2);
        assertShows(main, ExploreFragment.class, "Explore");
        clickRow(main, 3);
        assertShows(main, SettingsFragment.class, "Settings");
        clickRow(main, 0);
        assertShows(main, ChecklistFragment.class, "Shopping list");
        // The row of the screen shown keeps its list's name and the lists drawer.
        clickRow(main, 0);
        assertShows(main, ChecklistFragment.class, "Shopping list");
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.END));
    }

    @Test
    public void linksOpenTheScreenTheyName() throws Exception {
        signUp();
        // The _current id opens the shopping list inside the main screen.
        assertShows(link("whisk://checklists/_current"), ChecklistFragment.class, "Shopping list");
        assertShows(link("whisk://collections"), CollectionsListFragment.class, "Collections");
        assertShows(link("whisk://features"), ExploreFragment.class, "Explore");
        assertShows(link("whisk://settings"), SettingsFragment.class, "Settings");
        // The _default collection opens in its own activity, titled Saved recipes.
        assertOpens(link("whisk://collections/_default"), CollectionDetailActivity.class, "Saved recipes");
        assertOpens(link("whisk://features/weekend"), FeatureActivity.class, "Weekend Cooking");
        // The recipe address is encoded so it travels as one path segment.
        assertOpens(link("whisk://recipes/" + Uri.encode("https://kitchen.example.org/recipe/tomato-soup")),
                RecipeViewActivity.class, "Roast Tomato Soup");
        NavActivity search = assertOpens(link("whisk://recipes?term=tomato%20soup"), NavActivity.class, "Search");
        // The term parameter reaches the search screen decoded, under the argument key query.
        assertEquals("tomato soup", content(search).getArguments().getString("query"));
        // Another scheme leads nowhere: the main screen stays on its first screen and starts nothing.
        MainActivity other = link("http://settings");
        assertShows(other, ChecklistFragment.class, "Shopping list");
        // Nothing was started, so the recorded intent is null.
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void settingsSignsInThroughTheLoginScreen() throws Exception {
        signUp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        clickRow(main, 3);
        View settings = content(main).getView();
        assertEquals("Not signed in", text(settings, R.id.tvDisplayName));
        // Robolectric only records the login activity's intent, so the test builds that activity
        // from it below.
        settings.findViewById(R.id.btnSignIn).performClick();

        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthIOLogin.class.getName(), login.getComponent().getClassName());
        final AuthIOLogin auth = Robolectric.buildActivity(AuthIOLogin.class, login).setup().get();
        button(auth.getWindow().getDecorView(), "Facebook").performClick();
        // Stands in for the page, handing the sign-in redirect to the page's client.
        followSignInPage();
        waitFor(auth::isFinishing);
        // Pausing and resuming lets settings show the signed-in profile; the same view found
        // earlier is read again.
        controller.pause().resume();
        assertEquals("Sam Cook", text(settings, R.id.tvDisplayName));
        assertEquals("sam.cook.fb", text(settings, R.id.tvUsername));
        // Once signed in, the sign-in button is no longer shown.
        assertFalse(settings.findViewById(R.id.btnSignIn).isShown());
    }

    private MainActivity link(String uri) {
        // The link rides in an ACTION_VIEW intent, as the system would deliver it.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
    }

    private void clickRow(MainActivity main, int row) {
        ListView rows = (ListView) main.findViewById(R.id.left_drawer);
        // The row's position doubles as its id.
        rows.performItemClick(rows.getChildAt(row), row, row);
    }

    private static Fragment content(NavActivity a) {
        // Idling commits pending fragment transactions before the content frame is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The screen is in the content frame under its title; the shopping list then shows its list's name. */
    private void assertShows(final NavActivity a, Class<?> screen, String title) throws Exception {
        Fragment f = content(a);
        assertEquals(screen, f.getClass());
        // Each screen's fragment is tagged with its title.
        assertEquals(title, f.getTag());
        // The shopping list's title is its list's name, My Shopping List, not the row's name.
        final String shown = f instanceof ChecklistFragment ? "My Shopping List" : title;
        waitFor(() -> shown.equals(String.valueOf(a.getSupportActionBar().getTitle())));
    }

    /** Starts the activity the main screen asked for, as the system would, and waits for the title it loads. */
    private NavActivity assertOpens(MainActivity main, Class<? extends NavActivity> screen, final String title) throws Exception {
        // Reading the recorded intent also removes it, so each link is checked once.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        final NavActivity a = Robolectric.buildActivity(screen, i).setup().get();
        waitFor(() -> title.equals(String.valueOf(a.getSupportActionBar().getTitle())));
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Button button(View v, String label) {
        // The search is depth-first in child order and returns the first button with the label, or
        // null if there is none.
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) {
            return (Button) v;
        }
        // The loop condition checks for a ViewGroup, so a view that is not a group ends the search
        // at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), label);
            if (b != null) {
                return b;
            }
        }
        return null;
    }
}
