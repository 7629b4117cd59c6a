/*
 * Reads and writes the weekly best-wallpaper preferences in the MAIN preference store. It also
 * starts or stops the weekly alarm through its own BestWallpaperWeekAlarmReceiver instance.
 * BestWeekWallController uses isEnabled, isLastID and setLastID to skip an image it has already
 * announced.
 */
package ru.pelvaFen.wallpapers.bestweek;

import android.content.Context;

import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;

public class BestWallpaperWeekHelper {

    Context context;
    BestWallpaperWeekAlarmReceiver mAlarmReceiver;
    public BestWallpaperWeekHelper(Context context) {
        this.context = context;
        mAlarmReceiver = new BestWallpaperWeekAlarmReceiver();
    }

    /**
     * Each preference method uses the context passed in, not the one held by the object. When
     * nothing is stored, the ConfigHelper default applies.
     */
    public boolean isEnabled(Context context){
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        return prefHelper.getBoolean(Pref.BestWallpaper.BEST_WALLPAPER_WEEK_SETTINGS, ConfigHelper.isDefaultBestWeekWallpaper());
    }

    public boolean isChangedByUser(Context context){
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        return prefHelper.getBoolean(Pref.BestWallpaper.BEST_WALLPAPER_SETTINGS_WEEK_WAS_CHANGED_BY_USER, false);
    }

    public void setChangedByUser(Context context, boolean wasChangedByUser){
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        prefHelper.saveBoolean(Pref.BestWallpaper.BEST_WALLPAPER_SETTINGS_WEEK_WAS_CHANGED_BY_USER, wasChangedByUser);
    }

    /**
     * id must not be null because equals is called on it; the weekly controller passes only
     * non-empty ids.
     */
    public boolean isLastID(Context context, String id){
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        String lastId = prefHelper.getString("WeekLastID", "");
        return id.equals(lastId);
    }

    public void setLastID(Context context, String id){
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        prefHelper.saveString("WeekLastID", id);
    }

    public void enabled(Context context, boolean enable){
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        prefHelper.saveBoolean(Pref.BestWallpaper.BEST_WALLPAPER_WEEK_SETTINGS, enable);
    }

    /**
     * Cancelling first lets setAlarm register a new alarm with a new random time. When config
     * turns the feature off, the alarm is only cancelled. The receiver here is a new instance, so
     * cancelAlarm takes its rebuild path.
     */
    public void start() {
        if(ConfigHelper.isEnableBestWeekWallpaper()) {
            mAlarmReceiver.cancelAlarm(context);
            mAlarmReceiver.setAlarm(context);
        } else {
            mAlarmReceiver.cancelAlarm(context);
        }
    }

    public void cancel() {
        mAlarmReceiver.cancelAlarm(context);
    }
}
