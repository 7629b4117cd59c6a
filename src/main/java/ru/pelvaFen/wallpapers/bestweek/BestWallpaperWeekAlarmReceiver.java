/*
 * Schedules and cancels the weekly wake-up alarm for the best-wallpaper-of-the-week job. setAlarm
 * picks Sunday of the current week at a random late-morning time and moves it a week ahead if that
 * time has passed. It then registers a repeating broadcast back to this receiver and enables the
 * boot receiver. cancelAlarm removes the alarm by matching an equal PendingIntent. onReceive
 * starts the weekly foreground service only while the setting is on.
 */
package ru.pelvaFen.wallpapers.bestweek;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;
import java.util.Random;

public class BestWallpaperWeekAlarmReceiver extends WakefulBroadcastReceiver {
    public static final int REQUEST_ID = 208;
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    // Starts the foreground service that fetches the best wallpaper of the week, if enabled.
    @Override
    public void onReceive(Context context, Intent intent) {
        // The weekly foreground service reads the same setting again after its startForeground
        // call.
        if (!new BestWallpaperWeekHelper(context).isEnabled(context))
            return;

        ForegroundService.startService(context);
    }

    // Schedules a weekly alarm on Sunday, at a random time between 10:00 and 12:00.
    public void setAlarm(Context context) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        Random ran7Fon = new Random();
        // DAY_OF_WEEK is set within the current week as the Calendar locale defines it, so this
        // Sunday may lie before or after today.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // The hour is 10 or 11. The minute and second come from nextInt(58) + 1, so each lies from
        // 1 to 58.
        cal.set(Calendar.HOUR_OF_DAY, (int) (10 + Math.random() * 2));
        cal.set(Calendar.MINUTE, ran7Fon.nextInt(59 - 1) + 1);
        cal.set(Calendar.SECOND, ran7Fon.nextInt(59 - 1) + 1);

        long diffTime = System.currentTimeMillis() - cal.getTimeInMillis();
        // Example: on a Wednesday, in a week that starts on Sunday, the chosen Sunday is three
        // days back, so the difference is positive and 7 days are added, giving the next Sunday.
        if (diffTime > 0) {
            cal.add(Calendar.DATE, 7);
        }

        long triggerAfter = cal.getTimeInMillis();
        long triggerEvery = WEEK;

        // An IllegalStateException anywhere in this block ends setAlarm quietly, and the boot
        // receiver then keeps its previous state.
        try {
            alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent resultIntent = new Intent(context, BestWallpaperWeekAlarmReceiver.class);
            int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            alarmIntent = PendingIntent.getBroadcast(context, REQUEST_ID,
                    resultIntent, flag);

            // RTC_WAKEUP wakes the device at the wall-clock time, and repeating every WEEK keeps
            // later triggers on the same weekday and time.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, triggerAfter, triggerEvery, alarmIntent);

            ComponentName receiver = new ComponentName(context, BestWallpaperWeekBootReceiver.class);
            PackageManager pm = context.getPackageManager();

            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (IllegalStateException ise)
        {

        }
    }

    // Cancels the alarm.
    public void cancelAlarm(Context context) {
        // If the alarm has been set, cancel it.
        if (alarmMgr != null) {
            alarmMgr.cancel(alarmIntent);
        } else {
            // Rebuilt with the same component, request code and flags as setAlarm, so the cancel
            // matches an alarm registered by another instance.
            alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent resultIntent = new Intent(context, BestWallpaperWeekAlarmReceiver.class);
            int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            alarmIntent = PendingIntent.getBroadcast(context, REQUEST_ID,
                    resultIntent, flag);
            alarmMgr.cancel(alarmIntent);
        }
        // Disable {@code BestWallpaperWeekBootReceiver} so that it doesn't automatically restart the
        // alarm when the device is rebooted.
        ComponentName receiver = new ComponentName(context, BestWallpaperWeekBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Passed to setRepeating as the interval in milliseconds; 604800000 ms is seven days.
     */
    public static final int WEEK = 604800000;
    public static final String TAG = "BestWeekWallpaper";
}
