// Stand-in for the ActiveAndroid ORM's query chain, which no registry serves: builds SQL on the model's
// table with the where arguments bound as parameters.
package com.activeandroid.query;

import android.database.DatabaseUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.util.SQLiteUtils;

import java.util.Collections;
import java.util.List;

public class From {
    private final Class<? extends Model> type;
    private final boolean delete;
    private String where;
    private String[] args;
    private String orderBy = "";

    From(Class<? extends Model> type, boolean delete) {
        this.type = type;
        this.delete = delete;
    }

    public From where(String clause, Object... args) {
        where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            this.args[i] = String.valueOf(args[i]);
        }
        return this;
    }

    public From orderBy(String order) {
        orderBy += (orderBy.isEmpty() ? " ORDER BY " : ", ") + order;
        return this;
    }

    /**
     * The matching rows; a Delete removes them instead and gives an empty list.
     */
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.getDatabase().delete(ActiveAndroid.getTableName(type), where, args);
            return Collections.emptyList();
        }
        return SQLiteUtils.rawQuery(type, sql("*") + orderBy, args);
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = SQLiteUtils.rawQuery(type, sql("*") + orderBy + " LIMIT 1", args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        return (int) DatabaseUtils.longForQuery(ActiveAndroid.getDatabase(), sql("COUNT(*)"), args);
    }

    private String sql(String columns) {
        return "SELECT " + columns + " FROM " + ActiveAndroid.getTableName(type)
                + (where == null ? "" : " WHERE " + where);
    }
}
