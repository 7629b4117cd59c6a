/*
 * Shows a minimum-priority notification, then registers one receiver for screen unlock and screen
 * off, but only while auto change and at least one of the unlock or lock flags are on. Otherwise
 * it stops at once. Each matching broadcast starts a worker thread that calls
 * WallTaskService.changeWallpaper with no intent, so the receiver returns quickly. The receiver is
 * removed in onDestroy.
 */
package ru.pelvaFen.wallpapers.auto;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import ru.pelvaFen.R;

/**
 * Foreground service that watches the screen: it changes the wallpaper when the screen is
 * unlocked (ACTION_USER_PRESENT) if change on unlock is on, and when the screen turns off if
 * change on lock is on. These broadcasts reach only receivers registered at run time, hence the
 * service. The flags are read at each event, so toggling them needs no restart.
 */
public class ForegroundServiceLook extends Service {

    public static final int NOTIFICATION_ID = 8;

    /**
     * This channel id differs from ForegroundService's, so each service creates and keeps its own
     * channel.
     */
    String ChannelID = "ForegroundServiceAutoWallLook";

    /**
     * Null while nothing is registered. It is checked on each start command, so repeated starts
     * never register a second receiver.
     */
    private BroadcastReceiver mScreenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(ChannelID, getString(R.string.title_settings_auto_wallpaper), NotificationManager.IMPORTANCE_MIN);
            chan.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
        }
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(getApplicationContext(), ChannelID);
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.drawable.icon_notification)
                .setSubText(getString(R.string.title_settings_auto_wallpaper))
                .setPriority(NotificationCompat.PRIORITY_MIN);
        // startForeground runs before the enabled check because a service started through
        // startForegroundService must call it, even when it stops right away.
        startForeground(NOTIFICATION_ID, builder.build());

        // Example: auto change on, unlock off and lock on passes the check, while both flags off
        // stops the service, since no screen event would then change anything.
        if (!AutoWallpaperHelper.isEnabled(this)
                || !(AutoWallpaperHelper.getUnlockChangeWall(this) || AutoWallpaperHelper.getLockChangeWall(this))) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        if (mScreenReceiver == null) {
            mScreenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Context app = context.getApplicationContext();
                    if (!AutoWallpaperHelper.isEnabled(app)) return;
                    String action = intent.getAction();
                    // Any other action yields false.
                    boolean change = Intent.ACTION_USER_PRESENT.equals(action)
                            ? AutoWallpaperHelper.getUnlockChangeWall(app)
                            : Intent.ACTION_SCREEN_OFF.equals(action) && AutoWallpaperHelper.getLockChangeWall(app);
                    if (change) {
                        // changeWallpaper blocks on the database and may download, while onReceive
                        // runs on the main thread.
                        new Thread(() -> WallTaskService.changeWallpaper(app, null), "AutoWallScreen").start();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenReceiver, filter);
        }
        // Sticky, so the system recreates the service with a null intent after its process is
        // killed, and the receiver is registered again.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mScreenReceiver != null) {
            // Unregistering a receiver that was never registered throws, hence the null check.
            unregisterReceiver(mScreenReceiver);
            mScreenReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Errors from starting are swallowed, so a start the system refuses only skips it.
     */
    public static void startService(Context context) {
        try {
            ContextCompat.startForegroundService(context, new Intent(context, ForegroundServiceLook.class));
        } catch (Exception e) {

        }
    }
}
