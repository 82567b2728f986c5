package co.uk.elletix;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import co.uk.elletix.activity.AuthIOLogin;
import co.uk.elletix.activity.CollectionDetailActivity;
import co.uk.elletix.activity.EmailSignInActivity;
import co.uk.elletix.activity.FeatureActivity;
import co.uk.elletix.activity.RecipeViewActivity;
import co.uk.elletix.activity.TutorialActivity;
import co.uk.elletix.fragments.CollectionsListFragment;
import co.uk.elletix.models.Feature;
import co.uk.elletix.models.RecipeCollection;
import co.uk.elletix.models.RecipeNavItem;
import co.uk.elletix.models.RecipeSmall;
import co.uk.elletix.whisk.MainActivity;
import co.uk.elletix.whisk.PreLaunch;

import java.io.Serializable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Every screen opens with its layouts and resources, with no server behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void everyScreenOpens() {
        for (Class<? extends Activity> c : new Class[]{PreLaunch.class, TutorialActivity.class, AuthIOLogin.class,
                EmailSignInActivity.class}) {
            assertNotNull(Robolectric.buildActivity(c).setup().get().getWindow().getDecorView());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            main.navigate(main.currentNavItems.get(i));
        }
        RecipeCollection collection = new RecipeCollection();
        collection.id = "c1";
        Feature feature = new Feature();
        feature.id = "f1";
        RecipeSmall recipe = new RecipeSmall();
        recipe.url = "http://recipes.example/r1";
        open(CollectionDetailActivity.class, new CollectionsListFragment.CollectionNavItem(collection, true));
        open(FeatureActivity.class, feature);
        open(RecipeViewActivity.class, new RecipeNavItem(recipe));
    }

    private void open(Class<? extends Activity> c, Serializable item) {
        Intent i = new Intent().putExtra("nav_item", item);
        assertNotNull(Robolectric.buildActivity(c, i).setup().get().getWindow().getDecorView());
    }
}
