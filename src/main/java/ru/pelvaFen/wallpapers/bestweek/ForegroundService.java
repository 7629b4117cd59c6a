package ru.pelvaFen.wallpapers.bestweek;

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
 * A short-lived foreground service for the weekly job. It posts a minimal notification, checks the
 * setting, runs BestWeekWallController on a new thread and stops when that thread is done.
 */
public class ForegroundService extends Service {

    String ChannelID = "ForegroundServiceBestWallWeek";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(ChannelID, getString(R.string.get_best_wallpaper), NotificationManager.IMPORTANCE_NONE);
            chan.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this.getApplicationContext(), ChannelID);
        } else {
            builder = new NotificationCompat.Builder(this.getApplicationContext());
        }

        builder
                .setSmallIcon(R.drawable.icon_notification_cloud)
                .setSubText(getString(R.string.get_best_wallpaper))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();

        // The id is shared with the controller's result notification, which replaces this one.
        startForeground(BestWeekWallController.NOTIFICATION_ID, builder.build());

        // Checked after startForeground, which a service started with startForegroundService must
        // call even when the feature is disabled and it stops at once.
        if (!new BestWallpaperWeekHelper(this).isEnabled(this)) {
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }

        new Thread(()->{
            BestWeekWallController controller = new BestWeekWallController(this);
            controller.execute();
            // Stopping only after the controller keeps the service in the foreground meanwhile;
            // detaching first keeps the stop from removing the result notification (same id).
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            stopSelf(startId);
        }).start();

        return Service.START_NOT_STICKY;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Errors from starting the service are swallowed, so a start the system refuses is silently
     * skipped.
     */
    public static void startService(Context context) {
        try {
            ContextCompat.startForegroundService(context, new Intent(context, ForegroundService.class));
        }
        catch (Exception e) {

        }
    }
}
