package co.uk.elletix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * The owner fills the adapter with the rows to show, so the drop-down shows them all instead of
 * filtering them against the text.
 */
public class AutoCompleteView extends AutoCompleteTextView {

	public AutoCompleteView(Context context) {
		super(context);
	}

	public AutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoCompleteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		if (getAdapter().getCount() > 0 && hasFocus() && getWindowToken() != null) {
			showDropDown();
		} else {
			dismissDropDown();
		}
	}
}
