/*
 * Static helpers that choose a notification icon and build notification objects so the same calls
 * work on Android versions below and above 8.0. On API 26+ the channel from createAndApplyChannel
 * must exist before a notification is posted, and createNotificationBuilder should get the same
 * channel id.
 */
package ru.pelvaFen.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import ru.pelvaFen.R;

public class NotificationHelper {

    // Возвращает иконку уведомления в зависимости от режима и версии ОС
    public static int getNotificationIcon(int tip) {
        // Below Lollipop every tip value falls back to the launcher icon.
        boolean modernIcons = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        // Only 2 and 3 get their own icons; any other tip, such as 0 or 5, gets the default icon.
        if (tip == 2) {
            return modernIcons ? R.drawable.icon_notification_update : R.mipmap.ic_launcher;
        } else if (tip == 3) {
            return modernIcons ? R.drawable.icon_notification_new : R.mipmap.ic_launcher;
        } else
            return modernIcons ? R.drawable.icon_notification : R.mipmap.ic_launcher;
    }

    // Создаёт и возвращает объект Builder для уведомлений с учётом версии API
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String channel_id) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context, channel_id);
        }
        // Before API 26 there are no channels, so channel_id is ignored here.
        return new NotificationCompat.Builder(context);
    }

    // Создаёт NotificationChannel для API 26+
    public static void createAndApplyChannel(NotificationManager notificationManager,
                                             String channel_id, String channel_name) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Importance is fixed at default; calling again with an existing id keeps that
            // channel's current importance.
            NotificationChannel onlyChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(onlyChannel);
        }
    }
}
