// Stands in for ActiveAndroid 3.1 (com.activeandroid), which is not available; a small working
// ORM over android.database.sqlite with only what the project uses.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Base class of a table row. The row id is transient so Gson and Parcel code never see it; a
 * model built by Gson or by its constructor has no id, and save() inserts it as a new row.
 */
public abstract class Model {
    private transient Long mId = null;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /** Deletes this row by its id; nothing happens for an unsaved model. */
    public final void delete() {
        if (mId == null) return;
        TableInfo info = Cache.getTableInfo(getClass());
        Cache.openDatabase().delete(info.getTableName(), TableInfo.ID_NAME + " = ?",
                new String[]{String.valueOf(mId)});
        mId = null;
    }

    /**
     * Inserts the row (and keeps the new id) when it has no id yet, otherwise updates the row with
     * that id. Returns the id, or -1 when the insert failed.
     */
    public Long save() {
        TableInfo info = Cache.getTableInfo(getClass());
        SQLiteDatabase db = Cache.openDatabase();
        ContentValues values = new ContentValues();
        try {
            for (Field field : info.getFields()) {
                putValue(values, info.getColumnName(field), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (mId == null) {
            mId = db.insert(info.getTableName(), null, values);
        } else {
            db.update(info.getTableName(), values, TableInfo.ID_NAME + " = ?", new String[]{String.valueOf(mId)});
        }
        return mId;
    }

    /** Fills the id and the column fields from the current cursor row. */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo info = Cache.getTableInfo(getClass());
        int idIndex = cursor.getColumnIndex(TableInfo.ID_NAME);
        if (idIndex >= 0 && !cursor.isNull(idIndex)) mId = cursor.getLong(idIndex);
        try {
            for (Field field : info.getFields()) {
                int index = cursor.getColumnIndex(info.getColumnName(field));
                if (index < 0) continue;
                // Only int, long, boolean, float, double and String fields are read. ActiveAndroid
                // also loads enums, byte[] and Model references, which are left unchanged here.
                Class<?> type = field.getType();
                if (cursor.isNull(index)) {
                    // Primitive fields keep their default value.
                    if (!type.isPrimitive()) field.set(this, null);
                } else if (type == int.class || type == Integer.class) {
                    field.set(this, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(this, cursor.getLong(index));
                } else if (type == boolean.class || type == Boolean.class) {
                    field.set(this, cursor.getInt(index) != 0);
                } else if (type == float.class || type == Float.class) {
                    field.set(this, cursor.getFloat(index));
                } else if (type == double.class || type == Double.class) {
                    field.set(this, cursor.getDouble(index));
                } else if (type == String.class) {
                    field.set(this, cursor.getString(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else {
            // Other types are stored as their toString() text. ActiveAndroid stores a Model
            // reference by its id.
            values.put(column, value.toString());
        }
    }

    @Override
    public String toString() {
        return Cache.getTableName(getClass()) + "@" + mId;
    }
}
