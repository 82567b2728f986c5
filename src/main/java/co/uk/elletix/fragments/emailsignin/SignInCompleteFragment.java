/*
 * Welcomes the user after e-mail sign-in, with a message for new or returning users chosen from an
 * argument that newInstance sets. Continue opens MainActivity.
 */
package co.uk.elletix.fragments.emailsignin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.uk.elletix.whisk.MainActivity;

import com.quavaza.whisk.R;

/**
 * Shown after e-mail sign-in. Continue opens the main screen and closes the sign-in stack.
 */
public class SignInCompleteFragment extends Fragment {

    /**
     * Use this rather than the bare constructor: onCreateView reads getArguments, which would be
     * null otherwise. A null newUser throws when it is unboxed for putBoolean.
     */
    public static SignInCompleteFragment newInstance(Boolean newUser) {
        SignInCompleteFragment fragment = new SignInCompleteFragment();
        Bundle args = new Bundle();
        args.putBoolean("newuser", newUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in_complete, container, false);
        TextView welcome = (TextView) view.findViewById(R.id.email_welcome);
        welcome.setText(getArguments().getBoolean("newuser") ? R.string.email_welcome_new : R.string.email_welcome_back);

        view.findViewById(R.id.email_continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), MainActivity.class);
                // CLEAR_TOP drops any activities above an existing MainActivity, and finish then
                // closes this host as well.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                getActivity().finish();
            }
        });
        return view;
    }
}
