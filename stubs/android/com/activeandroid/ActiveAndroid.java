// Stand-in for the ActiveAndroid ORM, which no registry serves: opens one SQLite database (named by the
// manifest's AA_DB_NAME meta-data) and creates each model's table on first use.
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ActiveAndroid {
    private static SQLiteDatabase db;
    private static final Set<String> tables = new HashSet<>();

    /**
     * Opens the database again on every call (closing the previous one), so a new Application can
     * initialise afresh.
     */
    public static synchronized void initialize(Context cxt) {
        if (db != null) {
            db.close();
        }
        tables.clear();
        String name = "Application.db";
        try {
            Bundle meta = cxt.getPackageManager().getApplicationInfo(cxt.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            if (meta != null) {
                name = meta.getString("AA_DB_NAME", name);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        db = cxt.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    public static SQLiteDatabase getDatabase() {
        return db;
    }

    public static void beginTransaction() {
        db.beginTransaction();
    }

    public static void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public static void endTransaction() {
        db.endTransaction();
    }

    /**
     * The @Column fields of the type and its superclasses, Model's "Id" included.
     */
    public static List<Field> getColumns(Class<?> type) {
        List<Field> columns = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(Column.class)) {
                    f.setAccessible(true);
                    columns.add(f);
                }
            }
        }
        return columns;
    }

    /**
     * The type's @Table name; the table is created if this is its first use since initialize.
     */
    public static synchronized String getTableName(Class<?> type) {
        String table = type.getAnnotation(Table.class).name();
        if (tables.add(table)) {
            StringBuilder sql = new StringBuilder();
            for (Field f : getColumns(type)) {
                String name = f.getAnnotation(Column.class).name();
                Class<?> t = f.getType();
                sql.append(sql.length() == 0 ? "" : ", ").append(name).append(name.equals("Id")
                        ? " INTEGER PRIMARY KEY AUTOINCREMENT" : t == String.class ? " TEXT"
                        : t == double.class || t == float.class ? " REAL" : " INTEGER");
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + sql + ")");
        }
        return table;
    }
}
