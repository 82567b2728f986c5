/*
 * A plain ScrollView with three pass-through constructors. It declares OnScrollChangedListener but
 * holds no listener itself.
 */
package co.uk.elletix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NotifyingScrollView extends ScrollView {

	public interface OnScrollChangedListener {
		/**
		 * The view itself, its new left and top offsets, then the old ones, in the order of
		 * View.onScrollChanged.
		 */
		void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
	}

	public NotifyingScrollView(Context context) {
		super(context);
	}

	public NotifyingScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NotifyingScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
