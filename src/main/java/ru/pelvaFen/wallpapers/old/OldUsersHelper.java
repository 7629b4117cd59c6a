package ru.pelvaFen.wallpapers.old;

import android.content.Context;

/**
 * Sets the daily alarm of the old-users job. No config flag exists for it, so it is always armed;
 * cancelling first keeps repeated starts from stacking alarms.
 */
public class OldUsersHelper {

    Context context;
    OldUsersAlarmReceiver mAlarmReceiver;

    public OldUsersHelper(Context context) {
        this.context = context;
        mAlarmReceiver = new OldUsersAlarmReceiver();
    }

    public void start() {
        mAlarmReceiver.cancelAlarm(context);
        mAlarmReceiver.setAlarm(context);
    }
}
