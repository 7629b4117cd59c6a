package ru.pelvaFen.wallpapers.auto;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

import ru.pelvaFen.R;

/**
 * The auto change's foreground service. Started plainly (service type 0) it keeps a timer that
 * changes the wallpaper at each booked time (AutoWallpaperHelper.getNextChengWall) and books the
 * next; it stays until stopped. Started by the alarm with ACTION_CHANGE_ONCE (service type 1) it
 * makes one change and stops.
 */
public class ForegroundService extends Service {

    public static final int NOTIFICATION_ID = 7;
    public static final String ACTION_CHANGE_ONCE = "ru.pelvaFen.wallpapers.auto.action.CHANGE_ONCE";
    public static final String EXTRA_IS_START = "extra_is_start";

    String ChannelID = "ForegroundServiceAutoWall";

    private Timer mTimer;
    private Intent mStartIntent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before any stop, because a service started with startForegroundService must call
        // startForeground within a few seconds or the system ends the app with an error.
        startForeground(NOTIFICATION_ID, buildNotification());

        if (!AutoWallpaperHelper.isEnabled(this)) {
            // No start id, so this stops the service even while other starts are pending.
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        if (intent != null && ACTION_CHANGE_ONCE.equals(intent.getAction())) {
            // The change blocks, so it runs off the main thread and onStartCommand returns at
            // once.
            new Thread(() -> {
                WallTaskService.changeWallpaper(getApplicationContext(), intent);
                // Stops only outside timer mode, so a running timer is kept.
                if (!hasTimer()) stopSelf(startId);
            }, "AutoWallOnce").start();
            // Not restarted if killed; the repeating alarm starts it again at the next change.
            return Service.START_NOT_STICKY;
        }

        // Timer mode; after the system restarts the service the intent is null and the booked
        // time is resumed.
        mStartIntent = intent;
        // scheduleNext cancels any running timer first, so a repeated start never leaves two
        // timers.
        scheduleNext();
        // After a kill the system restarts the service with a null intent, which lands here again.
        return Service.START_STICKY;
    }

    /**
     * Arms the timer for the booked time, at least one second ahead.
     */
    private synchronized void scheduleNext() {
        cancelTimer();
        // Example: a time booked 90 s ahead gives 90000 ms. An overdue time, or 0 when none is
        // booked, gives a negative delay, raised to 1000 ms below.
        long delayMs = AutoWallpaperHelper.getNextChengWall(this) * 1000 - System.currentTimeMillis();
        // A daemon timer does not keep the process alive on its own.
        mTimer = new Timer("AutoWallTimer", true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!AutoWallpaperHelper.isEnabled(ForegroundService.this)) {
                    // onDestroy then cancels the timer, so no further run follows.
                    stopSelf();
                    return;
                }
                WallTaskService.changeWallpaper(getApplicationContext(), mStartIntent);
                mStartIntent = null;
                // Runs on the timer's own thread; cancelling a Timer from its own task is allowed,
                // the current run ends and a new Timer takes over. changeWallpaper has booked a
                // time in the future, so this waits a full interval.
                scheduleNext();
            }
        }, Math.max(delayMs, 1000));
    }

    /**
     * Synchronized because the one-off worker thread reads the field that the timer thread
     * replaces.
     */
    private synchronized boolean hasTimer() {
        return mTimer != null;
    }

    private synchronized void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again is a no-op for importance: it keeps the first
            // value or the one the user chose.
            NotificationChannel chan = new NotificationChannel(ChannelID, getString(R.string.title_settings_auto_wallpaper), NotificationManager.IMPORTANCE_MIN);
            chan.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(getApplicationContext(), ChannelID);
        } else {
            // Before API 26 there are no channels; the priority set below ranks the notification.
            builder = new NotificationCompat.Builder(getApplicationContext());
        }
        return builder
                .setSmallIcon(R.drawable.icon_notification)
                .setSubText(getString(R.string.title_settings_auto_wallpaper))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
    }

    @Override
    public void onDestroy() {
        // Stops the timer so no change runs after the service is gone.
        cancelTimer();
        super.onDestroy();
    }

    /**
     * Starts timer mode. Errors from starting are swallowed, so a start the system refuses only
     * skips it; the next app start tries again.
     */
    public static void startService(Context context, boolean isStart) {
        try {
            Intent intent = new Intent(context, ForegroundService.class);
            intent.putExtra(EXTRA_IS_START, isStart);
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {

        }
    }
}
