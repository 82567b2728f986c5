package co.uk.elletix.activity;

/**
 * Shows the Feature passed as "nav_item" (FeatureFragment); NavActivity's onCreate navigates to it.
 */
public class FeatureActivity extends NavActivity {
}
