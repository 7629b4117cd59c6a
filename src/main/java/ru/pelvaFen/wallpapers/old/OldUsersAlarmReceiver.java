/*
 * Schedules a daily wake-up alarm at a random time between 15:01:59 and 17:59:59, and starts the
 * old-package ForegroundService when it fires. setAlarm picks the time, stores the day of the
 * first firing, and registers a repeating alarm only after midnight of that stored day. It also
 * enables OldUsersBootReceiver. cancelAlarm clears the stored values, cancels the alarm through a
 * matching PendingIntent and disables the boot receiver.
 */
package ru.pelvaFen.wallpapers.old;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;

public class OldUsersAlarmReceiver extends WakefulBroadcastReceiver {

    public static final String TAG = "OldAlarmReceiver";
    /**
     * Same value as NewAlarmReceiver.REQUEST_ID. The two PendingIntents still differ because their
     * intents target different receiver classes.
     */
    public static final int REQUEST_ID = 204;
    /**
     * Set only by setAlarm or cancelAlarm on this same instance. A new instance starts with nulls,
     * and cancelAlarm handles that case.
     */
    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;

    /**
     * 1000*60*60*24 = 86,400,000 ms, one day, used as the repeat interval. It fits easily in an
     * int.
     */
    public static final int DAY = 1000 * 60 * 60 * 24;

    /**
     * These key strings match NewAlarmReceiver's, so both receivers share the same stored day in
     * Pref.MAIN.
     */
    public static final String PREF_SET_LAST_DAY = "set_last_ver";
    public static final String PREF_SET_TIME_FIRE_DAY = "set_time_fire_day";
    public static final int MIN_HOUR = 15;
    public static final int MAX_HOUR = 17;
    public static final int MIN_MINUTS = 1;
    public static final int MAX_MINUT = 59;

    @Override
    public void onReceive(Context context, Intent intent_) {
        ForegroundService.startService(context);
    }

    public void setAlarm(Context context) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, OldUsersAlarmReceiver.class);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        alarmIntent = PendingIntent.getBroadcast(context, REQUEST_ID,intent, flag);
        Random r = new Random(System.currentTimeMillis());
        // nextInt(17 - 15 + 1) = nextInt(3) gives 0..2, so the hour is 15..17. The minute is
        // nextInt(59) + 1, giving 1..59.
        int hour = r.nextInt(MAX_HOUR - MIN_HOUR + 1) + MIN_HOUR;
        int minuts = r.nextInt(MAX_MINUT - MIN_MINUTS + 1) + MIN_MINUTS;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minuts);
        calendar.set(Calendar.SECOND, 59);
        DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        PrefHelper prefHelper = new PrefHelper(FonApplication.getInstance(), Pref.MAIN);
        // If nothing is stored, the default is today's date. Its midnight has passed, so the first
        // call registers the alarm.
        String saved_day = prefHelper.getString(PREF_SET_LAST_DAY, sdf.format(System.currentTimeMillis()));

        Calendar savedDayCal = Calendar.getInstance();
        try {
            if (!TextUtils.isEmpty(saved_day)) {
                Date date = sdf.parse(saved_day);
                savedDayCal.setTimeInMillis(date.getTime());
            } else {
                // An empty stored value is treated as year 1, which is always in the past, so the
                // alarm is registered.
                savedDayCal.set(Calendar.YEAR, 1);
            }
        } catch (ParseException e) {
            // If parsing fails, savedDayCal still holds its creation time, which is not after the
            // later check, so registration goes ahead.
            e.printStackTrace();
        }
        long diff = System.currentTimeMillis() - calendar.getTimeInMillis();

        // A time already past today shifts to tomorrow. For example, at 16:30 with a pick of 15:20
        // the first firing is tomorrow at 15:20:59.
        if (diff > 0) calendar.add(Calendar.DAY_OF_MONTH, 1);
        // Compares now with midnight of the stored day. When that day is tomorrow, further calls
        // today leave the existing alarm and its random time in place.
        if (System.currentTimeMillis() >= savedDayCal.getTimeInMillis()) {
            prefHelper.saveString(PREF_SET_LAST_DAY, sdf.format(calendar.getTimeInMillis()));
            // The alarm repeats every DAY at the chosen time of day and wakes the device; each
            // firing calls onReceive.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), DAY, alarmIntent);
        }
        ComponentName receiver = new ComponentName(context, OldUsersBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // Reboots clear alarms. This boot receiver is switched on with the schedule and switched
        // off in cancelAlarm.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }


    public void cancelAlarm(Context context) {
        PrefHelper prefHelper = new PrefHelper(FonApplication.getInstance(), Pref.MAIN);
        // Clearing both keys means the next setAlarm reads a default or empty day and registers a
        // fresh alarm.
        prefHelper.saveString(PREF_SET_LAST_DAY, null);
        prefHelper.saveString(PREF_SET_TIME_FIRE_DAY, null);
        // A receiver instance that never ran setAlarm has null fields, so the PendingIntent is
        // rebuilt with the same request code and target class to match the registered alarm.
        if (alarmMgr != null) {
            alarmMgr.cancel(alarmIntent);
        } else {
            alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent(context, OldUsersAlarmReceiver.class);
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag |= PendingIntent.FLAG_IMMUTABLE;
            }
            alarmIntent = PendingIntent.getBroadcast(context, REQUEST_ID, intent, flag);
            alarmMgr.cancel(alarmIntent);
        }
        ComponentName receiver = new ComponentName(context, OldUsersBootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
