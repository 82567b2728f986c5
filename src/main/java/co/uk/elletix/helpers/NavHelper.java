/*
 * Builds the main navigation entries. Each entry gets a localized title from string resources, a
 * normal and an active icon drawable, and a numeric id. getMainNavItems returns the entries in
 * this order: shopping list, collections, explore, settings. Every call creates new items and new
 * fragment instances, so lists from separate calls share no objects.
 */
package co.uk.elletix.helpers;

import android.app.Activity;
import android.content.Context;

import co.uk.elletix.fragments.ChecklistFragment;
import co.uk.elletix.fragments.SettingsFragment;
import co.uk.elletix.models.CollectionsListNavItem;
import co.uk.elletix.models.ExplorerNavItem;
import co.uk.elletix.models.NavItem;

import com.quavaza.whisk.R;

import java.util.ArrayList;

public class NavHelper {

	Context context;
	
	Activity activity;
	
	/**
	 * The same object serves as both context and activity.
	 */
	public NavHelper(Activity cxt){
		context = cxt;
		activity = cxt;
	}
	
	public ArrayList<NavItem> getMainNavItems(){
		
		

        //Default Shopping List Item
        NavItem defaultItem = new NavItem();
        defaultItem.setNavTitle(context.getResources().getString(R.string.nav_shoppingList));
        // A fresh ChecklistFragment is created per call, so a fragment is never shared between two
        // returned lists.
        defaultItem.setFragment(new ChecklistFragment());
        // The first three entries are marked as core items with their titles shown.
        defaultItem.setShowTitle(true);
        defaultItem.setCoreItem(true);
        defaultItem.imageResource = R.drawable.navbar_icon_shoppinglist;
        defaultItem.imageActiveResource = R.drawable.navbar_icon_shoppinglist_active;
        defaultItem.id = 1;


        //Collections item
        NavItem collectionsItem = new CollectionsListNavItem(activity.getResources().getString(R.string.nav_collections));
        collectionsItem.imageActiveResource = R.drawable.navbar_icon_collections_active;
        collectionsItem.imageResource = R.drawable.navbar_icon_collections;
        collectionsItem.id = 2;

        // Like collections, the explore entry gets no fragment in this method.
        NavItem exploreItem = new ExplorerNavItem();

        exploreItem.setNavTitle(context.getResources().getString(R.string.nav_explore));
        exploreItem.setShowTitle(true);
        exploreItem.setCoreItem(true);
        exploreItem.imageActiveResource = R.drawable.navbar_icon_recipes_active;
        exploreItem.imageResource = R.drawable.navbar_icon_recipes;
        exploreItem.id = 3;

        NavItem moreItem = new NavItem();

        NavItem settingsItem = new NavItem();
        // Settings is explicitly marked neither core nor root, which sets it apart from the first
        // three entries.
        settingsItem.setCoreItem(false);
        settingsItem.setRootItem(false);
        settingsItem.imageResource = R.drawable.navbar_icon_settings;
        settingsItem.imageActiveResource = R.drawable.navbar_icon_settings_active;
        settingsItem.setNavTitle(context.getResources().getString(R.string.nav_settings));
        settingsItem.setFragment(new SettingsFragment());
        settingsItem.id = 4;

        NavItem feedbackItem = new NavItem();
        feedbackItem.setCoreItem(false);
        feedbackItem.setRootItem(false);
        feedbackItem.imageResource = R.drawable.sidebar_settings_icon;
        feedbackItem.imageActiveResource = R.drawable.sidebar_shopping_list_icon_active;
        feedbackItem.setNavTitle(context.getString(R.string.pref_feedback));
        feedbackItem.id = 5;

        ArrayList<NavItem> navItems = new ArrayList<NavItem>();



        // The add order fixes the order of the returned list; ids 1 to 4 happen to follow it.
        navItems.add(defaultItem);
        navItems.add(collectionsItem);
        navItems.add(exploreItem);
        navItems.add(settingsItem);

        return navItems;
	}


}
