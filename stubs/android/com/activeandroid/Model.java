// Stand-in for the ActiveAndroid ORM's Model, which no registry serves: a row with an "Id" that save()
// inserts or replaces. A Model-typed field is stored as that row's id.
package com.activeandroid;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;
import java.util.List;

public abstract class Model {
    @Column(name = "Id")
    private Long mId;

    public Long getId() {
        return mId;
    }

    public Long save() {
        String table = ActiveAndroid.getTableName(getClass());
        List<Field> columns = ActiveAndroid.getColumns(getClass());
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Field f : columns) {
            names.append(names.length() == 0 ? "" : ", ").append(f.getAnnotation(Column.class).name());
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        // ActiveAndroid inserts only when the id is null and otherwise updates that row; this stub
        // sends every save through one INSERT OR REPLACE.
        SQLiteStatement statement = ActiveAndroid.getDatabase().compileStatement(
                "INSERT OR REPLACE INTO " + table + " (" + names + ") VALUES (" + marks + ")");
        try {
            for (int i = 0; i < columns.size(); i++) {
                Object value = columns.get(i).get(this);
                DatabaseUtils.bindObjectToProgram(statement, i + 1,
                        value instanceof Model ? ((Model) value).getId() : value);
            }
            mId = statement.executeInsert();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            statement.close();
        }
        return mId;
    }
}
