package ru.pelvaFen.wallpapers.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import ru.pelvaFen.R;
import ru.pelvaFen.helpers.NotificationHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.IntentUtils;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.JobsId;

/**
 * Sets the daily alarm that reminds about an app update. The update itself is detected elsewhere:
 * the menu stores the server's version code ("current_version") and sets
 * SettingsHelper.isNewVersion when it is above the installed one.
 */
public class UpdateHelper {

    /**
     * A later update notice replaces an earlier one still shown under this id.
     */
    public static final int NOTIFICATION_ID = 1;
    /** The server version code that was last announced, so each version is announced once. */
    static final String PREF_NOTIFIED_VERSION = "update_notified_version";

    Context context;
    UpdateAlarmReceiver mAlarmReceiver;

    public UpdateHelper(Context context) {
        this.context = context;
        mAlarmReceiver = new UpdateAlarmReceiver();
    }

    /**
     * Always armed; cancelling first keeps repeated starts from stacking alarms. Each firing
     * decides whether to notify.
     */
    public void start() {
        mAlarmReceiver.cancelAlarm(context);
        mAlarmReceiver.setAlarm(context);
    }

    /**
     * Posts the update notification when a newer version is known and has not been announced yet.
     * The stored version is compared with the installed one as well, because the flag is only
     * refreshed when the menu loads, so it can still be set right after the update was installed.
     */
    void notifyIfNewVersion() {
        // Without the menu's flag, nothing else is read.
        if (!SettingsHelper.isNewVersion(context)) return;
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        // -1 when the menu never stored a version; that is below any installed version code, so
        // nothing is posted.
        int serverVersion = prefHelper.getInt(Pref.CURRENT_VERION, -1);
        try {
            int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Example: with 40 installed, a server version of 41 goes on, while 40 stops here.
            if (serverVersion <= installed) return;
        } catch (PackageManager.NameNotFoundException e) {
            // If the own package cannot be read, no notice is posted.
            return;
        }
        // The version already announced stops here, so the daily alarm does not repeat it; a newer
        // one, such as 42 after 41, goes on.
        if (prefHelper.getInt(PREF_NOTIFIED_VERSION, -1) == serverVersion) return;
        // Saved before posting, so a failing post is not retried for this version.
        prefHelper.saveInt(PREF_NOTIFIED_VERSION, serverVersion);
        sendNotification();
    }

    /**
     * The notification opens this app's market page.
     */
    private void sendNotification() {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.update_available);

        // Opens this app's own market page.
        Intent notificationIntent = IntentUtils.getIntentForOpenAppInMarket(context.getPackageName());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Newer Android requires an explicit mutability flag; FLAG_IMMUTABLE exists only from API
        // 23, hence the check.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Code 124 differs from the new-app (122) and old-users (123) codes, so the pending
        // intents do not replace one another.
        PendingIntent pi = stackBuilder.getPendingIntent(124, flag);

        NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(context, JobsId.UPDATE_APP_CHANNEL_ID);
        builder.setSmallIcon(NotificationHelper.getNotificationIcon(2))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.update_available_text))
                .setContentIntent(pi)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The channel is created before notify, because from API 26 a post to a missing channel is
        // not shown.
        NotificationHelper.createAndApplyChannel(notificationManager, JobsId.UPDATE_APP_CHANNEL_ID, title);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
