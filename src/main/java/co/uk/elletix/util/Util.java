/*
 * Static helpers: pulling an APIError out of a failed Retrofit response, showing a sign-in error
 * toast for an error code, checking email syntax and checking for a network connection. The
 * methods keep no state and do not depend on one another.
 */
package co.uk.elletix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import co.uk.elletix.helpers.GsonHelper;
import co.uk.elletix.models.APIError;

import com.google.gson.Gson;
import com.quavaza.whisk.R;

import retrofit.RetrofitError;
import retrofit.mime.TypedByteArray;

public class Util {

    public static APIError apiErrorFromRetroFit(RetrofitError error){

        try {
            // A null response, a body that is not a TypedByteArray or malformed JSON throws into
            // the catch below, so callers get null instead of an exception.
            String json = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());

            Gson gson = GsonHelper.getWithExpose();

            if(json != null){
                return gson.fromJson(json, APIError.class);

            }

        }catch (Exception e){
            // no readable error body
        }

        return null;

    }

    public static void emailSignInErrorToast(APIError error, Context cxt){
        String message;

        if(error != null){
            // Only codes 1001, 1002, 1004 and 1005 have their own text; any other code, such as
            // 1003, and a null error show the unknown-error message.
            switch (error.code){
                case 1001:

                    message = cxt.getString(R.string.email_error_already_picked);

                    break;

                case 1002:

                    message = cxt.getString(R.string.email_error_email_does_not_exist);

                    break;

                case 1004:

                    message = cxt.getString(R.string.email_error_invalid_credentials);

                    break;

                case 1005:

                    message = cxt.getString(R.string.email_error_already_authenticated);

                    break;

                default:

                    message = cxt.getString(R.string.email_error_unknown);

                    break;

            }

        }else{

            message = cxt.getString(R.string.email_error_unknown);

        }

        Toast.makeText(cxt, message, Toast.LENGTH_LONG).show();


    }

    public final static boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            // matches() requires the whole input to fit the pattern, so trailing text after a
            // valid address fails.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static boolean isOnline(Context cxt) {
        ConnectivityManager cm =
                (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as online; no active network gives false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

}
