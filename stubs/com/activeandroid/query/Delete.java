// Stands in for ActiveAndroid 3.1 (com.activeandroid), which is not available; a small working
// ORM over android.database.sqlite with only what the project uses.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Start of a DELETE: new Delete().from(Type.class).where(...).execute(). */
public final class Delete {

    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
