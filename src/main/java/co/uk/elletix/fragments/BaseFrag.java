package co.uk.elletix.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;

import co.uk.elletix.util.Util;

/**
 * Base of the recipe screens. Keeps the host activity in cxt and the receiver set through
 * setReceiver, which is unregistered when the fragment is destroyed.
 */
public class BaseFrag extends Fragment {

	protected Context cxt;
	BroadcastReceiver receiver;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		cxt = context;
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			cxt.unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	public boolean isOnline() {
		return Util.isOnline(cxt);
	}

	/**
	 * The services broadcast with CATEGORY_DEFAULT, so the filter lists it too.
	 */
	public void setReceiver(BroadcastReceiver receiver, String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		cxt.registerReceiver(receiver, filter);
		this.receiver = receiver;
	}

	/**
	 * Called by NavActivity when a drawer closes.
	 */
	public void drawerClosed() {
	}
}
