/*
 * Keeps a shopping checklist in a local ORMLite database in step with a remote service. Local
 * edits such as adding, checking, hiding or deleting items and adding or removing recipes are
 * written as item rows. Some of them also queue Operation rows, which sendOperations later groups
 * per checklist, posts, deletes once a response comes back, and applies through syncOperations.
 * Pulls go through syncChecklist, which fetches the changes since the stored operationSyncId and
 * hands them to BackgroundSync. The backgroundSync runnable repeats a pull and a push every eight
 * seconds on mHandler. Most item methods act on the checklist field, so getChecklist or
 * getCurrentChecklist must run before them.
 */
package co.uk.elletix.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import co.uk.elletix.activity.RecipeViewActivity;
import co.uk.elletix.adapters.ChecklistAdapter;
import co.uk.elletix.adapters.OperationsResponse;
import co.uk.elletix.data.WhiskDB;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.fragments.ChecklistFragment;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.ChecklistItem;
import co.uk.elletix.models.ChecklistItemKey;
import co.uk.elletix.models.Ingredient;
import co.uk.elletix.models.Operation;
import co.uk.elletix.models.OperationPost;
import co.uk.elletix.models.OperationPrepare;
import co.uk.elletix.models.OperationsPost;
import co.uk.elletix.models.Recipe;
import co.uk.elletix.models.RecipeNavItem;
import co.uk.elletix.models.RecipeSmall;
import co.uk.elletix.models.ShoppingListItem;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.quavaza.whisk.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChecklistHelper {

    /**
     * Used for the database helper, settings, service calls and toasts; navToRecipe casts it to
     * Activity, so it must be one when that method runs.
     */
    Context cxt;
    /**
     * Null means no helper is held; getDb fills it and killDb clears it.
     */
    WhiskDB db = null;
    ConnectivityManager cm;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds this helper. That is where the timer runs and where the offline toast is shown.
     */
    public Handler mHandler;

    /**
     * Set when a pull request starts and cleared by its failure callback, by an empty response or
     * by BackgroundSync.onPostExecute. While it is true, later pulls and timer ticks skip the
     * pull.
     */
    Boolean syncing = false;

    /**
     * Set from outside; while true, timer ticks do no work but keep rescheduling.
     */
    public Boolean deleting = false;

    /**
     * The list that add, hide, show and refresh act on; getChecklist replaces it.
     */
    Checklist checklist;

    /**
     * Both UI hooks may be null, and every use checks for that first.
     */
    public ChecklistAdapter adapter;
    public ChecklistFragment frag;

    /**
     * One tick of the refresh loop. It posts a pull of the current list followed by a push of the
     * queued operations, then schedules itself again.
     */
    public Runnable backgroundSync = new Runnable()
    {
        @Override
        public void run()
        {
            // When a pull or a delete is still running, the work is skipped for this tick, but the
            // repost below still happens.
            if ((!syncing)  && (!deleting)) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (checklist != null) {
                            syncChecklist(checklist);
                            // Passes an empty list; BackgroundOperations sends whatever
                            // sendOperations reads from the operation table.
                            startBackgroundSyncForOperations(new ArrayList<Operation>());
                        }
                    }
                });
            }
            // Each run posts exactly one follow-up, so one post of this runnable keeps a single
            // chain going every CHECKLIST_REFRESH_TIME ms.
            mHandler.postDelayed(backgroundSync, CHECKLIST_REFRESH_TIME); // refresh once returned
        }
    };

    /**
     * In milliseconds, so one tick every 8 seconds.
     */
    static final int CHECKLIST_REFRESH_TIME = 8000;

    public ChecklistHelper(Context c) {
        cxt = c;
        cm = (ConnectivityManager)cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        mHandler = new Handler();
    }

    /**
     * Acquires the shared helper lazily. Each acquisition here is matched by one release in killDb,
     * and getDb after killDb acquires it again.
     */
    public WhiskDB getDb() {
        if (db == null)
            db = OpenHelperManager.getHelper(cxt, WhiskDB.class);
        return db;
    }

    /**
     * A second call does nothing, because db is already null.
     */
    public void killDb() {
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    /**
     * Also counts a connecting network as online, so a request sent right after this check can
     * still fail through its failure callback.
     */
    public boolean isOnline() {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Inserts or replaces the row by id; logs and returns false on a database error.
     */
    public boolean storeChecklist(Checklist checklist) {
        try {
            getDb().getChecklistDao().createOrUpdate(checklist);
            return true;
        } catch (SQLException ex) {
            ExHelper.Log(cxt, cxt.getString(R.string.error_storing_checklist), ex);
            return false;
        }
    }

    /**
     * Removes only the checklist row with this id.
     */
    public boolean deleteChecklist(Checklist checklist) {
        try {
            getDb().getChecklistDao().deleteById(checklist.id);
            return true;
        } catch (SQLException ex) {
            ExHelper.Log(cxt, cxt.getString(R.string.error_storing_checklist), ex);
            return false;
        }
    }

    /**
     * Makes the local set of checklists match the given list. Stored lists missing from it are
     * deleted, and then every given list is upserted. Example: local {A, B} and incoming {B, C}
     * deletes A, updates B and creates C. A failing row is printed and skipped.
     */
    public void storeChecklists(ArrayList<Checklist> checklists) {
        List<Checklist> oldChecklists = getChecklists();
        for (Checklist oldList: oldChecklists) { // remove deleted lists
            boolean stillExists = false;
            for (Checklist currentList: checklists) {
                // Ids of the incoming lists must be non-null, because equals is called on them.
                if (currentList.id.equals(oldList.id))
                    stillExists = true;
            }
            if (!stillExists) // this old list has been deleted remotely, so do the same locally
                try {
                    getDb().getChecklistDao().deleteById(oldList.id);
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
        }
        // store new lists
        for (Checklist checklist: checklists) {
            try {
                getDb().getChecklistDao().createOrUpdate(checklist);
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public List<Checklist> getChecklists() {
        // The id saved under "currentList" marks which list is flagged as default.
        String defaultId = SettingsHelper.getInstance(cxt).getString("currentList");
        return getChecklists(defaultId);
    }

    /**
     * Returns every stored checklist and sets isDefaultList on the in-memory copy whose id
     * matches; the flag is not written back. A database error yields an empty list.
     */
    public List<Checklist> getChecklists(String selectedListId) {
        List<Checklist> result;
        try {
            List<Checklist> checklists = getDb().getChecklistDao().queryForAll();
            result = new ArrayList<Checklist>();
            for (Checklist checklist: checklists) {
                // A null selectedListId matches nothing, so no list is flagged.
                if (checklist.id.equals(selectedListId))
                    checklist.isDefaultList = true;
                result.add(checklist);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
            result = new ArrayList<Checklist>();
        }
        return result;
    }

    /**
     * Opens the recipe an item came from, if its key names one that is stored, using request code
     * 1. It reads the db field directly, so getDb must already have run.
     */
    public void navToRecipe(ChecklistItem item) {
        if (item.key.recipe != null) {
            try {
                RecipeSmall recipe = db.getRecipeSmallDao().queryForId(item.key.recipe);
                if (recipe != null) {
                    RecipeNavItem nav = new RecipeNavItem(recipe);
                    Intent i = new Intent(cxt, RecipeViewActivity.class);
                    i.putExtra("nav_item", nav);
                    ((Activity) cxt).startActivityForResult(i, 1);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the saved id and loads it through getChecklist, which also sets the field and saves
     * the same id again.
     */
    public Checklist getCurrentChecklist() {
        String defaultId = SettingsHelper.getInstance(cxt).getString("currentList");
        checklist = getChecklist(defaultId);
        return checklist;
    }

    /**
     * Loads a checklist by id and makes it current. A missing row gives an unsaved placeholder
     * carrying that id, which is stored only if storeChecklist is called. The id is saved as
     * "currentList" either way. On a database error it returns null and leaves both the field and
     * the setting unchanged.
     */
    public Checklist getChecklist(String id) {
        Checklist checklist;
        try {
            checklist = getDb().getChecklistDao().queryForId(id);
            if (checklist == null) {
                checklist = new Checklist();
                checklist.id = id;
                checklist.name = "My Shopping List";
                checklist.updatedAt = new Date();
            }
            this.checklist = checklist;
            SettingsHelper.getInstance(cxt).saveString("currentList", id);
        }
        catch (SQLException e) {
            checklist = null;
            e.printStackTrace();
        }
        return checklist;
    }

    /**
     * Pulls remote changes for one list. It needs a network, a non-empty list id and a non-empty
     * saved session, and it returns at once while another pull is running.
     */
    public void syncChecklist(final Checklist checklist) {
        if ((isOnline()) && (checklist != null) && (checklist.id != null) && (!checklist.id.isEmpty())
            && (!SettingsHelper.getInstance(cxt).getString("session").isEmpty())) {
            if  (!syncing) {
                syncing = true;

                Callback<OperationsResponse> cb = new Callback<OperationsResponse>() {

                    @Override
                    public void success(OperationsResponse resp, Response response) {
                        // An empty response changes nothing locally, so operationSyncId stays as
                        // it was. A non-empty one is applied in the background with mergeIds true,
                        // and that task clears syncing.
                        if (resp.operations.size() > 0) {
                            new BackgroundSync(checklist, resp, true).execute();
                        }
                        else {
                            syncing = false;
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        syncing = false;
                    }

                };
                String clientId = SettingsHelper.getInstance(cxt).getString(SettingsHelper.CLIENT_ID);
                // A list with no sync id yet asks without one. After syncOperations stores the id
                // from a response, later pulls send it and receive only newer changes.
                if (checklist.operationSyncId != null)
                    WhiskService.getInstance(cxt).getChecklistOperations(checklist.id, checklist.operationSyncId, clientId, cb);
                else
                    WhiskService.getInstance(cxt).getChecklistOperationsNoSyncId(checklist.id, clientId, cb);
            }
        }
    }

    /**
     * Hides or shows one item of the current list and rewrites its key and item rows; no operation
     * is queued here.
     */
    public void hideItem(ChecklistItem item, Boolean hide) {
        try {
            item.hide(hide);
            createNewItem(item, checklist);
        }
        catch (SQLException e) {
            ExHelper.log(1, "checklist_helper_hide_item", e);
        }
    }

    /**
     * Keeps the display wrapper's visible flag opposite to hide, then updates the wrapped item.
     */
    public void hideItem(ShoppingListItem item, Boolean hide) {
        item.visible = !hide;
        hideItem(item.originalItem, hide);
    }

    /**
     * Toggles the checked state and mirrors it onto the display wrapper at once. The database
     * writes and the queued operation happen on a new thread, with no push.
     */
    public void changeCheckedStatus(final ShoppingListItem item) {
        if (item.originalItem.isChecked)
            item.originalItem.uncheck();
        else
            item.originalItem.check();
        item.checked = item.originalItem.isChecked;

        Thread t = new Thread() {
            public void run() {
                ChecklistHelper.this.createOperation(item.originalItem);
            }
        };
        t.start();
    }

    public void deleteRecipe(ChecklistItem item) {
        deleteRecipe(item.key.recipe);
    }

    /**
     * Runs on an AsyncTask, which reloads the current list and then deletes the recipe's items.
     */
    public void deleteRecipe(String recipeUrl) {
        new BackgroundDeleteRecipe().execute(recipeUrl);
    }

    /**
     * Hides every item of the current list whose key's recipe equals url and saves them in one
     * batch. No operation is queued, and a failure is logged.
     */
    public void hideRecipeItems (String url) {
        ArrayList<ChecklistItem> itemsToUpdate = new ArrayList<ChecklistItem>();
        for (ChecklistItem i: checklist.getItems()) {
            if ((i.key.recipe != null) && (i.key.recipe.equals(url))) {
                i.hide(true);
                itemsToUpdate.add(i);
            }
        }
        try {
            saveItems(itemsToUpdate, checklist);
        } catch (Exception e) {
            ExHelper.log(1, "checklist_helper_hide_recipe_item", e);
        }
    }

    /**
     * Same matching and saving as hideRecipeItems, but it shows the items.
     */
    public void showRecipeItems (String url) {
        ArrayList<ChecklistItem> itemsToUpdate = new ArrayList<ChecklistItem>();
        for (ChecklistItem i: checklist.getItems()) {
            if ((i.key.recipe != null) && (i.key.recipe.equals(url))) {
                i.hide(false);
                itemsToUpdate.add(i);
            }
        }
        try {
            saveItems(itemsToUpdate, checklist);
        } catch (Exception e) {
            ExHelper.log(1, "checklist_helper_hide_recipe_item", e);
        }
    }

    /**
     * Each matching item is marked deleted and queued without a push of its own. The single
     * BackgroundOperations run at the end then sends the whole queue once.
     */
    public void deleteRecipe(Checklist checklist, String url) {
        for (ChecklistItem i : checklist.getItems()) {
            if ((i.key.recipe != null) && (i.key.recipe.equals(url))) {
                deleteItem(i, false);
            }
        }
        new BackgroundOperations().execute(new ArrayList<Operation>());
    }

    /**
     * Reloads the current list from the database, which also replaces the checklist field. It
     * returns true at the first item of url that is not marked deleted.
     */
    public Boolean isRecipeOnCurrentChecklist(String url) {
        Boolean result = false;
        Checklist checklist = getCurrentChecklist();
        for (ChecklistItem i : checklist.getItems()) {
            if ((!i.isDeleted)&&(i.key.recipe != null) && (i.key.recipe.equals(url))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Marks the item deleted, saves it and queues an operation; sync true also starts a push.
     */
    public void deleteItem(ChecklistItem item, Boolean sync) {
        item.delete();
        createOperation(item, sync);
    }

    /**
     * A manual item has no recipe and is stamped with the current time.
     */
    public void addItemToChecklist(final String text) {
        addItemToChecklist(text, null, new Date());
    }

    /**
     * Null or empty text is ignored. The item is shown in the adapter before it is stored, so it
     * appears at once. It is then saved and sent.
     */
    public void addItemToChecklist(final String text, final String recipeUrl, final Date stamp) {
        try {
            if ((text != null) && (!text.isEmpty())) {
                ChecklistItem item = new ChecklistItem(text, checklist);
                item.createdAt = stamp;
                if (recipeUrl != null)
                    item.key.recipe = recipeUrl;
                if (adapter != null) {
                    adapter.insertItem(item);
                    adapter.notifyDataSetChanged();
                }
                createNewItem(item, checklist);
                tryToSendOperationForItems(Arrays.asList(item), checklist);
            }
        }
        catch (SQLException e) {
            ExHelper.log(1, "checklist_helper_add_items", e);
        }
    }

    /**
     * Writes the operations to the queue first, so they survive being offline or a failed request.
     * When online, it posts them directly, and a response is applied with mergeIds false, which
     * leaves syncing alone.
     */
    private  void tryToSendOperationForItems(List<ChecklistItem> items, final Checklist checklist) {
        saveOperationsForOfflineSync(items, checklist);
        if (isOnline()){
            final OperationsPost post = new OperationsPost();
            post.clientId = SettingsHelper.getInstance(cxt).getString(SettingsHelper.CLIENT_ID);
            for (ChecklistItem item: items) {
                post.operations.add(new OperationPost(item));
            }
            Callback<OperationsResponse> cb = new Callback<OperationsResponse>() {
                @Override
                public void success(OperationsResponse operationsResponse, Response response) {
                    new BackgroundSync(checklist, operationsResponse, false).execute();
                }

                // Nothing to undo on failure, since the rows queued above remain for
                // sendOperations.
                @Override
                public void failure(RetrofitError error) {

                }

            };
            WhiskService.getInstance(cxt).sendChecklistOperations(checklist.id, post, cb);
        }
    }

    /**
     * Builds one queued Operation per item and serialises its status with opsIntoString. Errors
     * are logged, not thrown, so the direct send still runs.
     */
    private void saveOperationsForOfflineSync(List<ChecklistItem> items, Checklist checklist) {
        ArrayList<Operation> operationArrayList =  new ArrayList<Operation>();
        for (ChecklistItem item: items){
            Operation operation = new Operation(item, false);
            operation.opsIntoString();
            operationArrayList.add(operation);
        }
        try {
            saveOperations(operationArrayList, checklist);
        } catch (Exception e) {
            ExHelper.log(1, "checklist_helper_save_opps_for_sync", e);
        }
    }

    /**
     * Runs addRecipe off the main thread. addRecipe only starts the recipe request, so the refresh
     * in onPostExecute can run before the ingredients arrive; the success callback updates the
     * adapter itself.
     */
    public class BackgroundAddRecipe extends AsyncTask<Void, Void, Void> {
        Checklist checklist;
        RecipeSmall recipe;

        public BackgroundAddRecipe(Checklist checklist, RecipeSmall recipe) {
            this.checklist = checklist;
            this.recipe = recipe;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                addRecipe(checklist, recipe);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            refreshAdapter();
            super.onPostExecute(result);
        }
    }

    public void addRecipe(Recipe recipe) {
        // Reduces the full recipe to the small form kept in the database.
        RecipeSmall rs = new RecipeSmall(recipe);
        new BackgroundAddRecipe(checklist, rs).execute();
    }

    public void addRecipe(RecipeSmall recipe) {
        new BackgroundAddRecipe(checklist, recipe).execute();
    }

    /**
     * Fetches the full recipe to get its ingredients. It stores the small recipe linked to the
     * list and creates one item per ingredient. Those items are shown in the adapter, saved, then
     * queued and sent.
     */
    public void addRecipe(final Checklist checklist, final RecipeSmall recipe) {
        if (isOnline()) {
            Callback<Recipe> cb = new Callback<Recipe>() {

                @Override
                public void failure(RetrofitError error) {
                    Toast.makeText(cxt, "Problem adding recipe", Toast.LENGTH_SHORT).show();
                    Crashlytics.logException(error);
                }

                @Override
                public void success(Recipe r, Response response) {
                    ArrayList<ChecklistItem> checklistItems = new ArrayList<ChecklistItem>();

                    // All items of one recipe share this creation time.
                    Date createdAt = new Date();
                    try {
                        recipe.checklist = checklist;
                        recipe.prepareForDb();
                        getDb().getRecipeSmallDao().createOrUpdate(recipe);
                    } catch (SQLException e) {
                        ExHelper.log(1, "checklist_helper_save_recipe", e);
                    }
                    // Gives each ingredient its position: with three ingredients the items get 0,
                    // 1 and 2.
                    int count = 0;
                    for (Ingredient i : r.getIngredients()) {
                        ChecklistItem item = new ChecklistItem(createdAt, r, i, checklist, count);
                        checklistItems.add(item);
                        count++;
                    }
                    // The adapter gets the new items before the database save, so they show
                    // without waiting.
                    if (adapter != null) {
                        adapter.addItemToList(checklistItems, recipe);
                        adapter.notifyDataSetChanged();
                    }
                    try {
                        saveItems(checklistItems, checklist);
                    } catch (Exception e) {
                        ExHelper.log(1, "checklist_helper_save_items_for_recipe", e);
                    }
                    tryToSendOperationForItems(checklistItems, checklist);
                }

            };
            WhiskService.getInstance(cxt).getRecipe(recipe.getRecipeId(), cb);

        } else {
            // Posted to the main thread, since BackgroundAddRecipe calls this from a worker.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(cxt, "No connection", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Touches the adapter, so it must run on the main thread. It needs a current checklist
     * whenever an adapter is set, since it reloads that list by id.
     */
    private void refreshAdapter() {
        if (adapter != null)
        {
            this.adapter.notifyDataSetChanged();
            new RefreshList().execute(checklist.id);
        }
    }

    /**
     * Reads one checklist by id in the background and applies it in onPostExecute. Its result
     * replaces the adapter data only if it still matches the current list, so a stale load for
     * another list is dropped.
     */
    public class RefreshList extends AsyncTask<String, Void, Void> {
        Checklist newList;

        @Override
        protected Void doInBackground(String... params) {
            try {
                // A failed read leaves newList null, which skips setChecklist but still notifies
                // the adapter.
                newList = getDb().getChecklistDao().queryForId(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (adapter != null) {
                    if ((newList != null) && (checklist != null && newList.id.equals(checklist.id)))
                        adapter.setChecklist(newList);
                    adapter.notifyDataSetChanged();
                    if ((checklist != null) && (newList != null)) {
                        // The empty-state check runs only for the list that is still current.
                        if ((newList.id.equals(checklist.id)) && (frag != null))
                            frag.checkEmpty();
                    }
                }
            }
            catch (Exception ex) {
                // Any exception while updating the UI is logged, not rethrown.
                Crashlytics.logException(ex);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Pushes the queued operations in the background and refreshes the list afterwards.
     */
    private class BackgroundOperations extends AsyncTask<ArrayList<Operation>, Void, Void> {
        /**
         * Holds the count sendOperations returned.
         */
        int operationsSent;

        @Override
        protected Void doInBackground(ArrayList<Operation>... params) {
            try {
                operationsSent = sendOperations();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            refreshAdapter();
            super.onPostExecute(result);
        }
    }

    /**
     * Takes the recipe url as its first parameter; with no parameter it only refreshes.
     */
    public class BackgroundDeleteRecipe extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            if (params.length > 0) {
                String recipeUrl = params[0];
                Checklist checklist = getCurrentChecklist();
                deleteRecipe(checklist, recipeUrl);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            refreshAdapter();
            super.onPostExecute(result);
        }

    }

    /**
     * Set after the online check and cleared before each later return, so two pushes never
     * overlap.
     */
    private boolean sendingOperations = false;

    /**
     * Sends every queued operation and returns how many rows it read, or 0 when offline, busy,
     * empty or on a read error. Rows are grouped by checklist id, so five rows for lists A, A, B,
     * A, B give two posts. Rows without a list are deleted unsent.
     */
    public int sendOperations() {
        if (!isOnline())
            return 0;
        if (sendingOperations)
            return 0;
        sendingOperations = true;
        try {
            List<Operation> operations = getDb().getOperationDao().queryForAll();
            if (operations.isEmpty()) {
                sendingOperations = false;
                return 0;
            }

            HashMap<String, OperationPrepare> prepared = new HashMap<String, OperationPrepare>();
            Collection<String> badOperations = new ArrayList<String>();

            for (Operation operation: operations) {
                // Rebuilds each row's status fields from their stored form before it is packaged.
                operation.rePopulateOpStatus();
                operation.checkForProduct();

                // A row with no checklist cannot be routed to any list, so its id is collected for
                // one bulk delete.
                if (operation.checklist == null) {
                    badOperations.add(operation.getId());
                    continue;
                }

                // The first row of each list creates its group, and later rows join it.
                if (!prepared.containsKey(operation.checklist.id)) {
                    OperationPrepare p = new OperationPrepare();
                    p.checklist = operation.checklist;
                    prepared.put(operation.checklist.id, p);
                }
                OperationPrepare p = prepared.get(operation.checklist.id);
                p.operations.add(new OperationPost(operation));
            }

            try {
                getDb().getOperationDao().deleteIds(badOperations);
            }catch (Exception ex) {
                ex.printStackTrace();
            }

            Iterator it = prepared.entrySet().iterator();
            while (it.hasNext()) {
                try {
                    Map.Entry<String, OperationPrepare> pairs = (Map.Entry)it.next();
                    OperationPrepare operation = pairs.getValue();

                    OperationsPost post = new OperationsPost();
                    post.clientId = SettingsHelper.getInstance(cxt).getString(SettingsHelper.CLIENT_ID);
                    post.operations.addAll(operation.operations);
                    // A blocking call, so this method must run off the main thread, as
                    // BackgroundOperations does.
                    OperationsResponse resp = WhiskService.getInstance(cxt).sendChecklistOperations(operation.checklist.id, post);

                    // The sent rows are deleted only after a response arrives; if the call throws,
                    // they stay queued for the next push.
                    if (resp != null) {
                        for (OperationPost op: operation.operations) {
                            try {
                                getDb().getOperationDao().deleteById(op.id);
                            } catch (SQLException e) {
                                ExHelper.log(1, "checklist_helper_delete_opp", e);
                            }
                        }
                    }

                    // The response is applied with mergeIds false, which updates category fields
                    // of existing rows without merging their status.
                    syncOperations(operation.checklist, resp, false);
                    it.remove();
                }
                catch (Exception ex) {
                    // A failure for one list is logged, and the loop goes on to the remaining
                    // lists.
                    Log.i("Checklist", "Can't send operations for: " + checklist.name + " - id: " + checklist.id);
                    Crashlytics.logException(ex);
                    ex.printStackTrace();
                }
            }
            sendingOperations = false;
            return operations.size();
        }
        catch (SQLException e) {
            ExHelper.log(1, "checklist_helper_send_opps", e);
            sendingOperations = false;
        }
        return 0;
    }

    /**
     * Applies a server response to one list. It upserts the returned recipes in one batch, then
     * upserts the returned items in another, and finally stores the new sync id. With mergeIds
     * true, which BackgroundSync uses for pulls, an existing row also merges the incoming status.
     * With false, which is used for push responses, only its category fields change.
     */
    public void syncOperations(final Checklist checklist, final OperationsResponse operation, final boolean mergeIds) {
        try {

            if (!operation.recipes.isEmpty()) {
                final Dao<RecipeSmall, String> recipeDao = getDb().getRecipeSmallDao();
                try {
                    recipeDao.callBatchTasks(new Callable<Void>() {
                        public Void call() throws Exception {
                            for (RecipeSmall recipe : operation.recipes) {
                                recipe.checklist = checklist;
                                recipe.prepareForDb();
                                recipeDao.createOrUpdate(recipe);
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // ORMLite's object cache is cleared so later queries read the rows just written.
                recipeDao.clearObjectCache();
            }

            final Dao<ChecklistItem, String> checklistItemDao = getDb().getChecklistItemDao();
            final Dao<ChecklistItemKey, String> keyDao = getDb().getChecklistItemKeyDao();


            try {
                checklistItemDao.callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for(ChecklistItem o: operation.operations) {
                            // The category status and id come from the nested analysis when one is
                            // present; the id is read only when hasCategory reports one.
                            if (o.categoryAnalysisContainer != null) {
                                o.categorised = o.categoryAnalysisContainer.status;
                                if (o.hasCategory())
                                    o.categoryId = o.categoryAnalysisContainer.categoryAnalysis.category.uuid;
                            }

                            o.checklist = checklist;
                            o.visible = true;
                            // Builds the id used to match the stored row.
                            o.createId();

                            ChecklistItem dbItem = checklistItemDao.queryForId(o.getId());
                            if (dbItem != null) {
                                if (mergeIds) {
                                    dbItem.rePopulateOpStatus();
                                    dbItem.mergeOperation(o);
                                    dbItem.opsIntoString();
                                }
                                // run categorisation logic
                                if (o.categoryAnalysisContainer != null) {
                                    dbItem.categoryId = o.categoryId;
                                    dbItem.categorised = o.categoryAnalysisContainer.status;
                                }
                                else
                                    dbItem.categorised = "PendingCategorisation";
                                checklistItemDao.update(dbItem);
                            } else {
                                // A new item is written with the DAOs already in use by this
                                // batch.
                                createNewItem(o, checklist, keyDao, checklistItemDao);
                            }
                        }
                        return null;
                    }
                });
                checklistItemDao.clearObjectCache();
                if (operation.operationSyncId != null) {
                    checklist.operationSyncId = operation.operationSyncId;
                    // A raw update changes only this column rather than rewriting the whole
                    // checklist row.
                    getDb().getChecklistDao().updateRaw("UPDATE checklist SET operationSyncId = ? WHERE id = ?", checklist.operationSyncId, checklist.id);
                }
                System.gc();
            }
            catch (Exception e) {
                ExHelper.log(1, "checklist_helper_sync_opps", e);
            }
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a response off the main thread. For a pulled response onPostExecute clears syncing
     * even when writing failed, so the next timer tick can pull again; a pushed one leaves the
     * flag to the pull in flight.
     */
    public class BackgroundSync extends AsyncTask<String, Void, Void>
    {
        Checklist checklist;
        OperationsResponse operation;
        Boolean mergeIds = true;

        public BackgroundSync(Checklist checklist, OperationsResponse operation, Boolean mergeIds) {
            this.checklist = checklist;
            this.operation = operation;
            this.mergeIds = mergeIds;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                syncOperations(checklist, operation, mergeIds);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list is refreshed only when the response carried items.
            if (operation.operations.size() > 0) {
                refreshAdapter();
            }
            if (mergeIds)
                syncing = false;
            super.onPostExecute(result);
        }
    }

    /**
     * Starts a background push of whatever is queued in the database.
     */
    public void startBackgroundSyncForOperations(ArrayList<Operation> operations) {
        new BackgroundOperations().execute(operations);
    }

    /**
     * Fills in the item's list, back-reference, serialised status and id, then upserts the key row
     * and then the item row. It takes the DAOs from its caller so it can run inside that caller's
     * batch. Unlike the two-argument form, it also sets the category fields.
     */
    private void createNewItem(ChecklistItem o, Checklist checklist, Dao<ChecklistItemKey, String> keyDao, Dao<ChecklistItem, String> itemDao) throws SQLException {
        o.checklist = checklist;
        o.key.checklistItem = o;
        o.opsIntoString();
        o.updateStatus();
        o.createId();
        if (o.categoryAnalysisContainer != null)
            o.categorised = o.categoryAnalysisContainer.status;
        if (o.hasCategory())
            o.categoryId = o.categoryAnalysisContainer.categoryAnalysis.category.uuid;

        keyDao.createOrUpdate(o.key);
        itemDao.createOrUpdate(o);
    }

    /**
     * Same writes as the four-argument form but through getDb, and without category handling.
     */
    private void createNewItem(ChecklistItem o, Checklist checklist) throws SQLException {
        o.checklist = checklist;
        o.key.checklistItem = o;
        o.opsIntoString();
        o.updateStatus();
        o.createId();

        getDb().getChecklistItemKeyDao().createOrUpdate(o.key);
        getDb().getChecklistItemDao().createOrUpdate(o);
    }

    /**
     * Queues an operation: the key points back to the operation itself, which compiles because
     * Operation is assignable to ChecklistItem. Then the key row and the operation row are
     * upserted.
     */
    private void createNewOperation(Operation o) throws SQLException {
        o.key.checklistItem = o;
        o.opsIntoString();
        o.updateStatus();
        o.createId();
        getDb().getChecklistItemKeyDao().createOrUpdate(o.key);
        getDb().getOperationDao().createOrUpdate(o);
    }

    public void createOperation(ChecklistItem item) {
        createOperation(item, false);
    }

    /**
     * Saves the item row first, then queues its operation, and pushes only when sync is true. A
     * database error is logged, and nothing is pushed.
     */
    public void createOperation(ChecklistItem item, Boolean sync) {
        Operation op = new Operation(item, true);
        try {
            item.opsIntoString();
            createNewItem(item, checklist);
            createNewOperation(op);


            if (sync) {
                new BackgroundOperations().execute(new ArrayList<Operation>());
            }
        }
        catch (SQLException e) {
            ExHelper.log(1, "checklist_helper_create_operation", e);
        }
    }

    /**
     * Uses createOrUpdate, so an item's newer operation takes its queued row's place.
     */
    private void saveOperations(final ArrayList<Operation> operations, final Checklist checklist) throws SQLException, Exception {
        getDb().getOperationDao().callBatchTasks(new Callable<Void>() {
            public Void call() throws SQLException {

                for(Operation o: operations) {
                    o.key.checklistItem = o;
                    o.checklist = checklist;
                    o.opsIntoString();
                    o.updateStatus();
                    o.createId();
                    // All rows are written inside one batch on the operation DAO.
                    getDb().getOperationDao().createOrUpdate(o);
                }
                return null;
            }
        });
    }

    /**
     * Upserts the items in one batch and then their keys in a second batch. The keys are collected
     * in the first pass, after createId has run on each item.
     */
    private void saveItems(final ArrayList<ChecklistItem> items, final Checklist checklist) throws SQLException, Exception {
        final ArrayList<ChecklistItemKey> keys = new ArrayList<ChecklistItemKey>();
        getDb().getChecklistItemDao().callBatchTasks(new Callable<Void>() {
            public Void call() throws SQLException {

                for(ChecklistItem o: items) {
                    o.checklist = checklist;
                    o.key.checklistItem = o;
                    o.opsIntoString();
                    o.updateStatus();
                    o.createId();
                    getDb().getChecklistItemDao().createOrUpdate(o);
                    keys.add(o.key);
                }
                return null;
            }
        });
        getDb().getChecklistItemKeyDao().callBatchTasks(new Callable<Void>() {
            public Void call() throws SQLException {
                for(ChecklistItemKey key: keys) {
                    getDb().getChecklistItemKeyDao().createOrUpdate(key);
                }
                return null;
            }
        });
    }
}
