package ru.pelvaFen.wallpapers.bestmonth;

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
 * A short-lived foreground service for the monthly job. It posts a low-priority notification, runs
 * BestMonthWallController on a new thread, and stops when that thread is done.
 */
public class ForegroundService extends Service {

    String ChannelID = "ForegroundServiceBestWallMonth";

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
            // IMPORTANCE_NONE keeps this status channel from being shown to the user while the job
            // runs.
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

        // The id is the controller's NOTIFICATION_ID, so the result notification posted later by
        // the controller takes this notification's place.
        startForeground(BestMonthWallController.NOTIFICATION_ID, builder.build());

        // startForeground comes before the setting check: a service started with
        // startForegroundService must call it, even when the feature is off and it stops at once.
        if (!new BestWallpaperMonthHelper(this).isEnabled(this)) {
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }

        new Thread(()->{
            BestMonthWallController controller = new BestMonthWallController(this);
            controller.execute();
            // The service stops when the download and notification are done, so it stays in the
            // foreground while the thread works. The notification is detached first, so the stop
            // does not remove the controller's notification, which has the same id.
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
     * Errors from starting the service are swallowed, for example when the system refuses a
     * foreground start. The alarm then has no effect for that run.
     */
    public static void startService(Context context) {
        try {
            ContextCompat.startForegroundService(context, new Intent(context, ForegroundService.class));
        }
        catch (Exception e) {

        }
    }
}
