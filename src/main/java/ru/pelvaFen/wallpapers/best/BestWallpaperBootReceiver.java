package ru.pelvaFen.wallpapers.best;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot; this re-arms the daily alarm. Enabled by
 * BestWallpaperAlarmReceiver.setAlarm and disabled by its cancelAlarm.
 */
public class BestWallpaperBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot broadcast re-arms the alarm; any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new BestWallpaperHelper(context).start();
        }
    }
}
