/*
 * Passes each scroll change and each touch start and end to one optional Callbacks, set with
 * setCallbacks. With none set, it behaves as a plain ScrollView.
 */
package co.uk.elletix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Reports scrolling and the start and end of touches to its Callbacks.
 */
public class ObservableScrollView extends ScrollView {

	public interface Callbacks {
		void onScrollChanged(int scrollY);

		void onDownMotionEvent();

		void onUpOrCancelMotionEvent();
	}

	private Callbacks callbacks;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (callbacks != null) {
			// Only the new top offset t is passed on; the horizontal offsets and the old values
			// are dropped.
			callbacks.onScrollChanged(t);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Callbacks run before super handles the event, so onDownMotionEvent fires before any
		// scroll that the touch causes.
		if (callbacks != null) {
			switch (ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					callbacks.onDownMotionEvent();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					callbacks.onUpOrCancelMotionEvent();
					break;
			}
		}
		// Every event still reaches ScrollView, so the callbacks watch touches without consuming
		// them.
		return super.onTouchEvent(ev);
	}

	@Override
	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}
}
