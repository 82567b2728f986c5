/*
 * Shows who is signed in, as stored by SettingsHelper, or offers AuthIOLogin when no user is
 * stored. onCreateView keeps the activity context and the inflated root, and refresh reads both on
 * every onResume. This is how a sign-in made in AuthIOLogin appears once the fragment resumes.
 */
package co.uk.elletix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.uk.elletix.activity.AuthIOLogin;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.User;

import com.quavaza.whisk.R;

/**
 * Shows the signed-in user, or a sign-in button when there is none.
 */
public class SettingsFragment extends Fragment {

	Context cxt;
	View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cxt = getActivity();
		v = inflater.inflate(R.layout.fragment_settings, container, false);
		return v;
	}

	/**
	 * Also runs on return from AuthIOLogin, so a new sign-in shows at once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * Reads the stored user again on each call and finds the views under v, so it must run after
	 * onCreateView. The click listener is set in both branches; when a user exists, the button is
	 * only hidden.
	 */
	void refresh() {
		User user = SettingsHelper.getInstance(cxt).getUser();
		TextView tvDisplayName = (TextView) v.findViewById(R.id.tvDisplayName);
		TextView tvUsername = (TextView) v.findViewById(R.id.tvUsername);
		Button btnSignIn = (Button) v.findViewById(R.id.btnSignIn);

		if (user != null) {
			tvDisplayName.setText(user.displayName);
			tvUsername.setText(user.username);
			btnSignIn.setVisibility(View.GONE);
		} else {
			tvDisplayName.setText(R.string.settings_not_signed_in);
			tvUsername.setText("");
		}

		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(cxt, AuthIOLogin.class), 1);
			}
		});
	}
}
