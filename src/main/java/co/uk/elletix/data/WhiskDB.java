/*
 * Opens the app's SQLite file through ORMLite and creates each table listed in TABLES on first
 * open. It hands out DAOs for five of those tables. deleteChecklistRecipe combines the recipe, key
 * and item DAOs to drop a recipe together with the items linked to it through their keys.
 */
package co.uk.elletix.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import co.uk.elletix.models.Checklist;
import co.uk.elletix.models.ChecklistItem;
import co.uk.elletix.models.ChecklistItemKey;
import co.uk.elletix.models.Operation;
import co.uk.elletix.models.RecipeSmall;
import co.uk.elletix.models.Site;
import co.uk.elletix.models.SiteImages;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The ORMLite database of checklists, their items and recipes, and the queue of offline
 * operations. Products and categories live in ActiveAndroid's own file.
 */
public class WhiskDB extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "whisk.db";
    /**
     * Passed to the helper; raising it makes SQLite call onUpgrade with the old and new numbers on
     * the next open.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Tables are created in this order, and each class's ORMLite annotations define its columns.
     */
    private static final Class<?>[] TABLES = {Checklist.class, ChecklistItem.class, ChecklistItemKey.class,
            Operation.class, RecipeSmall.class, Site.class, SiteImages.class};

    public WhiskDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // IfNotExists makes the create a no-op for a table that already exists.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // onCreate cannot declare SQLException, so a failure is rethrown unchecked and escapes
            // the database open.
            throw new RuntimeException(e);
        }
    }

    /**
     * Version 1 is the only version, so there is nothing to upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public Dao<Checklist, String> getChecklistDao() throws SQLException {
        return getDao(Checklist.class);
    }

    public Dao<ChecklistItem, String> getChecklistItemDao() throws SQLException {
        return getDao(ChecklistItem.class);
    }

    public Dao<ChecklistItemKey, String> getChecklistItemKeyDao() throws SQLException {
        return getDao(ChecklistItemKey.class);
    }

    public Dao<Operation, String> getOperationDao() throws SQLException {
        return getDao(Operation.class);
    }

    public Dao<RecipeSmall, String> getRecipeSmallDao() throws SQLException {
        return getDao(RecipeSmall.class);
    }

    /**
     * Deletes the stored recipe with this url and every item whose key names it.
     */
    public void deleteChecklistRecipe(String recipeUrl) throws SQLException {
        // When no recipe is stored under this url, nothing is deleted here and the item deletion
        // still runs.
        getRecipeSmallDao().deleteById(recipeUrl);
        QueryBuilder<ChecklistItemKey, String> keys = getChecklistItemKeyDao().queryBuilder();
        // The subquery selects the ids of keys whose recipe column equals the url. SelectArg binds
        // the url as a parameter instead of pasting it into the SQL.
        keys.selectColumns("id").where().eq("recipe", new SelectArg(recipeUrl));
        DeleteBuilder<ChecklistItem, String> items = getChecklistItemDao().deleteBuilder();
        // The delete removes items whose key_id is among those ids, all in a single DELETE
        // statement with the subquery.
        items.where().in("key_id", keys);
        items.delete();
    }
}
