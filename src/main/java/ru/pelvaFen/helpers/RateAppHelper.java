package ru.pelvaFen.helpers;

import android.content.Context;
import android.util.Log;

import com.activeandroid.Cache;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;

/**
 * Keeps the counters the "rate the app" prompt is based on, in the Pref.RATE_APP file. It needs
 * no Context from the caller: it runs before FonApplication.getInstance() is set and inside the
 * uncaught-exception handler, so it takes the application context from Cache and never throws.
 */
public class RateAppHelper {

    private static final String TAG = "RateAppHelper";

    public static final int EVENT_LIKE = 1;
    public static final int EVENT_WALLPAPER_SET = 2;
    public static final int EVENT_APP_START = 3;

    static final String KEY_COUNT_LIKE = "count_like";
    static final String KEY_COUNT_WALLPAPER_SET = "count_wallpaper_set";
    static final String KEY_COUNT_APP_START = "count_app_start";
    static final String KEY_LAST_EVENT_TIME = "last_event_time";
    static final String KEY_WAS_ERROR = "was_error";
    static final String KEY_LAST_ERROR_TIME = "last_error_time";
    static final String KEY_WAS_RATE = "was_rate";

    /** App starts before the prompt may be offered. */
    static final int MIN_APP_STARTS = 3;
    /** Time in seconds since the app first reached the server (FonApplication.TIME_APP_RUNNING). */
    static final long MIN_USE_SECONDS = 3 * 24 * 60 * 60;
    /** After a crash the prompt waits this long. */
    static final long ERROR_PAUSE_MS = 3 * 24 * 60 * 60 * 1000L;

    /**
     * Counts one event: 1 a like, 2 a wallpaper set, 3 an app start. Other codes are ignored.
     */
    public static void logEvent(int event) {
        String key;
        switch (event) {
            case EVENT_LIKE:
                key = KEY_COUNT_LIKE;
                break;
            case EVENT_WALLPAPER_SET:
                key = KEY_COUNT_WALLPAPER_SET;
                break;
            case EVENT_APP_START:
                key = KEY_COUNT_APP_START;
                break;
            // Unknown codes return before the preferences are touched.
            default:
                return;
        }
        try {
            PrefHelper pref = pref();
            if (pref == null) return;
            pref.saveInt(key, pref.getInt(key, 0) + 1);
            // The time of the last event is updated for every kind of event.
            pref.saveLong(KEY_LAST_EVENT_TIME, System.currentTimeMillis());
        } catch (Throwable e) {
            Log.w(TAG, "logEvent " + event, e);
        }
    }

    /**
     * Marks that the app crashed (called from the uncaught-exception handler), with the time.
     */
    public static void setWasError() {
        try {
            PrefHelper pref = pref();
            if (pref == null) return;
            pref.saveBoolean(KEY_WAS_ERROR, true);
            pref.saveLong(KEY_LAST_ERROR_TIME, System.currentTimeMillis());
        } catch (Throwable e) {
            Log.w(TAG, "setWasError", e);
        }
    }

    /**
     * Records that the user has not rated the app yet (the server asked for a rating), so the
     * prompt may be offered again.
     */
    public static void setWasntRate() {
        try {
            PrefHelper pref = pref();
            if (pref == null) return;
            pref.saveBoolean(KEY_WAS_RATE, false);
        } catch (Throwable e) {
            Log.w(TAG, "setWasntRate", e);
        }
    }

    /**
     * Records that the user has answered the rating prompt (or went to rate the app).
     */
    public static void setWasRate() {
        try {
            PrefHelper pref = pref();
            if (pref == null) return;
            pref.saveBoolean(KEY_WAS_RATE, true);
        } catch (Throwable e) {
            Log.w(TAG, "setWasRate", e);
        }
    }

    /**
     * Whether the "rate the app" prompt may be offered: not answered yet, the app started at
     * least MIN_APP_STARTS times and in use for MIN_USE_SECONDS, and no crash in the last
     * ERROR_PAUSE_MS.
     */
    public static boolean isNeedShowRate() {
        try {
            PrefHelper pref = pref();
            // Once the prompt is answered it is never offered again, until setWasntRate clears the
            // flag.
            if (pref == null || pref.getBoolean(KEY_WAS_RATE, false)) return false;
            if (pref.getInt(KEY_COUNT_APP_START, 0) < MIN_APP_STARTS) return false;
            long now = System.currentTimeMillis();
            // TIME_APP_RUNNING is in seconds while now is in milliseconds, hence the division. A
            // value of 0 or less means not known yet, so no prompt. Example: 200000 seconds of use
            // is below 259200, so no prompt.
            if (FonApplication.TIME_APP_RUNNING <= 0 || now / 1000 - FonApplication.TIME_APP_RUNNING < MIN_USE_SECONDS) {
                return false;
            }
            // was_error is never cleared here, so only the time of the last crash decides. A crash
            // more than 3 days ago no longer blocks the prompt.
            return !pref.getBoolean(KEY_WAS_ERROR, false) || now - pref.getLong(KEY_LAST_ERROR_TIME, 0) > ERROR_PAUSE_MS;
        } catch (Throwable e) {
            Log.w(TAG, "isNeedShowRate", e);
            return false;
        }
    }

    private static PrefHelper pref() {
        Context context = Cache.getContext();
        // Cache may not be initialised yet; the application instance is the fallback. With neither
        // available, every method does nothing or returns false.
        if (context == null) context = FonApplication.getInstance();
        return context != null ? new PrefHelper(context, Pref.RATE_APP) : null;
    }
}
