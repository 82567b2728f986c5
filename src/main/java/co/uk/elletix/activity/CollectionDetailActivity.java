package co.uk.elletix.activity;

/**
 * Shows the CollectionsListFragment.CollectionNavItem passed as "nav_item" (CollectionDetailFragment); NavActivity's onCreate navigates to it.
 */
public class CollectionDetailActivity extends NavActivity {
}
