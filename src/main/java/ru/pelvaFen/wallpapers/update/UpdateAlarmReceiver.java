package ru.pelvaFen.wallpapers.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.Random;

/**
 * Daily alarm at a random time between 10:01 and 17:59 (the schedule NewAlarmReceiver was copied
 * from); each firing posts the update notification if one is due. Nothing here needs the network,
 * so the receiver does the work itself.
 */
public class UpdateAlarmReceiver extends BroadcastReceiver {

    public static final String TAG = "UpdateAlarmReceiver";
    /**
     * The same code must be used by set and cancel, or cancel would miss the alarm.
     */
    public static final int REQUEST_ID = 205;
    public static final int MIN_HOUR = 10;
    public static final int MAX_HOUR = 17;

    @Override
    public void onReceive(Context context, Intent intent) {
        // onReceive runs on the main thread; the check only reads preferences and package info.
        new UpdateHelper(context).notifyIfNewVersion();
    }

    public void setAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Random r = new Random();
        Calendar calendar = Calendar.getInstance();
        // nextInt(8) gives 0..7, so the hour falls between 10 and 17.
        calendar.set(Calendar.HOUR_OF_DAY, MIN_HOUR + r.nextInt(MAX_HOUR - MIN_HOUR + 1));
        // nextInt(59) gives 0..58, so the minute is 1..59; with second 59 the latest time is
        // 17:59:59.
        calendar.set(Calendar.MINUTE, 1 + r.nextInt(59));
        calendar.set(Calendar.SECOND, 59);
        // A time already passed today moves the first firing to tomorrow.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Repeating alarms are inexact from API 19, so the system may shift the firing a little.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent(context));
    }

    /**
     * The random time is not part of the match, so cancel finds the alarm whatever time was
     * picked.
     */
    public void cancelAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent(context));
    }

    /** The same request code and target in set and cancel, so cancel matches the set alarm. */
    private static PendingIntent alarmIntent(Context context) {
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, REQUEST_ID, new Intent(context, UpdateAlarmReceiver.class), flag);
    }
}
