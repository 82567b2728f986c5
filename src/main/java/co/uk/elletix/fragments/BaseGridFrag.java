package co.uk.elletix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import co.uk.elletix.util.Util;
import co.uk.elletix.view.EnhancedListView;

import com.quavaza.whisk.R;

/**
 * Base of the grid and list screens. Its layout shows one of a grid, a swipe list (switchTo(4))
 * and a recycler view (switchTo(6)), with slots for an empty layout, a bottom layout and the
 * loading indicator. It starts in the loading state.
 */
public class BaseGridFrag extends Fragment {

	protected Context cxt;
	protected View v;
	protected LayoutInflater inflater;

	GridView grid;
	EnhancedListView list;
	RecyclerView recycler;
	View content;
	ViewGroup emptyLayout;
	ViewGroup bottomLayout;
	View loading;
	View offline;
	int lastTotal;

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int first, int visible, int total) {
			// Headers are not items: a list holding only its header asks for no page.
			int items = total - (view instanceof ListView ? ((ListView) view).getHeaderViewsCount() : 0);
			if (items < 1) {
				lastTotal = 0;
			} else if (first + visible >= total && total != lastTotal) {
				// Once per item count, so scrolling on at the end does not ask again.
				lastTotal = total;
				scrolledToLastItem();
			}
		}
	};

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		cxt = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		v = inflater.inflate(R.layout.fragment_base_grid, container, false);
		grid = (GridView) v.findViewById(R.id.baseGrid);
		list = (EnhancedListView) v.findViewById(R.id.baseList);
		recycler = (RecyclerView) v.findViewById(R.id.baseRecycler);
		emptyLayout = (ViewGroup) v.findViewById(R.id.baseEmpty);
		bottomLayout = (ViewGroup) v.findViewById(R.id.baseBottom);
		loading = v.findViewById(R.id.baseLoading);
		offline = v.findViewById(R.id.baseOffline);
		content = grid;
		grid.setNumColumns(gridColumnCount());
		if (scrollListenerEnabled()) {
			grid.setOnScrollListener(scrollListener);
		}
		setLoading();
		return v;
	}

	/**
	 * The root is returned from onCreateView on, since subclasses use it before that returns.
	 */
	@Override
	public View getView() {
		return v;
	}

	public GridView getGrid() {
		return grid;
	}

	public EnhancedListView getEnhancedListView() {
		return list;
	}

	public RecyclerView getRecyclerView() {
		return recycler;
	}

	/**
	 * 4 shows the swipe list, 6 the recycler view. Paging follows the swipe list.
	 */
	public void switchTo(int mode) {
		grid.setVisibility(View.GONE);
		grid.setOnScrollListener(null);
		content = mode == 4 ? (View) list.getParent() : recycler;
		content.setVisibility(View.VISIBLE);
		if (mode == 4 && scrollListenerEnabled()) {
			list.setOnScrollListener(scrollListener);
		}
	}

	/**
	 * Inflates the layout over the bottom of the content.
	 */
	public void setBottomLayout(int layoutId) {
		inflater.inflate(layoutId, bottomLayout, true);
	}

	public void setEmptyLayout(int layoutId) {
		emptyLayout.removeAllViews();
		inflater.inflate(layoutId, emptyLayout, true);
	}

	/**
	 * The shown view keeps its own height (a list keeps its header) and the empty layout fills the
	 * rest below it.
	 */
	public void showEmptyLayout() {
		setLoaded();
		content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		emptyLayout.setVisibility(View.VISIBLE);
	}

	public void hideEmptyLayout() {
		content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		emptyLayout.setVisibility(View.GONE);
	}

	/**
	 * Screens that need the network show the offline message instead while offline.
	 */
	public void setLoading() {
		boolean off = needsConnectivity() && !isOnline();
		loading.setVisibility(off ? View.GONE : View.VISIBLE);
		offline.setVisibility(off ? View.VISIBLE : View.GONE);
	}

	/**
	 * Callbacks may call this after the view is gone; the views are kept, so it stays harmless.
	 */
	public void setLoaded() {
		if (loading != null) {
			loading.setVisibility(View.GONE);
		}
	}

	public boolean isOnline() {
		return Util.isOnline(cxt);
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public int gridColumnCount() {
		return getResources().getInteger(R.integer.standard_grid_columns);
	}

	public boolean needsConnectivity() {
		return false;
	}

	/**
	 * Paging hook: the last item is visible.
	 */
	public void scrolledToLastItem() {
	}

	public Boolean scrollListenerEnabled() {
		return true;
	}
}
