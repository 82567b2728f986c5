/*
 * Provides one process-wide store of key-value settings, backed by the private SharedPreferences
 * file "WhiskAuth". getInstance creates the single instance on its first call and binds the
 * preferences through that first context; later calls ignore their argument. Each save method
 * opens an editor, writes one key and commits. Getters return an empty string, 0 or false for
 * missing keys. Arbitrary objects and the user are stored as Gson JSON strings.
 */
package co.uk.elletix.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import co.uk.elletix.models.User;

import com.google.gson.Gson;

public class SettingsHelper {

    /**
     * These string values are the stored preference keys; changing one leaves data saved under the
     * old key unreachable.
     */
    public static final String SESSION = "session";
    public static final String CONFIG_LAST_LANG = "configLastLang";
    public static final String CONFIG_LAST_LANG_PRODUCTS = "configLastLangForProducts";
    public static final String CONFIG_SORT_CATEGORY_ENABLED = "sortCatEnabled";
    public static final String CHECKLIST_SORT = "checklistSortMode";
    public static final String CONFIG_PRODUCT_LAST_SYNC = "configLastProductSync";
    public static final String LAST_BUILD_TYPE = "lastBuildType";
    public static final String CURRENT_LIST = "currentList";
    public static final String CLIENT_ID = "cliendId";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String GCM_ID = "gcmRegId";
    public static final String USER_ID = "userId";

    private static SettingsHelper instance = null;
    private static SharedPreferences prefs;
    private static Context cxt;

    private SettingsHelper()
    {

    }


    //Singleton getInstance
    public static SettingsHelper getInstance(Context context)
    {
        // Only the first call stores a context and opens prefs; a later call with another context
        // returns the same instance, still using the first context.
        if(instance == null)
        {
            instance = new SettingsHelper();
            cxt = context;
            prefs = cxt.getSharedPreferences("WhiskAuth", Context.MODE_PRIVATE);
        }

        return instance;
    }


    public void saveObject(String id, Object obj)
    {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(obj);
        prefsEditor.putString(id, json);
        // commit writes synchronously before returning, so the value is persisted when this method
        // ends.
        prefsEditor.commit();
    }

    public void saveString(String id, String value)
    {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(id, value);
        prefsEditor.commit();
    }

    public String getString(String id)
    {
        // A missing key returns an empty string, which callers can test with isEmpty.
        return prefs.getString(id, "");
    }

    public void saveInt(String id, int value)
    {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(id, value);
        prefsEditor.commit();
    }

    public int getInt(String id)
    {
        // A missing key returns 0, the same as a stored 0, so the two cases cannot be told apart.
        return prefs.getInt(id, 0);
    }

    public void saveBoolean(String id, boolean value)
    {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(id, value);
        prefsEditor.commit();
    }

    public boolean getBoolean(String id)
    {
        return prefs.getBoolean(id, false);
    }

    public void saveLong(String id, long value)
    {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(id, value);
        prefsEditor.commit();
    }

    public long getLong(String id)
    {
        // As with getInt, a missing key and a stored 0 both return 0.
        return prefs.getLong(id, 0);
    }

    public void saveUser(User obj)
    {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(obj);
        // The user always lives under the fixed key "userDetails", which deleteUser and getUser
        // use as well.
        prefsEditor.putString("userDetails", json);
        prefsEditor.commit();
    }

    public void deleteUser(){
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove("userDetails");
        prefsEditor.commit();
    }

    public void remove(String id)
    {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.remove(id);
        prefsEditor.commit();
    }

    public User getUser()
    {
        Gson gson = new Gson();
        String json = prefs.getString("userDetails", "");

        // When no user is saved, json is an empty string and Gson returns null for it, so callers
        // must handle a null user.
        User userDetails = gson.fromJson(json, User.class);

        return userDetails;

    }

}
