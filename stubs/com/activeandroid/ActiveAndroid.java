// Stands in for ActiveAndroid 3.1 (com.activeandroid), which is not available; a small working
// ORM over android.database.sqlite with only what the project uses.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry point: reads the database name, version and model classes from the manifest meta-data
 * AA_DB_NAME, AA_DB_VERSION and AA_MODELS (comma-separated class names) and creates the tables.
 */
public final class ActiveAndroid {
    static final String TAG = "ActiveAndroid";

    private static final String AA_DB_NAME = "AA_DB_NAME";
    private static final String AA_DB_VERSION = "AA_DB_VERSION";
    private static final String AA_MODELS = "AA_MODELS";

    private ActiveAndroid() {
    }

    /**
     * Opens (and creates if needed) the database. Calling it again, e.g. for a new Application in a
     * test, closes the previous database first.
     */
    public static void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Bundle meta = null;
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (Exception e) {
            Log.w(TAG, "No manifest meta-data", e);
        }
        if (meta == null) meta = new Bundle();

        String dbName = meta.get(AA_DB_NAME) != null ? String.valueOf(meta.get(AA_DB_NAME)) : "Application.db";
        int dbVersion = 1;
        if (meta.get(AA_DB_VERSION) != null) {
            try {
                dbVersion = Integer.parseInt(String.valueOf(meta.get(AA_DB_VERSION)).trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "Bad " + AA_DB_VERSION + ", using 1");
            }
        }

        // Without AA_MODELS no model is registered here. ActiveAndroid instead scans the app's
        // classes for Model subclasses. Unlisted models get a table on first use.
        List<Class<? extends Model>> models = new ArrayList<>();
        if (meta.get(AA_MODELS) != null) {
            for (String name : String.valueOf(meta.get(AA_MODELS)).split(",")) {
                name = name.trim();
                if (name.isEmpty()) continue;
                try {
                    models.add(Class.forName(name, false, app.getClassLoader()).asSubclass(Model.class));
                } catch (ClassNotFoundException | ClassCastException e) {
                    Log.e(TAG, "Model class not usable: " + name, e);
                }
            }
        }

        Cache.initialize(app, dbName, dbVersion, models);
    }

    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }

    public static void beginTransaction() {
        Cache.openDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Cache.openDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Cache.openDatabase().endTransaction();
    }
}
