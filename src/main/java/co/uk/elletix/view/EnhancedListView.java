package co.uk.elletix.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavaza.whisk.R;

import java.util.ArrayList;

/**
 * A list whose rows can be swiped away sideways. Each dismissed row leaves an Undoable; an undo
 * bar over the bottom of the list (added to the list's parent, a FrameLayout) undoes the latest
 * one per press. When the bar hides, or the list leaves the window, the rest are discarded.
 * Positions given to the callbacks are adapter positions, headers not counted.
 */
public class EnhancedListView extends ListView {

	public interface OnDismissCallback {
		Undoable onDismiss(EnhancedListView listView, int position);
	}

	public interface OnShouldSwipeCallback {
		boolean onShouldSwipe(EnhancedListView listView, int position);
	}

	public static abstract class Undoable {
		public abstract void undo();

		public String getTitle() {
			return null;
		}

		public void discard() {
		}
	}

	/**
	 * Only the multi-level bar is made: each undo press undoes the latest dismissal.
	 */
	public enum UndoStyle {
		MULTILEVEL_POPUP
	}

	private OnDismissCallback dismissCallback;
	private OnShouldSwipeCallback shouldSwipeCallback;
	private boolean swipeEnabled;
	private int undoHideDelay = 5000;
	private int swipingLayout;

	private final ArrayList<Undoable> pending = new ArrayList<Undoable>();
	private final Handler handler = new Handler();
	private View undoBar;
	private TextView undoTitle;

	private final int slop;
	private final int minFling;
	private final int animationTime;
	private final VelocityTracker tracker = VelocityTracker.obtain();
	private float downX;
	private float downY;
	private View swipeRow;
	private View swipeView;
	private int swipePosition;
	private boolean swiping;

	private final Runnable hideUndo = new Runnable() {
		@Override
		public void run() {
			if (undoBar != null) {
				undoBar.setVisibility(View.GONE);
			}
			ArrayList<Undoable> done = new ArrayList<Undoable>(pending);
			pending.clear();
			for (Undoable undoable : done) {
				undoable.discard();
			}
		}
	};

	public EnhancedListView(Context context) {
		this(context, null);
	}

	public EnhancedListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public EnhancedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		slop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity() * 16;
		animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	public void setDismissCallback(OnDismissCallback dismissCallback) {
		this.dismissCallback = dismissCallback;
	}

	public void setShouldSwipeCallback(OnShouldSwipeCallback shouldSwipeCallback) {
		this.shouldSwipeCallback = shouldSwipeCallback;
	}

	public void enableSwipeToDismiss() {
		swipeEnabled = true;
	}

	public void setUndoStyle(UndoStyle undoStyle) {
	}

	public void setUndoHideDelay(int ms) {
		undoHideDelay = ms;
	}

	/**
	 * Only false is made: the hide delay starts when the bar shows.
	 */
	public void setRequireTouchBeforeDismiss(boolean requireTouchBeforeDismiss) {
	}

	/**
	 * Id of the row child that moves; rows without it move whole.
	 */
	public void setSwipingLayout(int viewId) {
		swipingLayout = viewId;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipe(ev) || super.onTouchEvent(ev);
	}

	/**
	 * Returns true while a row is being swiped, so the list neither scrolls nor clicks. A DOWN can
	 * come both through onInterceptTouchEvent and onTouchEvent; handling it twice is harmless.
	 */
	private boolean swipe(MotionEvent ev) {
		if (!swipeEnabled) {
			return false;
		}
		float dx = ev.getX() - downX;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				swiping = false;
				swipeView = null;
				int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
				if (pos >= getHeaderViewsCount() && pos < getCount() - getFooterViewsCount()) {
					swipeRow = getChildAt(pos - getFirstVisiblePosition());
					swipeView = swipeRow.findViewById(swipingLayout);
					if (swipeView == null) {
						swipeView = swipeRow;
					}
					swipePosition = pos - getHeaderViewsCount();
					downX = ev.getX();
					downY = ev.getY();
					tracker.clear();
					tracker.addMovement(ev);
				}
				return false;

			case MotionEvent.ACTION_MOVE:
				if (swipeView == null) {
					return false;
				}
				tracker.addMovement(ev);
				if (!swiping) {
					if (Math.abs(dx) <= slop || Math.abs(dx) < Math.abs(ev.getY() - downY)) {
						return false;
					}
					if (shouldSwipeCallback != null && !shouldSwipeCallback.onShouldSwipe(this, swipePosition)) {
						swipeView = null;
						return false;
					}
					swiping = true;
					getParent().requestDisallowInterceptTouchEvent(true);
					// The list forgets the press, so no click or scroll follows.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
				swipeView.setTranslationX(dx);
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!swiping) {
					swipeView = null;
					return false;
				}
				tracker.addMovement(ev);
				tracker.computeCurrentVelocity(1000);
				float vx = tracker.getXVelocity();
				boolean flung = Math.abs(vx) > minFling && Math.abs(vx) > Math.abs(tracker.getYVelocity()) && vx * dx > 0;
				int width = swipeRow.getWidth();
				boolean dismiss = ev.getActionMasked() == MotionEvent.ACTION_UP && (Math.abs(dx) > width / 2 || flung);
				slide(swipeView, swipePosition, dismiss ? Math.signum(dx) * width : 0);
				swiping = false;
				swipeView = null;
				return true;
		}
		return false;
	}

	/**
	 * Moves the view to x; a row moved out is then dismissed.
	 */
	private void slide(final View view, final int position, float x) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, x);
		animator.setDuration(animationTime);
		if (x != 0) {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					dismiss(view, position);
				}
			});
		}
		animator.start();
	}

	private void dismiss(View view, int position) {
		Undoable undoable = dismissCallback.onDismiss(this, position);
		// Rows are recycled, so the moved view goes back in place.
		view.setTranslationX(0);
		if (undoable != null) {
			pending.add(undoable);
			showUndo();
		}
	}

	private void showUndo() {
		if (undoBar == null) {
			ViewGroup parent = (ViewGroup) getParent();
			undoBar = LayoutInflater.from(getContext()).inflate(R.layout.undo_popup, parent, false);
			undoTitle = (TextView) undoBar.findViewById(R.id.tvUndoTitle);
			undoBar.findViewById(R.id.btnUndo).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pending.remove(pending.size() - 1).undo();
					if (pending.isEmpty()) {
						handler.removeCallbacks(hideUndo);
						undoBar.setVisibility(View.GONE);
					} else {
						showUndoTitle();
					}
				}
			});
			parent.addView(undoBar);
		}
		showUndoTitle();
		undoBar.setVisibility(View.VISIBLE);
		hideUndoLater();
	}

	private void showUndoTitle() {
		String title = pending.get(pending.size() - 1).getTitle();
		undoTitle.setText(title != null ? title : getResources().getString(R.string.list_item_removed));
	}

	private void hideUndoLater() {
		handler.removeCallbacks(hideUndo);
		handler.postDelayed(hideUndo, undoHideDelay);
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(hideUndo);
		hideUndo.run();
		super.onDetachedFromWindow();
	}
}
