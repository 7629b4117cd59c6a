package ru.pelvaFen.wallpapers.best;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import ru.pelvaFen.R;

/**
 * A short-lived foreground service for the daily job, started by BestWallpaperAlarmReceiver. It
 * posts a minimal notification, runs BestWallController on a new thread and stops when that
 * thread is done.
 */
public class ForegroundService extends Service {

    /**
     * A fixed id, so every start reuses one channel instead of adding a new one.
     */
    String ChannelID = "ForegroundServiceBestWall";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Channels exist only from API 26; creating one again with the same id adds nothing new.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE keeps this placeholder notice from being shown or heard.
            NotificationChannel chan = new NotificationChannel(ChannelID, getString(R.string.get_best_wallpaper), NotificationManager.IMPORTANCE_NONE);
            chan.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this.getApplicationContext(), ChannelID);
        } else {
            // Before API 26 the builder takes no channel id.
            builder = new NotificationCompat.Builder(this.getApplicationContext());
        }

        builder
                .setSmallIcon(R.drawable.icon_notification_cloud)
                .setSubText(getString(R.string.get_best_wallpaper))
                .setPriority(NotificationCompat.PRIORITY_MIN);

        // startForeground comes before the setting check: a service started with
        // startForegroundService must call it, even when it then stops at once. The id is the
        // controller's, so its result notification replaces this one.
        startForeground(BestWallController.NOTIFICATION_ID, builder.build());

        if (!new BestWallpaperHelper(this).isEnabled(this)) {
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }

        // onStartCommand runs on the main thread, so the network work goes to its own thread.
        new Thread(() -> {
            new BestWallController(this).execute();
            // Detached first, so the stop does not remove the controller's notification (same id).
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            // stopSelf(startId) stops the service only if no newer start came in meanwhile.
            stopSelf(startId);
        }).start();

        // Not sticky: if the process dies mid-run, the job waits for the next alarm.
        return Service.START_NOT_STICKY;
    }

    /**
     * Errors from starting the service are swallowed, so a start the system refuses only skips
     * this run.
     */
    public static void startService(Context context) {
        // On newer Android the call can throw when a foreground service may not start from the
        // background.
        try {
            ContextCompat.startForegroundService(context, new Intent(context, ForegroundService.class));
        } catch (Exception e) {

        }
    }
}
