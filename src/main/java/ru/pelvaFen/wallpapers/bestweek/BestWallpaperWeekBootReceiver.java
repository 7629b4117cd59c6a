package ru.pelvaFen.wallpapers.bestweek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarms do not survive a reboot; this re-arms the weekly alarm. Enabled by
 * BestWallpaperWeekAlarmReceiver.setAlarm and disabled by its cancelAlarm.
 */
public class BestWallpaperWeekBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot broadcast re-arms the alarm; any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new BestWallpaperWeekHelper(context).start();
        }
    }
}
