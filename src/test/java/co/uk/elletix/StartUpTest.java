package co.uk.elletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.uk.elletix.activity.TutorialActivity;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.whisk.PreLaunch;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartUpTest extends AppTestBase {

    @Test
    public void firstStartMakesASessionAndOpensTheTutorial() throws Exception {
        final PreLaunch activity = Robolectric.buildActivity(PreLaunch.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SettingsHelper.getInstance(app).getString("session").isEmpty());
    }
}
