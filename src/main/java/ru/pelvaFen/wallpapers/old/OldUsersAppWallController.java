/*
 * Asks the server once per run whether an app should be suggested to users of this app, and posts
 * a notification that opens that app's market page. execute builds the request fields and sends
 * them with Retrofit's asynchronous Callback form, so it returns before any reply arrives. The
 * success callback filters the reply and then calls sendNotification. A per-package "needNew" flag
 * in the main preferences makes each suggested package notify at most once across runs. A failed
 * request, or an error while building it, is dropped and nothing is retried in this class.
 */
package ru.pelvaFen.wallpapers.old;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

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

/**
 * The old-users counterpart of NewAppWallController: the same server request with the type
 * "old", so the server can suggest an app to users of this one. A suggested package is announced
 * once; the "needNew" flag is shared with the new-app job, so neither job repeats the other's
 * suggestion.
 */
public class OldUsersAppWallController {

    /**
     * Android replaces a posted notification when notify is called again with the same id, so a
     * second suggestion with this id replaces the first one on screen.
     */
    public static final int NOTIFICATION_ID = 6;

    private final Context context;

    public OldUsersAppWallController(Context context) {
        this.context = context;
    }

    /**
     * Returns nothing: any work after the request happens in the callback. The preferences and the
     * package name are final so the anonymous callback can read them.
     */
    public void execute() {
        try {
            final PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
            final String app = context.getPackageName();
            HashMap<String, Object> fields = new HashMap<>();
            // getPackageInfo throws NameNotFoundException when the package is not found, and the
            // outer catch ends the run before any request is sent.
            fields.put("ver", FonApplication.getInstance().getPackageManager().getPackageInfo(FonApplication.getInstance().getPackageName(), 0).versionCode);
            fields.put("app", app);
            fields.put("tip", "old");
            fields.put("market", ConfigHelper.getMarket());
            fields.put("user", FonApplication.getInstance().getIdentificator());
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(HttpHelper.BASE_URL)
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build();

            HttpService.NewService service = adapter.create(HttpService.NewService.class);
            service.getNew(fields, new Callback<NeedNew>() {
                @Override
                public void success(NeedNew needNew, Response response) {
                    // Skips an empty reply, a reply without a name, and a reply naming this app
                    // itself. For example, a reply whose name equals context.getPackageName()
                    // posts nothing.
                    if (needNew == null || needNew.getName() == null || needNew.getName().equals(app)) return;
                    // The default true means a package never seen before counts as new. The flag
                    // is saved as false before the notification is built, so a later reply naming
                    // the same package is ignored even if posting this one fails.
                    if (prefHelper.getBoolean("needNew" + needNew.getName(), true)) {
                        prefHelper.saveBoolean("needNew" + needNew.getName(), false);
                        sendNotification(context.getString(R.string.new_wallpaper_app), needNew.getName());
                    }
                }

                // A network or server error is dropped with nothing stored, so the "needNew" flag
                // stays unset and a later run can still suggest the package.
                @Override
                public void failure(RetrofitError error) {

                }
            });
        } catch (Exception e) {
            // This catch covers only building and sending the request, not the callback, which
            // runs after execute has returned.
            e.printStackTrace();
        }
    }

    /**
     * Posts a notification that opens the market page of the given package.
     */
    private void sendNotification(String msg, String packageName) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = IntentUtils.getIntentForOpenAppInMarket(packageName);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack puts the parent chain declared for MainActivity in the manifest ahead of
        // the market intent on the back stack.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(notificationIntent);

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 12 and later reject a PendingIntent without a mutability flag, and
        // FLAG_IMMUTABLE exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Its own request code, so it does not replace the new-app notification's intent (122).
        PendingIntent pi = stackBuilder.getPendingIntent(123, flag);

        NotificationCompat.Builder notificationBuilder = NotificationHelper.createNotificationBuilder(context, JobsId.OLD_USERS_CHANNEL_ID);
        notificationBuilder.setSmallIcon(NotificationHelper.getNotificationIcon(3))
                .setNumber(1)
                .setAutoCancel(true)
                .setContentTitle(msg)
                .setContentIntent(pi)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Done before notify because on Android 8 and later a notification posted to a channel
        // that does not exist is not shown. msg is passed as the channel's name as well as the
        // title.
        NotificationHelper.createAndApplyChannel(notificationManager, JobsId.OLD_USERS_CHANNEL_ID, msg);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
