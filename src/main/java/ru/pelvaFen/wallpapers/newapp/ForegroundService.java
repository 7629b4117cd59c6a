/*
 * Runs the new-app check inside a short-lived foreground service. A start request creates a quiet
 * notification channel and posts a minimum-priority notification. It then promotes the service
 * with startForeground and runs NewAppWallController.execute() on a worker thread. After execute()
 * returns, that thread detaches the notification and stops the service for that start id.
 * NewAlarmReceiver starts it through the static startService.
 */
package ru.pelvaFen.wallpapers.newapp;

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

public class ForegroundService extends Service {

    String ChannelID = "ForegroundServiceNewApp";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android 8.0 (O). IMPORTANCE_NONE with no badge
        // keeps the required foreground notification's channel as quiet as the system allows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.receiving_notification);
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel mChannel = new NotificationChannel(ChannelID, name, importance);
            mChannel.setShowBadge(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(getApplicationContext(), ChannelID);
        } else {
            notification = new NotificationCompat.Builder(getApplicationContext());
        }

        notification.setSmallIcon(R.drawable.icon_notification_cloud)
                .setSubText(getString(R.string.receiving_notification))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();

        // A service started by startForegroundService must call startForeground promptly, so this
        // runs before the worker thread starts rather than after the work.
        startForeground(NewAppWallController.NOTIFICATION_ID, notification.build());

        // The controller runs on its own thread, and the service stops when it is done.
        Thread job = new Thread(() -> {
            new NewAppWallController(getBaseContext()).execute();
            // Detached first, so the stop does not remove the controller's notification (same id).
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            // stopSelf(startId) stops the service only if no later start request has arrived, so a
            // run begun by a newer start is not cut short.
            stopSelf(startId);
        });
        job.start();

        // If the process is killed mid-run, the system does not recreate the service; the next
        // start request begins a fresh run.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void startService(Context context) {
        // Any exception from starting the service is swallowed, so the caller gets no sign that
        // the service did not start.
        try {
            Intent serviceIntent = new Intent(context, ForegroundService.class);
            ContextCompat.startForegroundService(context, serviceIntent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
