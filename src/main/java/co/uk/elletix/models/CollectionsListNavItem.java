/*
 * Navigation entry for the collections list that shows its title and builds a new
 * CollectionsListFragment on each getFragment call.
 */
package co.uk.elletix.models;

import android.support.v4.app.Fragment;

import co.uk.elletix.fragments.CollectionsListFragment;

import java.io.Serializable;

public class CollectionsListNavItem extends NavItem implements Serializable {

	private static final long serialVersionUID = -1119017610397658525L;

	public CollectionsListNavItem(String title) {

		setNavTitle(title);
		setShowTitle(true);
		// Also marks the item as a root item.
		setCoreItem(true);
	}

	@Override
	public Fragment getFragment() {

		return new CollectionsListFragment();
	}

}
