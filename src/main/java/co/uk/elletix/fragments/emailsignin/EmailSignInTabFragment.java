/*
 * Collects e-mail, password and name, checks the address format locally, and sends either a
 * sign-in or a register request through WhiskService. Both requests share one callback built by
 * userCallback. On success it stores the session and the user, then hands over to
 * EmailSignInActivity, saying whether the account is new. On failure it ends the activity's
 * loading state and shows an error toast. The forgot button asks the activity to swap in the reset
 * screen.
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
import co.uk.elletix.helpers.SessionHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.EmailSignIn.Profile;
import co.uk.elletix.models.EmailSignIn.RegisterPOST;
import co.uk.elletix.models.EmailSignIn.SignInPOST;
import co.uk.elletix.models.User;
import co.uk.elletix.util.Util;

import com.quavaza.whisk.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Sign in or register with e-mail and password. The name is sent only when registering.
 */
public class EmailSignInTabFragment extends Fragment {
    Context cxt;
    EmailSignInActivity activity;
    EditText email;
    EditText password;
    EditText name;

    public EmailSignInTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_sign_in_tab, container, false);
        // The cast needs EmailSignInActivity as host; any other host throws ClassCastException
        // here.
        activity = (EmailSignInActivity) getActivity();
        cxt = activity;
        email = (EditText) view.findViewById(R.id.email_address);
        password = (EditText) view.findViewById(R.id.email_password);
        name = (EditText) view.findViewById(R.id.email_name);

        view.findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        view.findViewById(R.id.email_register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        view.findViewById(R.id.email_forgot_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.switchToForgotPasswordFragment();
            }
        });
        return view;
    }

    void signIn() {
        // An invalid address stops here with a toast before setLoading, so no request or spinner
        // starts. The password is not checked locally.
        if (!Util.isValidEmail(email.getText())) {
            Toast.makeText(cxt, getString(R.string.email_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        SignInPOST post = new SignInPOST();
        post.email = email.getText().toString();
        post.password = password.getText().toString();

        // Loading starts only once validation has passed; it ends only inside the callback.
        activity.setLoading();
        WhiskAPI whiskService = WhiskService.getInstance(cxt);
        whiskService.signIn(post, userCallback(false));
    }

    void register() {
        if (!Util.isValidEmail(email.getText())) {
            Toast.makeText(cxt, getString(R.string.email_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        RegisterPOST post = new RegisterPOST();
        post.email = email.getText().toString();
        post.password = password.getText().toString();
        post.profile = new Profile();
        post.profile.name = name.getText().toString();

        activity.setLoading();
        WhiskAPI whiskService = WhiskService.getInstance(cxt);
        whiskService.register(post, userCallback(true));
    }

    /**
     * On success the user is stored as AuthIOLogin does, and the activity takes over (it stops
     * the loading itself).
     */
    Callback<User> userCallback(final Boolean newUser) {
        // newUser passes unchanged to navigateToComplete: signIn gives false and register gives
        // true.
        return new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // The session and the user are saved before navigateToComplete, so both are in
                // place when the completion screen shows.
                SessionHelper.updateSessionInfo(cxt, user.sessionId, user.userId);
                SettingsHelper.getInstance(cxt).saveUser(user);
                activity.navigateToComplete(newUser);
            }

            @Override
            public void failure(RetrofitError error) {
                activity.stopLoading();
                // Util first turns the Retrofit error into an API error; the toast text is then
                // chosen from that.
                Util.emailSignInErrorToast(Util.apiErrorFromRetroFit(error), cxt);
            }
        };
    }
}
