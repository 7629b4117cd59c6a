/*
 * Asks the server whether another wallpaper app should be suggested and, if so, posts a
 * notification that opens that app's store page. execute sends this app's version code, package
 * name, market, user identifier and the type "new" through a Retrofit service, then handles the
 * reply in a callback. sendNotification builds the notification on JobsId.NEW_APP_CHANNEL_ID.
 * NOTIFICATION_ID is also the id ForegroundService uses for its foreground notification, so a
 * posted suggestion replaces that one.
 */
package ru.pelvaFen.wallpapers.newapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.StrictMode;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.NotificationHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.HttpService;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.utils.IntentUtils;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.JobsId;
import ru.pelvaFen.wallpapers.auto.entities.NeedNew;

public class NewAppWallController {
    /**
     * Supplied by the caller; ForegroundService passes its base context. Every system service and
     * string here is obtained through it.
     */
    private final Context context;

    public NewAppWallController(Context context) {
        this.context = context;
    }

    public void execute() {
        try {
            PrefHelper prefHelper = new PrefHelper(getBaseContext(), Pref.MAIN);
            final String app = context.getPackageName();
            HashMap<String, Object> fields = new HashMap<>();
            // getPackageInfo declares a checked exception, and the whole body sits in a try for
            // it. Any failure before the request is made skips the request entirely.
            fields.put("ver", FonApplication.getInstance().getPackageManager().getPackageInfo(FonApplication.getInstance().getPackageName(), 0).versionCode);
            fields.put("app", app);
            fields.put("tip", "new");
            fields.put("market", ConfigHelper.getMarket());
            fields.put("user", FonApplication.getInstance().getIdentificator());
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(HttpHelper.BASE_URL)
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build();

            // permitAll lifts StrictMode checks for the calling thread, so network or disk access
            // made on it is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            HttpService.NewService service = adapter.create(HttpService.NewService.class);
            // The reply is handled in this callback rather than returned from getNew.
            service.getNew(fields, new Callback<NeedNew>() {
                @Override
                public void success(NeedNew needNew, Response response) {
                    // No suggestion is shown when the reply or its name is missing, or when it
                    // names this app itself.
                    if (needNew == null) return;
                    if (needNew.getName() == null) return;
                    if (needNew.getName().equals(app)) return;
                    // The flag key is "needNew" plus the suggested package and defaults to true.
                    // It is set to false before notifying, so a second reply naming the same
                    // package posts nothing.
                    if (prefHelper.getBoolean("needNew" + needNew.getName(), true)) {
                        prefHelper.saveBoolean("needNew" + needNew.getName(), false);
                        sendNotification(getBaseContext().getString(R.string.new_wallpaper_app), needNew.getName());
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(String msg, String packageName) {
        NotificationManager notificationManager = (NotificationManager) getBaseContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent opens the suggested package in the store. MainActivity's parent stack is
        // placed under it, so Back leads into this app.
        Intent notificationIntent = IntentUtils.getIntentForOpenAppInMarket(packageName);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 122 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer
        // notification's intent replaces the extras of an older one.
        PendingIntent pi = stackBuilder.getPendingIntent(122, flag);

        final NotificationCompat.Builder notificationBuilder = NotificationHelper.createNotificationBuilder(getBaseContext(), JobsId.NEW_APP_CHANNEL_ID);
        notificationBuilder.setSmallIcon(NotificationHelper.getNotificationIcon(3))
                .setNumber(1)
                .setAutoCancel(true)
                .setContentTitle(msg);

        notificationBuilder.setContentIntent(pi);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The channel call comes before notify, because on Android 8.0 and later a notification
        // posted to a channel that does not exist is not shown.
        NotificationHelper.createAndApplyChannel(notificationManager, JobsId.NEW_APP_CHANNEL_ID, msg);

        // Posting under NOTIFICATION_ID replaces any notification with that id, including the
        // service's foreground one.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Read by ForegroundService for startForeground, so both notifications share this id.
     */
    public static final int NOTIFICATION_ID = 5;

    private Context getBaseContext() {
        return context;
    }
}
