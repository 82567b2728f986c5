/*
 * Reports exceptions in two ways. Log can show a long toast and then sends the exception itself to
 * Crashlytics. The lowercase log overloads send only the exception's message as a Crashlytics log
 * line under the given priority and tag, and print the stack trace. The class also holds a set of
 * string key constants.
 */
package co.uk.elletix.helpers;

import android.content.Context;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

public class ExHelper {
    public static void Log(Context cxt, String message, Exception ex) {
        // message must not be null, or isEmpty throws; pass an empty string to skip the toast, and
        // the exception is still reported.
        if (!message.isEmpty())
            Toast.makeText(cxt, message, Toast.LENGTH_LONG).show();
        Crashlytics.logException(ex);
    }

    public static void log(int priority, String tag, Exception ex) {
        Crashlytics.log(priority, tag, ex.getMessage());
        ex.printStackTrace();
    }

    /**
     * Records the same log line and stack trace as the three-argument overload.
     */
    public static void log(int priority, String tag, Exception ex, Context cxt) {
        Crashlytics.log(priority, tag, ex.getMessage());
        ex.printStackTrace();
    }

    public static final String LAST_LANGUAGE = "last_language";
    public static final String LAST_PAGE = "last_page";
    public static final String LAST_CHECKLIST = "last_checklist";
    public static final String LAST_SORT_MODE = "last_sort_mode";
    public static final String CATEGORY_MODE_ENABLED = "category_mode_enabled";
    public static final String CATEGORY_TOTAL = "total_categories";
}
