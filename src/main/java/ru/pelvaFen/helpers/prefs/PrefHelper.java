package ru.pelvaFen.helpers.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Thin wrapper over one SharedPreferences file. Writes are committed at once, so a value saved
 * here is readable right after the call, also from a fresh PrefHelper on the same file, and is
 * on disk even if the process dies next (e.g. inside the crash handler).
 */
public class PrefHelper {

    /**
     * One preferences file per instance, opened in MODE_PRIVATE.
     */
    private final SharedPreferences mPreferences;

    public PrefHelper(Context context, String fileName) {
        mPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void saveInt(String key, int value) {
        // commit writes on the calling thread before returning; its boolean result is not checked.
        mPreferences.edit().putInt(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public void saveLong(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    /**
     * A null value removes the key, so a later getString returns the caller's default.
     */
    public void saveString(String key, String value) {
        if (value == null) {
            // The key is removed rather than stored as null.
            mPreferences.edit().remove(key).commit();
        } else {
            mPreferences.edit().putString(key, value).commit();
        }
    }

    /**
     * Getters throw ClassCastException when the key holds a value of another type.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }
}
