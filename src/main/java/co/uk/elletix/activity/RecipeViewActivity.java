package co.uk.elletix.activity;

/**
 * Shows the RecipeNavItem passed as "nav_item" (RecipeViewFragment); NavActivity's onCreate navigates to it.
 */
public class RecipeViewActivity extends NavActivity {
}
