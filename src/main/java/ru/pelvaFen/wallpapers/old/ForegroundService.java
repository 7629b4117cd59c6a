/*
 * Runs OldUsersAppWallController inside a short-lived foreground service, following the same
 * sequence as the newapp service but with its own channel. A start request creates a silent
 * channel, posts a minimum-priority notification and calls startForeground. Then a worker thread
 * runs execute(), detaches the notification and stops the service for that start id.
 * OldUsersAlarmReceiver starts it through the static startService.
 */
package ru.pelvaFen.wallpapers.old;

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

    String ChannelID = "ForegroundServiceOld";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from Android 8.0 (O). IMPORTANCE_NONE and no badge keep this
        // required notification as quiet as the system allows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.receiving_notification);
            int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel mChannel = new NotificationChannel(ChannelID, name, importance);
            mChannel.setShowBadge(false);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notification;
        // Below O the builder takes no channel id, so the one-argument constructor covers older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(getApplicationContext(), ChannelID);
        } else {
            notification = new NotificationCompat.Builder(getApplicationContext());
        }

        notification.setSmallIcon(R.drawable.icon_notification_cloud)
                .setSubText(getString(R.string.receiving_notification))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();

        // startForeground must follow startForegroundService promptly, so it runs here and not on
        // the worker thread after the work.
        startForeground(OldUsersAppWallController.NOTIFICATION_ID, notification.build());

        // The work runs on its own thread, and the service stops when it is done.
        Thread job = new Thread(() -> {
            new OldUsersAppWallController(getBaseContext()).execute();
            // Detached first, so the stop does not remove the controller's notification (same id).
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            // stopSelf(startId) has no effect if a newer start request arrived meanwhile, so a
            // later run keeps the service alive.
            stopSelf(startId);
        });
        job.start();

        // If the process is killed mid-run, the service is not recreated; only a new start request
        // runs it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static void startService(Context context) {
        // Exceptions from the start request are swallowed, so callers get no signal when the
        // service does not start.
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
