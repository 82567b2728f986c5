// Stand-in for the ActiveAndroid ORM's Select query, which no registry serves.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Select {
    public From from(Class<? extends Model> type) {
        return new From(type, false);
    }
}
