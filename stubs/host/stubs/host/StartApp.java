/*
 * Stands in for the Android host that launches the app (the launcher and the system that starts
 * activities), under Robolectric with real pixels. Not a test: its name escapes surefire's default
 * includes; run it with  mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the stubs/ server on a free port, points the app's address settings at it, starts the
 * launcher activity and then each activity started in turn, and for each screen writes
 * <build dir>/screens/<n>-<Activity>.png and prints the screen's name and visible texts. It taps nothing.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(0).start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("WhiskAuth", 0).edit()
                .putString("apiUrl", server.url() + "api/")
                .putString("oauthUrl", server.url())
                .commit();
        File dir = new File(System.getProperty("build.dir", "target"), "screens");
        dir.mkdirs();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int n = 1; intent != null && n <= 6; n++) {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(c, intent).setup().get();
            intent = settle(activity);
            File png = new File(dir, n + "-" + c.getSimpleName() + ".png");
            shoot(activity, png);
            StringBuilder texts = new StringBuilder();
            texts(activity.getWindow().getDecorView(), texts);
            System.out.println("Screen " + n + ": " + c.getName() + " (" + png + ")" + texts);
        }
        server.stop();
    }

    /** Runs the main looper, clock moving, until the screen starts another activity (or 5 s pass). */
    private static Intent settle(Activity activity) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** Draws the whole window (decor view) into a bitmap and writes it as a PNG. */
    private static void shoot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The texts of the TextViews shown on screen, in view-tree order, one per line. */
    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
