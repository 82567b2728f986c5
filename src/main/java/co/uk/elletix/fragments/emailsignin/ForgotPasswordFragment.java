/*
 * Checks one e-mail address, posts it as a reset request, and on success returns the host
 * EmailSignInActivity to its tab screen with a long toast. Loading is set just before the call,
 * and both callback branches stop it.
 */
package co.uk.elletix.fragments.emailsignin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import co.uk.elletix.activity.EmailSignInActivity;
import co.uk.elletix.data.WhiskAPI;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.models.EmailSignIn.ResetPOST;
import co.uk.elletix.util.Util;

import com.quavaza.whisk.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the server to send a password reset e-mail, then returns to the sign-in screen.
 */
public class ForgotPasswordFragment extends Fragment {
    Context cxt;
    EmailSignInActivity activity;
    EditText email;

    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        // The host must be EmailSignInActivity, since the callback calls its loading and
        // screen-switch methods.
        activity = (EmailSignInActivity) getActivity();
        cxt = activity;
        email = (EditText) view.findViewById(R.id.email_address);

        view.findViewById(R.id.email_reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
        return view;
    }

    void resetPassword() {
        // An invalid address returns with a short toast before setLoading, so no request is sent
        // and nothing needs stopping.
        if (!Util.isValidEmail(email.getText())) {
            Toast.makeText(cxt, getString(R.string.email_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        ResetPOST post = new ResetPOST();
        post.email = email.getText().toString();

        // The reply is taken as a raw Response, so no model is parsed; only reaching success
        // matters.
        Callback<Response> cb = new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                activity.stopLoading();
                Toast.makeText(cxt, cxt.getString(R.string.email_reset_sent), Toast.LENGTH_LONG).show();
                activity.switchToTabFragment();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the user stays on this screen and can correct the address and retry.
                activity.stopLoading();
                Util.emailSignInErrorToast(Util.apiErrorFromRetroFit(error), cxt);
            }
        };

        activity.setLoading();
        WhiskAPI whiskService = WhiskService.getInstance(cxt);
        whiskService.resetPassword(post, cb);
    }
}
