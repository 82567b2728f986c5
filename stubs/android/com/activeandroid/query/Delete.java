// Stand-in for the ActiveAndroid ORM's Delete query, which no registry serves.
package com.activeandroid.query;

import com.activeandroid.Model;

public class Delete {
    public From from(Class<? extends Model> type) {
        return new From(type, true);
    }
}
