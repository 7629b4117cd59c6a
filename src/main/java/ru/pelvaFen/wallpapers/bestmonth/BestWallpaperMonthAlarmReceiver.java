/*
 * Schedules a repeating wake-up alarm for the monthly best-wallpaper job and cancels it again.
 * setAlarm computes the first trigger on the last day of the current month, registers a broadcast
 * back to this receiver and enables the boot receiver. cancelAlarm rebuilds the same PendingIntent
 * when this instance has none, then disables that receiver. onReceive only starts the monthly
 * foreground service, which checks the setting itself.
 */
package ru.pelvaFen.wallpapers.bestmonth;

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

public class BestWallpaperMonthAlarmReceiver extends WakefulBroadcastReceiver {
    public static final int REQUEST_ID = 354;
    /**
     * Set by setAlarm or cancelAlarm on this instance only; a new instance starts with both fields
     * null.
     */
    private AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    // Starts the foreground service that fetches the best wallpaper of the month.
    @Override
    public void onReceive(Context context, Intent intent) {
        ForegroundService.startService(context);
    }

    // Schedules the alarm on the last day of the month, at a random time between 12:00 and 17:00.
    public void setAlarm(Context context) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An explicit intent to this class. cancelAlarm must build an equal intent with the same
        // request code and flags for the cancel to match.
        Intent resultIntent = new Intent(context, BestWallpaperMonthAlarmReceiver.class);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }
        alarmIntent = PendingIntent.getBroadcast(context, REQUEST_ID,
                resultIntent, flag);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        Random ran7Fon = new Random();
        // Both day changes stay in the current month, and the second picks its last day, for
        // example the 30th in a 30-day month or the 29th in a leap-year February.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH,calendar.getActualMaximum(Calendar.DATE));
        // Math.random() is below 1, so the cast gives an hour from 12 to 16. The minute and second
        // below come from nextInt(59) + 1, so each lies from 1 to 59.
        calendar.set(Calendar.HOUR_OF_DAY, (int) (12 + Math.random() * 5));
        calendar.set(Calendar.MINUTE, ran7Fon.nextInt(60 - 1) + 1);
        calendar.set(Calendar.SECOND, ran7Fon.nextInt(60 - 1) + 1);

        // A positive difference means the chosen time has already passed today or earlier, so 30
        // days are added to move the first trigger forward.
        long diffTime = System.currentTimeMillis() - calendar.getTimeInMillis();
        if (diffTime > 0) {
            calendar.add(Calendar.DATE, 30);
        }
        // INTERVAL_DAY is a long, so the 30-day product is computed without int overflow. The
        // repeat is a fixed 30 days, not one calendar month.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 30, alarmIntent);
        // Enable {@code BestWallpaperMonthBootReceiver} to automatically restart the alarm when the
        // device is rebooted.
        ComponentName receiver = new ComponentName(context, BestWallpaperMonthBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    // Cancels the alarm.
    public void cancelAlarm(Context context) {
        // If the alarm has been set, cancel it.
        if (alarmMgr != null) {
            alarmMgr.cancel(alarmIntent);
        } else {
            // This instance never stored the alarm, so the PendingIntent is rebuilt exactly as
            // setAlarm builds it. AlarmManager cancels the alarm whose PendingIntent matches it.
            alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent resultIntent = new Intent(context, BestWallpaperMonthAlarmReceiver.class);
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = flag | PendingIntent.FLAG_IMMUTABLE;
            }
            alarmIntent = PendingIntent.getBroadcast(context, REQUEST_ID,
                    resultIntent, flag);
            alarmMgr.cancel(alarmIntent);
        }
        // Disable {@code BestWallpaperMonthBootReceiver} so that it doesn't automatically restart the
        // alarm when the device is rebooted.
        ComponentName receiver = new ComponentName(context, BestWallpaperMonthBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static final int MONTH = -1702967296;
    public static final String TAG = "BestMonthWallpaperMonth";
}
