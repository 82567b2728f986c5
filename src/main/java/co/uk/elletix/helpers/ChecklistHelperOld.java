/*
 * Keeps one current checklist in memory, in a local ORMLite database and on a remote API, and
 * shows it through a ChecklistAdapter. Local edits to items are written to the database first and
 * then pushed to the server by AsyncTasks. Server responses are merged back through saveChecklist
 * and redrawn through refreshChecklist. setup must fill the DAOs and Gson before any of this runs.
 * The checklist field must be set by a load or a refresh before any item or recipe call, since
 * every request URL is built from it. The database helper is acquired lazily and released with
 * killDb.
 */
package co.uk.elletix.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import co.uk.elletix.adapters.ChecklistAdapter;
import co.uk.elletix.data.API;
import co.uk.elletix.data.WhiskDB;
import co.uk.elletix.data.WhiskService;
import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.ChecklistItem;
import co.uk.elletix.models.ChecklistItemKey;
import co.uk.elletix.models.ChecklistListItem;
import co.uk.elletix.models.ChecklistsResponse;
import co.uk.elletix.models.RecipeSmall;
import co.uk.elletix.view.ListView;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChecklistHelperOld {
    Boolean firstLoad = true;
    /**
     * Stays null until getDb first runs, and is set back to null by killDb.
     */
    WhiskDB db = null;
    Context c;
    ConnectivityManager cm;
    ListView mListView;
    /**
     * The list on screen and the source of every request URL. Background tasks read it through
     * ChecklistHelperOld.this, so they use whatever list is current when they run.
     */
    Checklist checklist;
    /**
     * Created on the first setAdapter call and reset in place after that. Archive clears it so the
     * next load builds a new one.
     */
    ChecklistAdapter adapter;
    Gson gson;
    Dao<Checklist, String> checklistDao;
    Dao<ChecklistItem, String> itemDao;
    /**
     * Summaries from the last successful sync, empty until then. loadLastUsed opens the first one.
     */
    ArrayList<ChecklistListItem> checklists = new ArrayList<ChecklistListItem>();

    public ChecklistHelperOld(Context cxt, ListView listView) {
        mListView = listView;
        c = cxt;
        cm = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        setup();
    }

    /**
     * Leaves mListView null, so the first-time branch of setAdapter needs the other constructor.
     */
    public ChecklistHelperOld(Context cxt) {
        c = cxt;
        cm = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        setup();
    }

    /**
     * Gets the helper lazily. Each acquisition is matched by one release in killDb.
     */
    public WhiskDB getDb() {
        if (db == null) db = OpenHelperManager.getHelper(c, WhiskDB.class);
        return db;
    }

    public void killDb() {
        if (db != null) {
            // Releases the one acquisition made by getDb. Clearing db makes the next getDb call
            // acquire the helper again.
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    /**
     * Must run before any itemDao, checklistDao or gson use, so the constructors run it. If getting
     * a DAO throws, the error is printed and the DAOs keep their previous values.
     */
    private void setup() {
        if (gson == null) gson = GsonHelper.getWithExpose();
        try {
            checklistDao = getDb().getChecklistDao();
            itemDao = getDb().getDao(ChecklistItem.class);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only when a network is fully connected, which is stricter than isConnectedOrConnecting.
     * On success it stores the summaries and opens the first one. A failure does nothing.
     */
    public void syncCurrentChecklist() {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            Callback<ChecklistsResponse> cb = new Callback<ChecklistsResponse>() {

                @Override
                public void failure(RetrofitError error) {

                }

                @Override
                public void success(ChecklistsResponse resp, Response response) {
                    // Replaces the whole summary list with the server's list.
                    checklists = resp.checklists;
                    loadLastUsed();
                }
            };
            WhiskService.getInstance(c).getChecklists(cb);
        }
    }

    public void loadLastUsed() {
        // An empty list does nothing. Otherwise the first entry is treated as the last used list.
        if (checklists.size() > 0) {
            String id = checklists.get(0).id;
            loadChecklistOnline(id);
        }
    }

    /**
     * Fetches one checklist by id, makes it current and displays it, without saving it to the
     * database. A failure shows the error message in a toast.
     */
    public void loadChecklistOnline(String id) {
        Callback<Checklist> cb = new Callback<Checklist>() {

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(c, error.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void success(Checklist checklist, Response response) {
                setChecklist(checklist);
                setAdapter();
            }
        };
        WhiskService.getInstance(c).getChecklist(id, cb);
    }

    /**
     * Displays a checklist that is already built, without touching the database or the network.
     */
    public void refreshChecklist(Checklist checklist) {
        setChecklist(checklist);
        setAdapter();
    }

    public void refreshChecklist() {
        loadOfflineList();
    }

    /**
     * Runs setup again in case the DAOs were not obtained earlier, then shows the first stored
     * checklist. With an empty table get(0) throws, the exception is printed and the current list
     * stays unchanged.
     */
    private void loadOfflineList() {
        try {
            setup();
            Checklist dbChecklist = checklistDao.queryForAll().get(0);
            if (dbChecklist != null) {
                setChecklist(dbChecklist);
                setAdapter();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setChecklist(Checklist checklist) {
        this.checklist = checklist;
    }

    /**
     * A null checklist does nothing. The first call attaches a new adapter to the list view. Later
     * calls reset the same adapter with the new checklist and the current sort mode.
     */
    private void setAdapter() {
        if (checklist != null) {
            if (adapter == null) {
                adapter = new ChecklistAdapter(c, ChecklistAdapter.CURRENT_SORT_MODE);
                adapter.setChecklist(checklist);
                mListView.setAdapter(adapter);
            } else {
                adapter.reset(checklist, ChecklistAdapter.CURRENT_SORT_MODE);
            }
        }
    }

    public void navToRecipe(ChecklistItem item) {
        // Only items whose key names a recipe are looked up. A database error is printed.
        if (item.key.recipe != null) {
            try {
                RecipeSmall recipe = getDb().getRecipeSmallDao().queryForId(item.key.recipe);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    public ChecklistAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * Writes every item and recipe of the checklist, linking each back to it, then writes the
     * checklist and re-reads it from the database. With fullList true, stored items whose ids are
     * missing from the incoming list are deleted, so the database mirrors the server. For example,
     * stored a, b, c with incoming a, b deletes c. With false, extra local items stay. An
     * SQLException returns null, and any rows written before it stay written.
     */
    private Checklist saveChecklist(Checklist checklist, Boolean fullList) {
        Checklist dbChecklist = null;
        try {
            ArrayList<String> checklistItemRef = new ArrayList<String>();
            for (ChecklistItem item : checklist.getItems()) {
                item.checklist = checklist;
                // Items received from the server are marked as not local.
                item.setLocalItem(false);
                itemDao.createOrUpdate(item);
                checklistItemRef.add(item.getId());
            }
            Dao<RecipeSmall, String> recipeDao = getDb().getDao(RecipeSmall.class);
            for (RecipeSmall recipe : checklist.getRecipes()) {
                recipe.setChecklist(checklist);
                // The first image becomes recipe.image. A recipe with no images throws
                // IndexOutOfBoundsException, which this catch does not handle, so it reaches the
                // caller.
                recipe.image = recipe.getImages().get(0);
                recipeDao.createOrUpdate(recipe);
            }
            checklistDao.createOrUpdate(checklist);
            // Re-reads the checklist so the result reflects what is stored, including items that
            // were already in the database.
            dbChecklist = checklistDao.queryForId(checklist.id);
            if (fullList) {
                Boolean hasMoreChanges = false;
                for (ChecklistItem item : dbChecklist.getItems()) {
                    if (!checklistItemRef.contains(item.getId())) {
                        itemDao.delete(item);
                        hasMoreChanges = true;
                    }
                }
                // The list is read again only when something was deleted, so the returned list no
                // longer holds the removed items.
                if (hasMoreChanges && fullList) {
                    dbChecklist = checklistDao.queryForId(checklist.id);
                }
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            dbChecklist = null;
        }
        return dbChecklist;
    }

    /**
     * Empty text is ignored. The new item is marked local, added to the in-memory checklist and
     * the database, and then posted by AddItemOnline, which swaps it for the server's copy. Any
     * exception is swallowed, including the one thrown when no checklist is current.
     */
    public void addItem(String text) {
        try {
            if (!"".equals(text)) {
                Dao<ChecklistItem, String> itemDao = getDb().getDao(ChecklistItem.class);
                Calendar calendar = Calendar.getInstance();
                ChecklistItem item = new ChecklistItem();
                item.checklist = checklist;
                item.key = new ChecklistItemKey();
                item.key.text = text;
                item.createId();
                item.setChecked(false);
                item.setLocalItem(true);
                item.createdAt = calendar.getTime();
                long MAX_ID = 123456789L;
                Random r = new Random();
                long id = (long) (r.nextDouble() * MAX_ID);
                checklist.getItems().add(item);
                itemDao.createOrUpdate(item);
                // Re-reads the item so the task receives the stored row.
                ChecklistItem dbItem = itemDao.queryForId(item.getId());
                new AddItemOnline().execute(dbItem);
            }
        } catch (Exception ex) {

        }
    }

    public void archive(Checklist checklist) {
        try {
            // The toast appears as soon as the task starts. The outcome only shows later, in
            // Archive.onPostExecute.
            new Archive().execute(checklist);
            Toast.makeText(c, "Archiving list", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
        }
    }

    /**
     * Deletes the local row first and then tells the server in the background. True means only
     * that the local delete worked. An id with no stored row makes queryForId return null, the
     * dereference throws, and the method returns false.
     */
    public Boolean deleteItem(ChecklistItem item) {
        Boolean success = false;
        try {
            ChecklistItem dbItem = itemDao.queryForId(item.getId());
            dbItem.setChecked(true);
            itemDao.delete(dbItem);
            new DeleteItemOnline().execute(dbItem);
            success = true;
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    /**
     * Only the checked state and the text are copied onto the stored row, and other fields of the
     * argument are ignored. True means the local update worked. The server update may still fail
     * later.
     */
    public Boolean updateItem(ChecklistItem item) {
        Boolean success = false;
        try {
            ChecklistItem dbItem = itemDao.queryForId(item.getId());
            dbItem.setChecked(item.getChecked());
            dbItem.key.text = item.key.text;
            itemDao.update(dbItem);
            new UpdateItem().execute(dbItem);
            success = true;
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    public void addRecipe(String recipeUrl) {
        Toast.makeText(c, "Adding Recipe", Toast.LENGTH_SHORT).show();
        new AddRecipe().execute(recipeUrl);
    }

    /**
     * Returns true as soon as the task is queued, so the calling thread never waits on the
     * network. The task swallows its own errors, so true does not mean the server accepted the
     * change.
     */
    public Boolean deleteRecipe(String recipeUrl) {
        Boolean success = false;
        try {
            new DeleteRecipeTask().execute(recipeUrl);
            success = true;
        } catch (Exception ex) {
            success = false;
        }
        return success;
    }

    /**
     * Removes the recipe locally, then posts its URL to the server and ignores any errors.
     * onPostExecute always reloads the list from the database, whatever happened.
     */
    public class DeleteRecipeTask extends AsyncTask<String, Void, Checklist> {
        @Override
        protected Checklist doInBackground(String... values) {
            try {
                getDb().deleteChecklistRecipe(values[0]);
                JSONObject json = new JSONObject();
                json.put("url", values[0]);
                API.sendData(c, checklist.queryForDeleteRecipe(), "POST", json.toString());
            } catch (Exception ex) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Checklist result) {
            refreshChecklist();
            super.onPostExecute(result);
        }
    }

    /**
     * Posts the recipe URL. The server replies with a checklist, which is merged with fullList
     * false so local items that are not in the reply stay.
     */
    private class AddRecipe extends AsyncTask<String, Void, Checklist> {

        @Override
        protected Checklist doInBackground(String... values) {
            Checklist checklist = null;
            try {
                JSONObject json = new JSONObject();
                json.put("url", values[0]);
                String url = ChecklistHelperOld.this.checklist.queryForAddRecipe();
                String response = API.sendData(c, url, "POST", json.toString());
                Checklist mergeList = gson.fromJson(response, Checklist.class);
                checklist = saveChecklist(mergeList, false);
            } catch (Exception ex) {

            }
            return checklist;
        }

        @Override
        protected void onPostExecute(Checklist result) {
            // A null result, from a failed request or save, keeps the current checklist.
            if (result != null) {
                refreshChecklist(result);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the item with a PUT and uses the parsed reply only to spot failure. The reply is
     * neither saved nor shown. A failure or an unparsable reply shows a toast.
     */
    private class UpdateItem extends AsyncTask<ChecklistItem, Void, Checklist> {
        @Override
        protected Checklist doInBackground(ChecklistItem... values) {
            Checklist checklist = null;
            try {
                ChecklistItem item = values[0];
                String itemJson = gson.toJson(values[0], ChecklistItem.class);
                JSONObject json = new JSONObject(itemJson);
                // Replaces whatever Gson wrote for createdAt with milliseconds since the epoch.
                json.put("createdAt", item.createdAt.getTime());
                // Builds the item URL from the items query and the id. For example, ".../items"
                // with id "abc" gives ".../items/abc".
                String queryUpdateItem = ChecklistHelperOld.this.checklist.queryForItems() + "/" + values[0].getId();
                String data = API.sendData(c, queryUpdateItem, "PUT", json.toString());
                checklist = gson.fromJson(data, Checklist.class);
            } catch (Exception ex) {
            }
            return checklist;
        }

        @Override
        protected void onPostExecute(Checklist checklist) {
            if (checklist == null) {
                Toast.makeText(c, "Problem updating item", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class DeleteItemOnline extends AsyncTask<ChecklistItem, Void, Boolean> {
        @Override
        protected Boolean doInBackground(ChecklistItem... values) {
            Boolean success = false;
            try {
                JSONObject json = new JSONObject();
                // The body carries both the item id and the checklist id.
                json.put("itemId", values[0].getId());
                json.put("id", ChecklistHelperOld.this.checklist.id);
                String queryDeleteItem = ChecklistHelperOld.this.checklist.queryForDeleteItem();
                API.sendData(c, queryDeleteItem, "POST", json.toString());
                success = true;
            } catch (Exception ex) {
                success = false;
            }
            return success;
        }
    }

    /**
     * Posts the whole checklist as JSON. On success the local checklist row is deleted, the
     * adapter is dropped, and the server's current list is loaded to take its place.
     */
    private class Archive extends AsyncTask<Checklist, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Checklist... values) {
            Boolean success = false;
            try {
                String checklistJson = gson.toJson(values[0], Checklist.class);
                API.sendData(c, checklist.queryForArchive(), "POST", checklistJson);
                success = true;
            } catch (Exception ex) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    checklistDao.deleteById(ChecklistHelperOld.this.checklist.id);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // Clearing the adapter makes setAdapter build a new one for the list that replaces
                // the archived one.
                ChecklistHelperOld.this.adapter = null;
                new LoadOnlineChecklist().execute("");
            }
            super.onPostExecute(result);
        }
    }

    private class AddItemOnline extends AsyncTask<ChecklistItem, Void, Checklist> {
        @Override
        protected Checklist doInBackground(ChecklistItem... values) {
            Checklist checklist = null;
            try {
                // Posts the item's type, text and checklist id, deletes the local copy, and merges
                // the server's checklist with fullList false. Any failure returns null, so nothing
                // is redrawn.
                Dao<ChecklistItem, String> itemDao = getDb().getDao(ChecklistItem.class);
                ChecklistItem dbItem = null;
                ChecklistItem item = values[0];
                JSONObject json = new JSONObject();
                json.put("itemType", item.getItemType());
                json.put("text", item.key.text);
                json.put("id", ChecklistHelperOld.this.checklist.id);
                String data = API.sendData(c, ChecklistHelperOld.this.checklist.queryForAddItem(), "POST", json.toString());
                Checklist serverChecklist = gson.fromJson(data, Checklist.class);
                dbItem = itemDao.queryForId(item.getId()); //Get local copy, delete it and create an online one
                itemDao.delete(dbItem);
                checklist = saveChecklist(serverChecklist, false);
            } catch (Exception ex) {
            }
            return checklist;
        }

        @Override
        protected void onPostExecute(Checklist result) {
            if (result != null) {
                refreshChecklist(result);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fetches the current list from the server and saves it with fullList true, which deletes any
     * local items the server no longer has. The string argument is ignored.
     */
    private class LoadOnlineChecklist extends AsyncTask<String, Void, Checklist> {

        @Override
        protected Checklist doInBackground(String... values) {
            Checklist checklist = null;
            try {
                String data = API.getData(c, "v2/checklists/_current");
                checklist = gson.fromJson(data, Checklist.class);
                checklist = saveChecklist(checklist, true);
            } catch (Exception ex) {
                checklist = null;
            }
            return checklist;
        }

        @Override
        protected void onPostExecute(Checklist result) {
            if (result != null) {
                Toast.makeText(c, "Online list synced", Toast.LENGTH_SHORT).show();
                refreshChecklist(result);
            }
            super.onPostExecute(result);
        }
    }

}
