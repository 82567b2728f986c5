/*
 * Declares the server's REST endpoints as a Retrofit interface. Each method's annotation gives the
 * HTTP verb and path, @Path fills the {id} slot, @Query adds a query parameter, and @Body is
 * serialized by the converter that WhiskService configures. WhiskService builds the proxy from
 * this interface and implements it as well, wrapping each call. Some endpoints are declared twice,
 * once with a Callback and once returning the model, so the same request can be made either way.
 */
package co.uk.elletix.data;

import co.uk.elletix.adapters.OperationsResponse;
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
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The server's API. A method with a trailing Callback runs in the background and answers on the
 * main thread; one that returns its model blocks, so it is called off the main thread.
 */
public interface WhiskAPI {

    /**
     * An empty or unknown session gets a new one; a known one is kept.
     */
    @POST("/v2/sessions")
    void getSession(@Query("session") String session, Callback<SessionResponse> cb);

    /**
     * The same POST as getSession, but blocking; WhiskService turns a failure into null.
     */
    @POST("/v2/sessions")
    SessionResponse refreshSession(@Query("session") String session);

    /**
     * The sign-in calls all answer with the User model through their callback.
     */
    @POST("/v2/auth/oauth")
    void sendOAuthCode(@Body OAuthPOST post, Callback<User> cb);

    @POST("/v2/auth/email/signin")
    void signIn(@Body SignInPOST post, Callback<User> cb);

    @POST("/v2/auth/email/register")
    void register(@Body RegisterPOST post, Callback<User> cb);

    /**
     * Callback<Response> hands back the raw Retrofit Response instead of a parsed model, since no
     * model type is given.
     */
    @POST("/v2/auth/email/reset")
    void resetPassword(@Body ResetPOST post, Callback<Response> cb);

    /**
     * Blocking; through WhiskService a failed call yields null.
     */
    @GET("/v2/configuration")
    ConfigurationResponse getConfig();

    @GET("/v2/products")
    PrefetchResponse getProducts();

    @GET("/v2/checklists")
    void getChecklists(Callback<ChecklistsResponse> cb);

    @GET("/v2/checklists/{id}")
    void getChecklist(@Path("id") String checklistId, Callback<Checklist> cb);

    @POST("/v2/checklists")
    void createChecklist(@Body CreateChecklistPost post, Callback<Checklist> cb);

    @PUT("/v2/checklists/{id}")
    void updateChecklist(@Path("id") String checklistId, @Body CreateChecklistPost post, Callback<Checklist> cb);

    @DELETE("/v2/checklists/{id}")
    void deleteChecklist(@Path("id") String checklistId, Callback<Response> cb);

    /**
     * Carries operationSyncId and clientId as query parameters on the operations GET.
     */
    @GET("/v2/checklists/{id}/operations")
    void getChecklistOperations(@Path("id") String checklistId, @Query("operationSyncId") String syncId,
                                @Query("clientId") String clientId, Callback<OperationsResponse> cb);

    /**
     * The same GET as getChecklistOperations, but without the operationSyncId parameter.
     */
    @GET("/v2/checklists/{id}/operations")
    void getChecklistOperationsNoSyncId(@Path("id") String checklistId, @Query("clientId") String clientId,
                                        Callback<OperationsResponse> cb);

    /**
     * The callback form of the operations POST. It overloads the blocking form below by its
     * parameter list.
     */
    @POST("/v2/checklists/{id}/operations")
    void sendChecklistOperations(@Path("id") String checklistId, @Body OperationsPost post, Callback<OperationsResponse> cb);

    /**
     * The blocking form returns the OperationsResponse directly; WhiskService maps a failure to
     * null.
     */
    @POST("/v2/checklists/{id}/operations")
    OperationsResponse sendChecklistOperations(@Path("id") String checklistId, @Body OperationsPost post);

    @GET("/v2/recipes/autocomplete")
    void getAutoComplete(@Query("limit") int limit, @Query("text") String text, Callback<AutoComplete> cb);

    /**
     * limit and offset travel as query parameters alongside the search text.
     */
    @GET("/v2/recipes")
    void doSearch(@Query("query") String query, @Query("limit") int limit, @Query("offset") int offset,
                  Callback<RecipeSearchResponse> cb);

    @GET("/v2/recipes/{id}/details")
    void getRecipe(@Path("id") String recipeId, Callback<Recipe> cb);

    @GET("/v2/recipes/{id}/collections")
    void getRecipeCollections(@Path("id") String recipeId, Callback<RecipeCollectionResponse> cb);

    @GET("/v2/collections")
    void getCollections(@Query("limit") int limit, @Query("offset") int offset, Callback<CollectionsResponse> cb);

    /**
     * The parameter order differs from the path: limit and offset come first and the id last, so
     * callers must pass them in that order.
     */
    @GET("/v2/collections/{id}")
    void getCollection(@Query("limit") int limit, @Query("offset") int offset, @Path("id") String collectionId,
                       Callback<RecipeCollection> cb);

    @POST("/v2/collections")
    void createCollection(@Body RecipeCollection collection, Callback<RecipeCollection> cb);

    @PUT("/v2/collections/{id}")
    void updateCollection(@Path("id") String collectionId, @Body RecipeCollection collection, Callback<RecipeCollection> cb);

    @DELETE("/v2/collections/{id}")
    void deleteCollection(@Path("id") String collectionId, Callback<Response> cb);

    /**
     * Adds a recipe by posting the RecipeUrlPOST body to the collection's recipes path.
     */
    @POST("/v2/collections/{id}/recipes")
    void addRecipeToCollection(@Path("id") String collectionId, @Body RecipeUrlPOST post, Callback<RecipeUrlPOST> cb);

    /**
     * A DELETE cannot carry a body here, so the removal is a POST with the method override the
     * server takes.
     */
    @POST("/v2/collections/{id}/recipes?_method=delete")
    void removeRecipeFromCollection(@Path("id") String collectionId, @Body RecipeUrlPOST post, Callback<RecipeUrlPOST> cb);

    @GET("/v2/features")
    void getFeatures(@Query("limit") int limit, @Query("offset") int offset, Callback<FeatureResponse> cb);

    /**
     * Like getCollection, the id comes after limit and offset, and the answer is a FeatureResponse
     * rather than a single Feature.
     */
    @GET("/v2/features/{id}")
    void getFeature(@Query("limit") int limit, @Query("offset") int offset, @Path("id") String featureId,
                    Callback<FeatureResponse> cb);
}
