// Stands in for ActiveAndroid 3.1 (com.activeandroid), which is not available; a small working
// ORM over android.database.sqlite with only what the project uses.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the application context, the open database and the table description of each model.
 */
public final class Cache {
    private static Context sContext;
    private static DatabaseHelper sHelper;
    private static final Map<Class<? extends Model>, TableInfo> sTables = new HashMap<>();

    private Cache() {
    }

    static synchronized void initialize(Context context, String dbName, int dbVersion,
                                        List<Class<? extends Model>> models) {
        // A second call closes and reopens the database here, unlike ActiveAndroid, whose Cache
        // ignores initialize while already initialized.
        dispose();
        sContext = context;
        for (Class<? extends Model> type : models) {
            sTables.put(type, new TableInfo(type));
        }
        sHelper = new DatabaseHelper(context, dbName, dbVersion, new ArrayList<>(sTables.values()));
        // Opening here runs onCreate at once, so every registered table exists from the start.
        sHelper.getWritableDatabase();
    }

    static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sTables.clear();
        sContext = null;
    }

    /**
     * The application context given to ActiveAndroid.initialize. Before that, the current
     * Application of the process is returned, if there is one.
     */
    public static Context getContext() {
        Context context = sContext;
        if (context != null) return context;
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) return (Context) app;
        } catch (Exception ignored) {
        }
        return null;
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * A model missing from AA_MODELS gets its table created on first use.
     */
    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sTables.put(type, info);
            if (sHelper != null) {
                sHelper.getWritableDatabase().execSQL(info.getCreateSql());
            }
        }
        return info;
    }

    public static String getTableName(Class<? extends Model> type) {
        return getTableInfo(type).getTableName();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        private final List<TableInfo> mTables;

        DatabaseHelper(Context context, String name, int version, List<TableInfo> tables) {
            super(context, name, null, version);
            mTables = tables;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        /**
         * Unlike ActiveAndroid, no SQL files from assets/migrations are run on upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration scripts: tables that are new in this version are created.
            createTables(db);
        }

        private void createTables(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                for (TableInfo info : mTables) {
                    db.execSQL(info.getCreateSql());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
