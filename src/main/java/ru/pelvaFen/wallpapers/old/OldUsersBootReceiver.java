package ru.pelvaFen.wallpapers.old;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot; this re-arms the daily old-users alarm. Enabled by
 * OldUsersAlarmReceiver.setAlarm and disabled by its cancelAlarm.
 */
public class OldUsersBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new OldUsersHelper(context).start();
        }
    }
}
