/*
 * Makes a view follow a placeholder inside a scroll view, slide off the top as the user scrolls
 * down past it, and come back as soon as the user scrolls up. setup must be called with a root
 * that holds R.id.scroll_view and the placeholder; sizes are re-measured on each global layout.
 * onScrollChanged runs a three-state machine (on screen, off screen, returning) to set the view's
 * position. ScrollSettleHandler waits until scrolling has paused for 100 ms with the finger
 * lifted, then animates a partly shown returning view fully in or fully out.
 */
package co.uk.elletix.fragments;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import co.uk.elletix.view.ObservableScrollView;

import com.quavaza.whisk.R;

public class QuickReturnFragment extends BaseFrag implements
ObservableScrollView.Callbacks {
	
    private static final int STATE_ONSCREEN = 0;
	private static final int STATE_OFFSCREEN = 1;
	private static final int STATE_RETURNING = 2;
	private ObservableScrollView mObservableScrollView;
	private ScrollSettleHandler mScrollSettleHandler = new ScrollSettleHandler();
    /**
     * Lowest placeholder position reached while off screen; in the returning state the view's
     * offset is measured from it.
     */
    private int mMinRawY = 0;
    private int mState = STATE_ONSCREEN;
    private int mQuickReturnHeight;
    /**
     * Largest valid scroll offset; onScrollChanged clamps to it so overscroll cannot push the view
     * past the end.
     */
    private int mMaxScrollY;
    private TextView mQuickReturnView;
    private View mPlaceholderView;
    private ViewGroup rootView;

    public void setup(ViewGroup root, View placeholder) {
    	rootView = root;
    	mPlaceholderView = placeholder;
    	
    	 // Set up the ObservableScrollView
        mObservableScrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll_view);
        mObservableScrollView.setCallbacks(this);
        mQuickReturnView.setText("TEST QUICK RETURN");
        ViewTreeObserver vto = mObservableScrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            	onScrollChanged(mObservableScrollView.getScrollY());
                // Content height minus viewport height, which is the furthest the scroll view can
                // scroll.
                mMaxScrollY = mObservableScrollView.computeVerticalScrollRange()
                        - mObservableScrollView.getHeight();
                mQuickReturnHeight = mQuickReturnView.getHeight();
            }
        });
    }
	
	@Override
	public void onScrollChanged(int scrollY) {
		scrollY = Math.min(mMaxScrollY, scrollY);

        mScrollSettleHandler.onScroll(scrollY);

        // The placeholder's top relative to the visible viewport; it goes negative once the
        // placeholder has scrolled above the top.
        int rawY = mPlaceholderView.getTop() - scrollY;
        int translationY = 0;

        switch (mState) {
            case STATE_OFFSCREEN:
                // While the user keeps scrolling down, rawY falls and is tracked as the new
                // minimum; any upward movement switches to returning.
                if (rawY <= mMinRawY) {
                    mMinRawY = rawY;
                } else {
                    mState = STATE_RETURNING;
                }
                translationY = rawY;
                break;

            case STATE_ONSCREEN:
                // For example, with a height of 50, a rawY of -60 is below -50, so the view is
                // fully hidden and -60 becomes the minimum.
                if (rawY < -mQuickReturnHeight) {
                    mState = STATE_OFFSCREEN;
                    mMinRawY = rawY;
                }
                translationY = rawY;
                break;

            case STATE_RETURNING:
                // For example, with height 50, minimum -300 and rawY -280, this gives -30, so 20
                // px of the view show. At rawY -240 it would be +10, so it is clamped to 0 and the
                // minimum moves to -290, keeping the view pinned at the top.
                translationY = (rawY - mMinRawY - mQuickReturnHeight);
                if (translationY > 0) {
                    translationY = 0;
                    mMinRawY = rawY - mQuickReturnHeight;
                }

                // Once the placeholder is back in the viewport, the view follows it again.
                if (rawY > 0) {
                    mState = STATE_ONSCREEN;
                    translationY = rawY;
                }

                // Scrolling down far enough to hide the whole view while returning puts it back
                // off screen.
                if (translationY < -mQuickReturnHeight) {
                    mState = STATE_OFFSCREEN;
                    mMinRawY = rawY;
                }
                break;
        }

        // Cancel any running animation and position the quick return view directly.
        mQuickReturnView.animate().cancel();
        // translationY is relative to the viewport; adding scrollY turns it into a position in the
        // scrolled content.
        mQuickReturnView.setTranslationY(translationY + scrollY);
    }

	@Override
	public void onDownMotionEvent() {
		 // While a finger is down, the settle step is turned off so a pause in dragging does not
		 // start an animation.
		 mScrollSettleHandler.setSettleEnabled(false);
	}

	@Override
	public void onUpOrCancelMotionEvent() {
		 mScrollSettleHandler.setSettleEnabled(true);
         // Passing in the current offset restarts the settle timer, so settling can happen even if
         // the scroll does not move again.
         mScrollSettleHandler.onScroll(mObservableScrollView.getScrollY());
	}
	
	/**
     * Disables "settling" (translationY-setting) while scrolling is in progress, and
     * re-enables it once the scroll has "settled."
     */
    private class ScrollSettleHandler extends Handler {
        private static final int SETTLE_DELAY_MILLIS = 100;

        private int mSettledScrollY = Integer.MIN_VALUE;
        private boolean mSettleEnabled;

        public void onScroll(int scrollY) {
            // The 100 ms timer restarts only when the offset changes, so the settle message fires
            // after 100 ms with no new scroll position.
            if (mSettledScrollY != scrollY) {
                // Clear any pending messages and post delayed
                removeMessages(0);
                sendEmptyMessageDelayed(0, SETTLE_DELAY_MILLIS);
                mSettledScrollY = scrollY;
            }
        }

        public void setSettleEnabled(boolean settleEnabled) {
            mSettleEnabled = settleEnabled;
        }

        @Override
        public void handleMessage(Message msg) {
            // Handle the scroll settling.
            if (STATE_RETURNING == mState && mSettleEnabled) {
                int mDestTranslationY;
                // Subtracting the content-relative translation from scrollY gives how many pixels
                // of the view are hidden. For example, with height 50, 30 hidden pixels is more
                // than 25, so the view slides out; 20 hidden would slide it fully in.
                if (mSettledScrollY - mQuickReturnView.getTranslationY() > mQuickReturnHeight / 2) {
                    mState = STATE_OFFSCREEN;
                    // Max keeps the hidden view from moving above the placeholder.
                    mDestTranslationY = Math.max(
                            mSettledScrollY - mQuickReturnHeight,
                            mPlaceholderView.getTop());
                } else {
                    mDestTranslationY = mSettledScrollY;
                }

                // Resets the minimum so the next scroll continues from the position the view is
                // animating to.
                mMinRawY = mPlaceholderView.getTop() - mQuickReturnHeight - mDestTranslationY;
                mQuickReturnView.animate().translationY(mDestTranslationY);
            }
            // Clearing the stored offset makes the next onScroll always restart the timer.
            mSettledScrollY = Integer.MIN_VALUE; // reset
        }
    }
	
}
