package ru.pelvaFen.wallpapers.bestmonth;

import android.content.Context;

import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;

/**
 * Reads the month-feature setting from the "main" preferences and sets or cancels its alarm.
 */
public class BestWallpaperMonthHelper {

    Context context;
    BestWallpaperMonthAlarmReceiver mAlarmReceiver;

    public BestWallpaperMonthHelper(Context context) {
        this.context = context;
        mAlarmReceiver = new BestWallpaperMonthAlarmReceiver();
    }

    /**
     * Reads only the user's switch; whether the config offers the feature is checked in start().
     */
    public boolean isEnabled(Context context) {
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        // When the user has never stored a value, ConfigHelper's default decides.
        return prefHelper.getBoolean(Pref.BestWallpaper.BEST_WALLPAPER_MONTH_SETTINGS, ConfigHelper.isDefaultBestMonthWallpaper());
    }

    /**
     * The alarm is cancelled before it is set again, so repeated calls do not stack alarms. Unlike
     * the week, the setting is checked here too: the month receiver starts its service without
     * checking it, and that service stops right after startForeground when the setting is off.
     */
    public void start() {
        // Both the config flag and the user's switch must be on; either one off removes any alarm
        // still set.
        if (ConfigHelper.isEnableBestMonthWallpaper() && isEnabled(context)) {
            mAlarmReceiver.cancelAlarm(context);
            mAlarmReceiver.setAlarm(context);
        } else {
            // Cancelling an alarm that is not set has no effect, so this runs on every start.
            mAlarmReceiver.cancelAlarm(context);
        }
    }
}
