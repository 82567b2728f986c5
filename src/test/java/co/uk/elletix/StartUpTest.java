/*
 * Tests the app's start-up path under Robolectric. The PreLaunch activity is checked for which
 * screen it opens, how it handles a stored session and the offline retry dialog. The configuration
 * load is checked for how it fills the Category and Product tables and when products download
 * again, and the TutorialActivity pager for its pages and first list. Tests pass state through
 * SettingsHelper keys such as "session", "firstLaunchV11" and "configLastProductSync". The helpers
 * at the end drive the pager without drawing: page finds a page's fragment by tag, swipeLeft sends
 * synthetic touches and settle advances the main looper frame by frame.
 */
package co.uk.elletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.uk.elletix.activity.TutorialActivity;
import co.uk.elletix.helpers.CategoryHelper;
import co.uk.elletix.helpers.ChecklistHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.products.Category;
import co.uk.elletix.models.products.Product;
import co.uk.elletix.whisk.MainActivity;
import co.uk.elletix.whisk.PreLaunch;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.quavaza.whisk.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartUpTest extends AppTestBase {

    @Test
    public void firstStartMakesASessionAndOpensTheTutorial() throws Exception {
        final PreLaunch activity = Robolectric.buildActivity(PreLaunch.class).setup().get();
        // The tutorial is not started during setup itself, so the test waits for the next started
        // activity instead of checking at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        // A session is stored as a side effect of the first start.
        assertFalse(SettingsHelper.getInstance(app).getString("session").isEmpty());
    }

    @Test
    public void storedSessionOpensMainAtOnceAndIsRefreshedBehind() throws Exception {
        SettingsHelper settings = SettingsHelper.getInstance(app);
        // Seeds a session, a user and a finished first launch, so PreLaunch treats this start as a
        // returning user's.
        settings.saveString("session", "expired-session");
        settings.saveString("userId", "old-user");
        settings.saveString("firstLaunchV11", "done");
        PreLaunch activity = Robolectric.buildActivity(PreLaunch.class).setup().get();
        // Checked right after setup with no waiting: the main screen opens before any refresh of
        // the session has finished.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stored session is replaced later in the background, and the user id changes with it.
        waitFor(() -> !settings.getString("session").equals("expired-session"));
        assertNotEquals("old-user", settings.getString("userId"));
    }

    @Test
    public void unreachableServerShowsRetryAndRetryGoesOnOnceItAnswers() throws Exception {
        // Port 1 on the loopback address normally refuses the connection, so the request fails
        // quickly and the offline dialog appears.
        setApiUrl("http://127.0.0.1:1/api/");
        final PreLaunch activity = Robolectric.buildActivity(PreLaunch.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.offline_line1), dialog.getTitleView().getText().toString());
        // While offline, PreLaunch starts no activity.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Points back at the test server before pressing retry, so the retried request gets an
        // answer.
        setApiUrl(server.url() + "api/");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void configurationFillsTheCategoryAndProductTables() throws Exception {
        signUp();
        startMain();
        // Waits until the background configuration load has written all 14 products this test
        // expects.
        waitFor(() -> new Select().from(Product.class).count() == 14);
        assertTrue(SettingsHelper.getInstance(app).getBoolean("sortCatEnabled"));
        HashMap<String, Category> categories = CategoryHelper.getCategoryHashMap(app);
        // The 8 categories include the local "my_items" one, whose text comes from the app's
        // resources rather than from the server.
        assertEquals(8, categories.size());
        assertEquals("Dairy & Eggs", categories.get("cat-dairy").text);
        assertEquals(app.getString(R.string.my_items), categories.get("my_items").text);
        Product milk = new Select().from(Product.class).where("text = ?", "milk").executeSingle();
        assertEquals("prod-milk", milk.uuid);
        // The product's category is a Model-typed field, so it reads back as the category row with
        // its uuid.
        assertEquals("cat-dairy", milk.category.uuid);
        assertTrue(milk.hasCategory());
    }

    @Test
    public void productsDownloadAgainOnlyAfterADayOrOnANewLanguage() throws Exception {
        signUp();
        startMain();
        waitFor(() -> new Select().from(Product.class).count() == 14);
        // A blank extra row makes a refill visible: 15 means the table was left alone, 14 means it
        // was downloaded again.
        new Product().save();
        startMain();
        // Nothing changes to wait for here, so the start's background work is run to the end
        // before counting.
        idleBackground();
        assertEquals(15, new Select().from(Product.class).count());

        SettingsHelper settings = SettingsHelper.getInstance(app);
        // Backdating the last sync by 25 hours passes the one-day limit, so the next start refills
        // the table to 14.
        settings.saveLong("configLastProductSync", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
        startMain();
        waitFor(() -> new Select().from(Product.class).count() == 14);

        new Product().save();
        // The sync time was just renewed, so only the language change can cause this refill.
        Locale.setDefault(Locale.FRENCH);
        startMain();
        waitFor(() -> new Select().from(Product.class).count() == 14);
        // The new language is stored for comparison on later starts.
        assertEquals("fr", settings.getString("configLastLang"));
    }

    @Test
    public void tutorialPagesShowTheirTextsAndImagesAndSkipToMain() throws Exception {
        signUp();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
        // Runs pending main-thread work so the pager's page fragments exist before page() looks
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop below starts at position 1, so clicking the first page's view must move the
        // pager on.
        page(tutorial, 0).performClick();
        settle(pager);
        // Row i-1 holds position i's text, foreground image and background image.
        int[][] pages = {{R.string.tutorial_page1_line1, R.drawable.welcome_walkthrough_image_1, R.drawable.welcome_walkthrough_1},
                {R.string.tutorial_page3_line1, R.drawable.welcome_walkthrough_image_3, R.drawable.welcome_walkthrough_3},
                {R.string.tutorial_page4_line1, R.drawable.welcome_walkthrough_image_4, R.drawable.welcome_walkthrough_4}};
        // Each pass checks the current page and then swipes to the next, so three passes leave the
        // pager on position 4.
        for (int i = 1; i <= 3; i++) {
            assertEquals(i, pager.getCurrentItem());
            View p = page(tutorial, i);
            assertEquals(app.getString(pages[i - 1][0]), ((TextView) p.findViewById(R.id.tvOfflineLine1)).getText().toString());
            assertImage(p, R.id.tutorialImage, pages[i - 1][1]);
            assertImage(p, R.id.backgroundImage, pages[i - 1][2]);
            swipeLeft(pager);
        }
        assertEquals(4, pager.getCurrentItem());
        assertImage(page(tutorial, 4), R.id.backgroundImage, R.drawable.welcome_walkthrough_login);
        page(tutorial, 4).findViewById(R.id.btnSkipLogin).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        // The tutorial finishes itself when it opens the main screen.
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tutorialMakesTheFirstListAndIsNotShownAgain() throws Exception {
        signUp();
        // Only creating the tutorial is needed; no clicks make the first list.
        Robolectric.buildActivity(TutorialActivity.class).setup();
        SettingsHelper settings = SettingsHelper.getInstance(app);
        // Waits for the first-launch flag, which is set once the tutorial's start-up work is done.
        waitFor(() -> !settings.getString("firstLaunchV11").isEmpty());
        JsonArray lists = serverGet("v2/checklists").getAsJsonArray("checklists");
        assertEquals(1, lists.size());
        assertEquals(app.getString(R.string.default_list), lists.get(0).getAsJsonObject().get("name").getAsString());
        // The server's list id is the one stored as the current list and the first local
        // checklist.
        assertEquals(lists.get(0).getAsJsonObject().get("id").getAsString(), settings.getString("currentList"));
        assertEquals(settings.getString("currentList"), new ChecklistHelper(app).getChecklists().get(0).id);

        // With the flag set, a later start goes straight to the main screen.
        PreLaunch next = Robolectric.buildActivity(PreLaunch.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    /** The image view shows, loaded in the background, the same picture as the named drawable. */
    private void assertImage(View page, int view, int drawable) throws Exception {
        ImageView image = (ImageView) page.findViewById(view);
        // The image is loaded in the background, so the test waits until the view has a drawable.
        waitFor(() -> image.getDrawable() != null);
        // Compares pixels with Bitmap.sameAs against a fresh decode of the resource; the cast
        // expects a BitmapDrawable.
        assertTrue(BitmapFactory.decodeResource(app.getResources(), drawable).sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
    }

    private View page(TutorialActivity tutorial, int position) {
        // Uses the tag the pager adapter gives each page fragment, made from the pager's id and
        // the position.
        return tutorial.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        // With width 1000 the finger goes down at 800, moves to 700, 600 and so on down to 200 in
        // 10 ms steps, and lifts at 70 ms; a 60% leftward drag moves the pager to the next page.
        float w = v.getWidth(), y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
        for (int i = 1; i <= 6; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.8f - i * 0.1f), y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, w * 0.2f, y, 0));
        // The swipe only starts the page scroll; settle finishes it.
        settle(v);
    }

    /** Runs the frames of the page animation (Robolectric draws none). */
    private void settle(View pager) {
        // 60 frames of 16 ms give close to a second of looper time, and computeScroll moves the
        // scroller on each frame since nothing is drawn.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** A start with a stored session, which loads the configuration on its way to the main screen. */
    private void startMain() {
        // Marks the first launch done, as the returning-user test does, so this start is not
        // treated as a first start.
        SettingsHelper.getInstance(app).saveString("firstLaunchV11", "done");
        Robolectric.buildActivity(PreLaunch.class).setup();
    }
}
