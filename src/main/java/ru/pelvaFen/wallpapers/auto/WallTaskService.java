package ru.pelvaFen.wallpapers.auto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.activeandroid.query.Select;

import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.auto.controller.WallController;
import ru.pelvaFen.wallpapers.auto.entities.AutoWallpaperDetails;
import ru.pelvaFen.wallpapers.evernote.AutowallSyncJob;

/**
 * Starts and stops whatever drives the auto wallpaper change. Only one timer runs at a time, the
 * one chosen in Pref.TypeOfService: 0 the app's own ForegroundService keeping a timer, 1 a
 * repeating AlarmManager alarm that starts ForegroundService for one change, 2 AutowallSyncJob
 * through android-job, which reschedules itself after each run. With change on unlock no timer
 * runs; ForegroundServiceLook changes the wallpaper on unlock (and on lock, if that is on).
 * Not an Android component: everything here is static.
 */
public final class WallTaskService {

    private static final String TAG = "WallTaskService";
    public static final int REQUEST_ID = 305;

    private WallTaskService() {
    }

    /**
     * (Re)starts the chosen timer. isStart true books the next change one interval from now, as
     * after a settings change; false keeps an already booked time, so an overdue one is caught up
     * at once. It is also sent to the services as the extra "extra_is_start".
     */
    public static void startTaskService(Context context, boolean isStart) {
        Context app = appContext(context);
        // Cancels first, so switching the type never leaves the old alarm or job running next to
        // the new timer.
        cancelAllTasks(app);
        if (!AutoWallpaperHelper.isEnabled(app)) {
            // With auto change off, both services are stopped as well, so nothing keeps changing
            // the wallpaper.
            app.stopService(new Intent(app, ForegroundService.class));
            app.stopService(new Intent(app, ForegroundServiceLook.class));
            return;
        }

        long now = System.currentTimeMillis() / 1000;
        long next = AutoWallpaperHelper.getNextChengWall(app);
        // Also books when nothing is booked yet (0). Example: interval 900 s at now 1000 books
        // 1900.
        if (isStart || next <= 0) {
            next = now + getIntervalCheng();
            AutoWallpaperHelper.setNextChengWall(app, next);
        }

        boolean unlock = AutoWallpaperHelper.getUnlockChangeWall(app);
        // The screen service runs whenever either flag is set; with only the lock flag on, a timer
        // below also runs.
        if (unlock || AutoWallpaperHelper.getLockChangeWall(app)) {
            ForegroundServiceLook.startService(app);
        } else {
            app.stopService(new Intent(app, ForegroundServiceLook.class));
        }

        int type = AutoWallpaperHelper.getTypeOfService(app);
        // ForegroundService keeps running only for type SEVEN without unlock mode; startService
        // then restarts its timer, which reads the new booking.
        if (unlock || type != Pref.TypeOfService.SEVEN) {
            app.stopService(new Intent(app, ForegroundService.class));
        }
        // The settings screen turns the interval and service controls off while the wallpaper
        // changes on unlock.
        if (unlock) return;

        if (type == Pref.TypeOfService.SEVEN) {
            ForegroundService.startService(app, isStart);
        } else if (type == Pref.TypeOfService.WORK) {
            // Passes the seconds left until the booked time, at least 1, so an overdue time is
            // caught up almost at once.
            AutowallSyncJob.scheduleJob(Math.max(next - now, 1));
        } else {
            AlarmManager alarmMgr = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // First run at the booked time in milliseconds, then every interval. A first time
            // already past fires at once; from API 19 repeating alarms are inexact, so changes may
            // drift.
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, next * 1000, getIntervalCheng() * 1000, alarmIntent(app));
        }
        Log.i(TAG, "type " + type + " next change in " + (next - now) + " s");
    }

    /**
     * Cancels the alarm and the scheduled job. The foreground services are stopped by the caller.
     */
    public static void cancelAllTasks(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // This matches the alarm that was set (same component, action and request code), so cancel
        // finds it.
        alarmMgr.cancel(alarmIntent(context));
        AutowallSyncJob.cancelJob();
    }

    /**
     * The change interval in seconds from the AutoWallpaperDetails row: value 0 minutes, 1 hours,
     * 2 days. No row means 15 minutes; a count of 0 means 15 as well, as the settings screen shows.
     */
    public static long getIntervalCheng() {
        AutoWallpaperDetails details = new Select().from(AutoWallpaperDetails.class).executeSingle();
        int value = 0;
        int count = 15;
        if (details != null) {
            value = details.getValue();
            count = details.getCount();
        }
        // Example: count 0 with value 1 gives 15 hours, 54000 s.
        if (count <= 0) count = 15;

        long unit = 60;
        if (value == 1) {
            unit = 3600;
        } else if (value == 2) {
            unit = 24 * 3600;
        }
        // Example: value 1, count 3 gives 10800 s. Any other value counts as minutes. The long
        // unit keeps the product from overflowing int.
        return count * unit;
    }

    /**
     * At app start: if auto change is on and the booked change is overdue (the timer was missed,
     * e.g. after a reboot or a killed process), the wallpaper is changed now on a worker thread;
     * then the chosen timer is started again. FonApplication calls this before JobManager.create,
     * so the restart is posted to the main thread and runs after onCreate.
     */
    public static void checkNeedTurnWallpaper(Context context) {
        final Context app = appContext(context);
        if (!AutoWallpaperHelper.isEnabled(app)) return;

        long now = System.currentTimeMillis() / 1000;
        long next = AutoWallpaperHelper.getNextChengWall(app);
        // Skipped in unlock mode, where unlocking, not a booked time, drives the changes.
        if (next > 0 && next <= now && !AutoWallpaperHelper.getUnlockChangeWall(app)) {
            // Booked first, so the restart below does not see the overdue time and change twice.
            AutoWallpaperHelper.setNextChengWall(app, now + getIntervalCheng());
            new Thread(() -> changeWallpaper(app, null), "AutoWallCheck").start();
        }

        // isStart false keeps the time booked above rather than pushing it one more interval.
        new Handler(Looper.getMainLooper()).post(() -> startTaskService(app, false));
    }

    /**
     * One change through WallController; blocking (database, maybe a download), so not for the
     * main thread. If the change failed before booking the next one, it is booked here, so a timer
     * never waits for a time already past.
     */
    static void changeWallpaper(Context context, Intent intent) {
        try {
            WallController controller = new WallController(context);
            controller.setIntent(intent);
            controller.start(false);
        } catch (Exception e) {
            // Caught so a failed change still reaches the booking below and the timers keep
            // running.
            Log.e(TAG, "change failed", e);
        }
        long now = System.currentTimeMillis() / 1000;
        // A booked time not in the future, 0 included, would make the timers fire again at once.
        if (AutoWallpaperHelper.getNextChengWall(context) <= now) {
            AutoWallpaperHelper.setNextChengWall(context, now + getIntervalCheng());
        }
    }

    /** The application context outlives the caller; inside Application.onCreate it is the app. */
    private static Context appContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    /** The alarm starts ForegroundService for a single change. */
    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, ForegroundService.class).setAction(ForegroundService.ACTION_CHANGE_ONCE);
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for REQUEST_ID; from API 31 an explicit
        // mutability flag is required.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a plain service start from the background is refused, so the alarm
            // starts it as a foreground service.
            return PendingIntent.getForegroundService(context, REQUEST_ID, intent, flag);
        }
        return PendingIntent.getService(context, REQUEST_ID, intent, flag);
    }
}
