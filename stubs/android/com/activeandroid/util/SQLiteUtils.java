// Stand-in for the ActiveAndroid ORM's SQLiteUtils, which no registry serves: runs SQL and maps each row
// to a model by its @Column names.
package com.activeandroid.util;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SQLiteUtils {

    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> rawQuery(Class<? extends Model> type, String sql, String[] args) {
        // Creates the table on first use; real ActiveAndroid creates every model's table when it
        // opens the database.
        ActiveAndroid.getTableName(type);
        List<Field> columns = ActiveAndroid.getColumns(type);
        List<T> rows = new ArrayList<>();
        Cursor c = ActiveAndroid.getDatabase().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                T row = (T) type.getDeclaredConstructor().newInstance();
                for (Field f : columns) {
                    int i = c.getColumnIndex(f.getAnnotation(Column.class).name());
                    if (c.isNull(i)) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    Object value;
                    if (t == String.class) {
                        value = c.getString(i);
                    } else if (t == double.class) {
                        value = c.getDouble(i);
                    } else if (t == float.class) {
                        value = c.getFloat(i);
                    } else if (t == int.class) {
                        value = c.getInt(i);
                    } else if (t == boolean.class) {
                        value = c.getInt(i) != 0;
                    } else if (Model.class.isAssignableFrom(t)) {
                        value = new Select().from(t.asSubclass(Model.class)).where("Id = ?", c.getLong(i)).executeSingle();
                    } else {
                        // Boxed fields such as Integer get a Long here, unlike ActiveAndroid,
                        // which reads each boxed type as itself.
                        value = c.getLong(i);
                    }
                    f.set(row, value);
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            c.close();
        }
        return rows;
    }
}
