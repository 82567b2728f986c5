package co.uk.elletix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import co.uk.elletix.adapters.NavAdapter;
import co.uk.elletix.fragments.BaseFrag;
import co.uk.elletix.fragments.SearchFragment;
import co.uk.elletix.helpers.NavHelper;
import co.uk.elletix.models.NavItem;

import com.quavaza.whisk.R;

import java.util.ArrayList;

/**
 * Drawer activity. The content frame shows one NavItem's fragment at a time; the left drawer lists
 * the main items and the right drawer is a panel the current screen may fill and unlock. Started
 * with a "nav_item" extra it shows that item instead of the shopping list.
 */
public class NavActivity extends ActionBarActivity {

	public ArrayList<NavItem> currentNavItems;
	public NavItem currentNavItem;
	public String navigationTitle;
	public boolean hasRightDrawer = false;
	public DrawerStateChangeListener drawerStateChanged;

	DrawerLayout drawerLayout;
	ActionBarDrawerToggle drawerToggle;
	NavAdapter navAdapter;

	public interface DrawerStateChangeListener {
		void onDrawerOpened();
		void onDrawerClosed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nav);

		currentNavItems = new NavHelper(this).getMainNavItems();

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.nav_drawer_open, R.string.nav_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (drawerStateChanged != null) {
					drawerStateChanged.onDrawerOpened();
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				getSupportActionBar().setTitle(navigationTitle);
				if (drawerStateChanged != null) {
					drawerStateChanged.onDrawerClosed();
				}
				Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
				if (f instanceof BaseFrag) {
					((BaseFrag) f).drawerClosed();
				}
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		navAdapter = new NavAdapter(this, currentNavItems);
		ListView navList = (ListView) findViewById(R.id.left_drawer);
		navList.setAdapter(navAdapter);
		navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				navigate(currentNavItems.get(pos));
			}
		});

		NavItem item = (NavItem) getIntent().getSerializableExtra("nav_item");
		if (savedInstanceState == null) {
			navigate(item != null ? item : currentNavItems.get(0));
		} else {
			// The fragments come back with the fragment manager, so only the state is restored.
			// The shopping-list item holds a fragment, so an index is saved rather than the item.
			int index = savedInstanceState.getInt("nav_index");
			showNavItem(index < 0 ? item : currentNavItems.get(index), savedInstanceState.getString("nav_title"));
			prepareRightDrawer();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("nav_index", currentNavItems.indexOf(currentNavItem));
		outState.putString("nav_title", navigationTitle);
	}

	/**
	 * Shows the item's fragment in the content frame, tagged with its nav title. A search item is
	 * opened in a new NavActivity, because SearchFragment finishes its host when search closes.
	 */
	public void navigate(NavItem item) {
		if (item.getIsSearch() && currentNavItem != null) {
			Intent i = new Intent(this, NavActivity.class);
			i.putExtra("nav_item", item);
			startActivityForResult(i, 1);
			return;
		}

		// Tapping the row of the screen already shown only closes the drawer.
		if (item == currentNavItem) {
			drawerLayout.closeDrawer(GravityCompat.START);
			return;
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, item.getFragment(), item.getNavTitle())
				.commit();

		// The new screen sets these again in its onCreateView if it has a right drawer.
		hasRightDrawer = false;
		drawerStateChanged = null;
		prepareRightDrawer();

		showNavItem(item, item.getNavTitle());
		drawerLayout.closeDrawer(GravityCompat.START);
		supportInvalidateOptionsMenu();
	}

	void showNavItem(NavItem item, String title) {
		currentNavItem = item;
		navigationTitle = title;
		if (!Boolean.FALSE.equals(item.showTitle())) {
			getSupportActionBar().setTitle(title);
		}
		if (item.isRootItem()) {
			navAdapter.deselectAll();
			item.selected = true;
			navAdapter.notifyDataSetChanged();
		}
		// Screens with back show Up (which finishes) instead of the drawer.
		drawerToggle.setDrawerIndicatorEnabled(!item.getEnableBack());
		drawerLayout.setDrawerLockMode(item.getEnableBack() ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
	}

	public NavItem getSearchNavItem(String query) {
		return new SearchNavItem(query, getString(R.string.nav_search));
	}

	public void prepareRightDrawer() {
		drawerLayout.setDrawerLockMode(hasRightDrawer ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
	}

	public void openRightDrawer() {
		drawerLayout.openDrawer(GravityCompat.END);
	}

	public void closeRightDrawer() {
		drawerLayout.closeDrawer(GravityCompat.END);
	}

	public void lockRightDrawer() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// SearchFragment expects the search item to be there already.
		if (currentNavItem.getIsSearch()) {
			getMenuInflater().inflate(R.menu.menu_search, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Travels as the "nav_item" of the search host, so it keeps the query instead of a fragment.
	 */
	public static class SearchNavItem extends NavItem {

		private static final long serialVersionUID = 2604468510382754153L;
		String query;

		public SearchNavItem(String query, String title) {
			this.query = query;
			setNavTitle(title);
			setIsSearch(true);
			setEnableBack(true);
			setShowTitle(true);
			setRootItem(false);
		}

		@Override
		public Fragment getFragment() {
			return SearchFragment.newInstance(query);
		}
	}
}
