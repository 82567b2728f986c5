/*
 * Navigation entry whose getFragment builds a new ExploreFragment on every call instead of
 * returning the stored fragment.
 */
package co.uk.elletix.models;

import android.support.v4.app.Fragment;

import co.uk.elletix.fragments.ExploreFragment;

public class ExplorerNavItem extends NavItem {

	private static final long serialVersionUID = -5322703548694575112L;

	@Override
	public Fragment getFragment() {

		return new ExploreFragment();
	}
}
