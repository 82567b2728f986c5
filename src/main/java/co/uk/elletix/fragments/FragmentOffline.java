package co.uk.elletix.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavaza.whisk.R;

/**
 * "You are offline" message, shown in the right drawer in place of the collections list.
 */
public class FragmentOffline extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_offline, container, false);
	}
}
