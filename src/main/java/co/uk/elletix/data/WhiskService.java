/*
 * Holds one Retrofit client per process. It is built on the first getInstance from the stored
 * server address, uses the Gson from GsonHelper.getWithExpose as its converter, and has an
 * interceptor that adds the session header. Each WhiskAPI method is handed to that client: the
 * callback forms forward directly, and the blocking ones catch RetrofitError and return null. The
 * address is read only when the client is built, so after it changes reset is needed for the next
 * getInstance to pick it up. The session is read again on every request.
 */
package co.uk.elletix.data;

import android.content.Context;

import co.uk.elletix.adapters.OperationsResponse;
import co.uk.elletix.helpers.GsonHelper;
import co.uk.elletix.helpers.SettingsHelper;
import co.uk.elletix.models.AutoComplete;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.ChecklistsResponse;
import co.uk.elletix.models.CollectionsResponse;
import co.uk.elletix.models.CreateChecklistPost;
import co.uk.elletix.models.EmailSignIn.RegisterPOST;
import co.uk.elletix.models.EmailSignIn.ResetPOST;
import co.uk.elletix.models.EmailSignIn.SignInPOST;
import co.uk.elletix.models.FeatureResponse;
import co.uk.elletix.models.OAuthPOST;
import co.uk.elletix.models.OperationsPost;
import co.uk.elletix.models.Recipe;
import co.uk.elletix.models.RecipeCollection;
import co.uk.elletix.models.RecipeCollectionResponse;
import co.uk.elletix.models.RecipeSearchResponse;
import co.uk.elletix.models.RecipeUrlPOST;
import co.uk.elletix.models.SessionResponse;
import co.uk.elletix.models.User;
import co.uk.elletix.models.configuration.ConfigurationResponse;
import co.uk.elletix.models.products.PrefetchResponse;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Process-wide client of the server. The synchronous calls return null when the call fails.
 */
public class WhiskService implements WhiskAPI {

    /**
     * Key in the "WhiskAuth" preferences for the server address; DEFAULT_API_URL is used when it
     * is unset.
     */
    public static final String API_URL = "apiUrl";
    public static final String DEFAULT_API_URL = "https://api.recipes.example/api/";
    /**
     * Also used by API.sendData, so both clients send the session under the same header.
     */
    public static final String SESSION_HEADER = "X-Session";

    /**
     * Read and written only under the class lock, through the synchronized getInstance and reset.
     */
    private static WhiskService instance = null;

    private final Context cxt;
    private final WhiskAPI api;

    private WhiskService(Context context) {
        // The application context is kept because the singleton lives on after the activity that
        // first asked for it.
        cxt = context.getApplicationContext();
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getEndpoint(cxt))
                .setConverter(new GsonConverter(GsonHelper.getWithExpose()))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Runs for every request, so a session saved after the client was built is
                        // still sent.
                        String session = SettingsHelper.getInstance(cxt).getString(SettingsHelper.SESSION);
                        if (!session.isEmpty()) {
                            request.addHeader(SESSION_HEADER, session);
                        }
                    }
                })
                .build();
        api = restAdapter.create(WhiskAPI.class);
    }

    /**
     * The context matters only on the first call; later calls ignore it and return the same
     * client.
     */
    public static synchronized WhiskService getInstance(Context context) {
        if (instance == null) {
            instance = new WhiskService(context);
        }
        return instance;
    }

    /**
     * The next getInstance builds a new client.
     */
    public static synchronized void reset() {
        // Clients already handed out keep their old endpoint and keep working.
        instance = null;
    }

    /**
     * The stored server address without its trailing slash, e.g. https://api.recipes.example/api.
     */
    static String getEndpoint(Context c) {
        String url = c.getSharedPreferences("WhiskAuth", Context.MODE_PRIVATE).getString(API_URL, DEFAULT_API_URL);
        // Only one trailing slash is removed, so a stored address ending "api//" keeps one. A
        // missing preference falls back to DEFAULT_API_URL.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    @Override
    public void getSession(String session, Callback<SessionResponse> cb) {
        // Callback forms forward unchanged, and a failure reaches the callback's failure method.
        api.getSession(session, cb);
    }

    @Override
    public SessionResponse refreshSession(String session) {
        try {
            // Any RetrofitError, whether from the network, an HTTP error status or conversion,
            // ends up as the same null.
            return api.refreshSession(session);
        } catch (RetrofitError e) {
            return null;
        }
    }

    @Override
    public void sendOAuthCode(OAuthPOST post, Callback<User> cb) {
        api.sendOAuthCode(post, cb);
    }

    @Override
    public void signIn(SignInPOST post, Callback<User> cb) {
        api.signIn(post, cb);
    }

    @Override
    public void register(RegisterPOST post, Callback<User> cb) {
        api.register(post, cb);
    }

    @Override
    public void resetPassword(ResetPOST post, Callback<Response> cb) {
        api.resetPassword(post, cb);
    }

    @Override
    public ConfigurationResponse getConfig() {
        try {
            // Returns null when the server cannot be reached or answers with an error.
            return api.getConfig();
        } catch (RetrofitError e) {
            return null;
        }
    }

    @Override
    public PrefetchResponse getProducts() {
        try {
            // Same handling as getConfig: a failure becomes null.
            return api.getProducts();
        } catch (RetrofitError e) {
            return null;
        }
    }

    @Override
    public void getChecklists(Callback<ChecklistsResponse> cb) {
        api.getChecklists(cb);
    }

    @Override
    public void getChecklist(String checklistId, Callback<Checklist> cb) {
        api.getChecklist(checklistId, cb);
    }

    @Override
    public void createChecklist(CreateChecklistPost post, Callback<Checklist> cb) {
        api.createChecklist(post, cb);
    }

    @Override
    public void updateChecklist(String checklistId, CreateChecklistPost post, Callback<Checklist> cb) {
        api.updateChecklist(checklistId, post, cb);
    }

    @Override
    public void deleteChecklist(String checklistId, Callback<Response> cb) {
        api.deleteChecklist(checklistId, cb);
    }

    @Override
    public void getChecklistOperations(String checklistId, String syncId, String clientId,
                                       Callback<OperationsResponse> cb) {
        // Forwarded in the interface's order: id, sync id, then client id.
        api.getChecklistOperations(checklistId, syncId, clientId, cb);
    }

    @Override
    public void getChecklistOperationsNoSyncId(String checklistId, String clientId, Callback<OperationsResponse> cb) {
        api.getChecklistOperationsNoSyncId(checklistId, clientId, cb);
    }

    @Override
    public void sendChecklistOperations(String checklistId, OperationsPost post, Callback<OperationsResponse> cb) {
        api.sendChecklistOperations(checklistId, post, cb);
    }

    @Override
    public OperationsResponse sendChecklistOperations(String checklistId, OperationsPost post) {
        try {
            // Java picks this overload by argument count. This two-argument form blocks and
            // returns null on failure, while the three-argument one above answers through the
            // callback.
            return api.sendChecklistOperations(checklistId, post);
        } catch (RetrofitError e) {
            return null;
        }
    }

    @Override
    public void getAutoComplete(int limit, String text, Callback<AutoComplete> cb) {
        api.getAutoComplete(limit, text, cb);
    }

    @Override
    public void doSearch(String query, int limit, int offset, Callback<RecipeSearchResponse> cb) {
        api.doSearch(query, limit, offset, cb);
    }

    @Override
    public void getRecipe(String recipeId, Callback<Recipe> cb) {
        api.getRecipe(recipeId, cb);
    }

    @Override
    public void getRecipeCollections(String recipeId, Callback<RecipeCollectionResponse> cb) {
        api.getRecipeCollections(recipeId, cb);
    }

    @Override
    public void getCollections(int limit, int offset, Callback<CollectionsResponse> cb) {
        api.getCollections(limit, offset, cb);
    }

    @Override
    public void getCollection(int limit, int offset, String collectionId, Callback<RecipeCollection> cb) {
        // limit and offset are passed before the id, matching the interface's parameter order.
        api.getCollection(limit, offset, collectionId, cb);
    }

    @Override
    public void createCollection(RecipeCollection collection, Callback<RecipeCollection> cb) {
        api.createCollection(collection, cb);
    }

    @Override
    public void updateCollection(String collectionId, RecipeCollection collection, Callback<RecipeCollection> cb) {
        api.updateCollection(collectionId, collection, cb);
    }

    @Override
    public void deleteCollection(String collectionId, Callback<Response> cb) {
        api.deleteCollection(collectionId, cb);
    }

    @Override
    public void addRecipeToCollection(String collectionId, RecipeUrlPOST post, Callback<RecipeUrlPOST> cb) {
        api.addRecipeToCollection(collectionId, post, cb);
    }

    @Override
    public void removeRecipeFromCollection(String collectionId, RecipeUrlPOST post, Callback<RecipeUrlPOST> cb) {
        // Goes through the POST path with the _method=delete override declared in WhiskAPI.
        api.removeRecipeFromCollection(collectionId, post, cb);
    }

    @Override
    public void getFeatures(int limit, int offset, Callback<FeatureResponse> cb) {
        api.getFeatures(limit, offset, cb);
    }

    @Override
    public void getFeature(int limit, int offset, String featureId, Callback<FeatureResponse> cb) {
        // Keeps the same order as getCollection: limit, offset, then the feature id.
        api.getFeature(limit, offset, featureId, cb);
    }
}
