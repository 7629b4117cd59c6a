package ru.pelvaFen.wallpapers.newapp;

import android.content.Context;

import ru.pelvaFen.helpers.ConfigHelper;

/**
 * Sets or cancels the daily alarm that asks the server for a new wallpaper app to suggest. It runs
 * only where the config offers the new app (the same flag shows the menu's new-app link).
 */
public class NewAppHelper {

    Context context;
    NewAlarmReceiver mAlarmReceiver;

    public NewAppHelper(Context context) {
        this.context = context;
        mAlarmReceiver = new NewAlarmReceiver();
    }

    /**
     * Cancel before set keeps repeated starts from stacking alarms; with the flag off, any earlier
     * alarm is removed.
     */
    public void start() {
        if (ConfigHelper.isNewApp()) {
            mAlarmReceiver.cancelAlarm(context);
            mAlarmReceiver.setAlarm(context);
        } else {
            mAlarmReceiver.cancelAlarm(context);
        }
    }
}
