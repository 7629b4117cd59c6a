package ru.pelvaFen.wallpapers.auto;

import android.content.Context;

import com.activeandroid.query.Select;

import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.auto.entities.AutoWallpaperDetails;

/**
 * The auto wallpaper change settings: the on/off flags and the service type in the "main"
 * preferences, the interval and source in the single AutoWallpaperDetails row.
 */
public class AutoWallpaperHelper {

    /** Epoch seconds of the next booked change, written by WallController before each change. */
    static final String PREF_NEXT_CHANGE = "auto_next_change_time";
    static final String PREF_LOCK_CHANGE_WALL = "lock_change_wall";

    /** Seek bar index of the default 15 minutes in the settings screen's interval list. */
    static final int DEFAULT_POSITION = 14;

    public AutoWallpaperHelper() {
    }

    public static boolean isEnabled(Context context) {
        return pref(context).getBoolean(Pref.AutoWallpaper.AUTO_WALLPAPER_SETTINGS, false);
    }

    /**
     * Only stores the flag; the change starts or stops when WallTaskService.startTaskService runs
     * again.
     */
    public static void enabled(Context context, boolean enabled) {
        pref(context).saveBoolean(Pref.AutoWallpaper.AUTO_WALLPAPER_SETTINGS, enabled);
    }

    /** On: the wallpaper changes when the screen is unlocked instead of on a timer. */
    public static boolean getUnlockChangeWall(Context context) {
        return pref(context).getBoolean(Pref.AutoWallpaper.UNLOCK_CHANGE_WALL, false);
    }

    public static void setUnlockChangeWall(Context context, boolean value) {
        pref(context).saveBoolean(Pref.AutoWallpaper.UNLOCK_CHANGE_WALL, value);
    }

    /** On: the wallpaper also changes when the screen turns off (locks). */
    public static boolean getLockChangeWall(Context context) {
        return pref(context).getBoolean(PREF_LOCK_CHANGE_WALL, false);
    }

    public static void setLockChangeWall(Context context, boolean value) {
        pref(context).saveBoolean(PREF_LOCK_CHANGE_WALL, value);
    }

    /**
     * Pref.TypeOfService: 0 the app's own foreground service (default), 1 AlarmManager, 2 the job
     * scheduler.
     */
    public static int getTypeOfService(Context context) {
        // Default SEVEN, which WallTaskService runs as ForegroundService's own timer.
        return pref(context).getInt(Pref.TypeOfService.NAME, Pref.TypeOfService.SEVEN);
    }

    /**
     * Only stores the type; it takes effect at the next WallTaskService.startTaskService.
     */
    public void setTypeOfService(Context context, int type) {
        pref(context).saveInt(Pref.TypeOfService.NAME, type);
    }

    /**
     * Epoch seconds, not milliseconds; ForegroundService multiplies by 1000 before comparing with
     * the clock.
     */
    public static void setNextChengWall(Context context, long epochSeconds) {
        pref(context).saveLong(PREF_NEXT_CHANGE, epochSeconds);
    }

    /** 0 when no change has been booked yet. */
    public static long getNextChengWall(Context context) {
        return pref(context).getLong(PREF_NEXT_CHANGE, 0);
    }

    /**
     * The stored settings row, or an unsaved one with the defaults WallController also uses
     * (15 minutes, source downloads), so the caller never gets null.
     */
    public AutoWallpaperDetails getAutoWallpaperDetails() {
        // The first row, or null when the table is empty.
        AutoWallpaperDetails details = new Select().from(AutoWallpaperDetails.class).executeSingle();
        if (details == null) {
            // Not saved here; until a row is saved, getIntervalCheng keeps its own defaults.
            details = new AutoWallpaperDetails();
            details.setCount(15);
            // Value 0 means minutes in getIntervalCheng, so count 15 gives 900 s.
            details.setValue(0);
            details.setSource(1);
            details.setPosition(DEFAULT_POSITION);
        }
        return details;
    }

    private static PrefHelper pref(Context context) {
        return new PrefHelper(context, Pref.MAIN);
    }
}
