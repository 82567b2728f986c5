/*
 * Serializable description of a navigation destination: its title, description, icons, selection
 * and back behaviour, plus a fragment to show. Subclasses override getFragment to create their own
 * fragment. Several Boolean getters map a null field to false, while showTitle returns the field
 * as it is.
 */
package co.uk.elletix.models;

import android.support.v4.app.Fragment;

import java.io.Serializable;

public class NavItem implements Serializable {

	private static final long serialVersionUID = -5097210311341581562L;
	
	public int id;
	private String navTitle;
	private String navDescription;
	private Boolean enableBack;
	private NavItem previousNavItem;
	private Boolean rootItem;
	private Boolean coreItem;
	public int imageResource;
	private Boolean overlay = false;
	private Boolean isSearch = false;
	public int imageActiveResource;

	/**
	 * Read by the drawer row to choose between imageActiveResource and imageResource.
	 */
	public Boolean selected = false;

	private Fragment fragment;
	private Boolean showTitle;

	public Fragment getFragment() {

		return this.fragment;
	}

	public void setFragment(Fragment fragment) {

		this.fragment = fragment;
	}

	public Boolean showTitle() {

		// Unlike the other Boolean getters, this can return null when never set.
		return showTitle;
	}

	public void setShowTitle(Boolean showTitle) {

		this.showTitle = showTitle;
	}

	public String getNavTitle() {

		return navTitle;
	}

	public void setNavTitle(String navTitle) {

		this.navTitle = navTitle;
	}

	public String getNavDescription() {

		return navDescription;
	}

	public void setNavDescription(String navDescription) {

		this.navDescription = navDescription;
	}

	public Boolean getEnableBack() {

		return enableBack == null ? false : enableBack;
	}

	public void setEnableBack(Boolean enableBack) {

		this.enableBack = enableBack;
	}

	public NavItem getPreviousNavItem() {

		return previousNavItem;
	}

	public void setPreviousNavItem(NavItem previousNavItem) {

		this.previousNavItem = previousNavItem;
	}

	public Boolean isRootItem() {

		return rootItem == null ? false : rootItem;
	}

	public void setRootItem(Boolean rootItem) {

		this.rootItem = rootItem;
	}

	public Boolean isCoreItem() {

		return coreItem == null ? false : coreItem;
	}

	public void setCoreItem(Boolean coreItem) {

		// coreItem must be non-null, as it is unboxed; true also sets rootItem, while false leaves
		// rootItem unchanged.
		if (coreItem) {
			this.setRootItem(true);
		}

		this.coreItem = coreItem;
	}

	/**
	 * overlay and isSearch start false, so these getters do not return null unless null is set.
	 */
	public Boolean getOverlay() {
		return overlay;
	}

	public void setOverlay(Boolean overlay) {
		this.overlay = overlay;
	}

	public Boolean getIsSearch() {

		return isSearch;
	}

	public void setIsSearch(Boolean isSearch) {

		this.isSearch = isSearch;
	}

}
