/*
 * Fetches the best image of the week, stores it as a JPEG in the week image directory and posts a
 * big-picture notification that opens it, once per image id. execute makes a blocking Retrofit
 * call, then checks BestWallpaperWeekHelper and goes on only while the weekly setting is on and
 * the id differs from the last one stored. downloadFile fetches and writes the bitmap through
 * Picasso, and sendNotification posts the result. The id is stored only after that, so a failed
 * download is retried on the next run. Both network steps block and must run off the main thread,
 * as the weekly foreground service arranges.
 */
package ru.pelvaFen.wallpapers.bestweek;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import retrofit.RestAdapter;

import ru.pelvaFen.R;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.NotificationHelper;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.HttpService;
import ru.pelvaFen.ui.activities.MainActivity;
import ru.pelvaFen.ui.activities.PreviewImageActivity;
import ru.pelvaFen.ui.fragments.ImageGridFragment;
import ru.pelvaFen.ui.settings.DomainHelper;
import ru.pelvaFen.wallpapers.JobsId;
import ru.pelvaFen.wallpapers.auto.entities.BestImgRes;

public class BestWeekWallController {
    /**
     * The weekly foreground service uses this same id for its own notification, so the result is
     * posted in that slot.
     */
    public static final int NOTIFICATION_ID = 3;
    public static final String TAG = "BestWallpaper";
    private final Context context;

    public BestWeekWallController(Context context) {
        this.context = context;
    }

    public void execute() {
        BestImgRes imgRes = null;
        // Any exception while building the client or calling the server ends execute with nothing
        // stored or shown.
        try {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(HttpHelper.BASE_URL)
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build();
            // Allows network use on the current thread for the synchronous call below; the relaxed
            // policy remains on that thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            final HttpService.BestImageService bestImgService = restAdapter.create(HttpService.BestImageService.class);
            imgRes = bestImgService.bestWeekPicture(ConfigHelper.getAppRequest());
        } catch (Exception e) {
            return;
        }
        // A null response, a null nested record or an empty id ends the run before the helper is
        // consulted.
        if (imgRes != null && imgRes.getId() != null && !TextUtils.isEmpty(imgRes.getId().getId())) {
            String id = imgRes.getId().getId();
            BestWallpaperWeekHelper weekHelper = new BestWallpaperWeekHelper(context);
            boolean enabled = weekHelper.isEnabled(context);
            // When the stored id equals this one, nothing is downloaded or shown; a new id goes on
            // only while the setting is on.
            if (!weekHelper.isLastID(context, id) && enabled) {
                String imageDir = PathHelper.getBestWeekImageDir(getBaseContext());
                final File dir = new File(imageDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                ImgObj item = new ImgObj();
                item.setId(id);
                item.setCountLikes(imgRes.getId().getLikes());
                item.setVote(imgRes.getId().getVote());
                // Named after the id, so the directory keeps one JPEG per distinct weekly image,
                // and a repeated id overwrites its file.
                final File file = new File(dir, imgRes.getId().getId() + ".jpg");
                file.getParentFile().mkdirs();
                Bitmap downloadedBitmap = downloadFile(id, file);
                if (downloadedBitmap != null) {
                    sendNotification(item, downloadedBitmap);
                    // Stored only after a bitmap was obtained and the notification posted, so a
                    // failed download keeps the old id and the next alarm tries again.
                    weekHelper.setLastID(context, id);
                }
            }
        }
    }

    private Context getBaseContext() {
        return context;
    }

    /**
     * Loads the URL that DomainHelper builds for this id with argument 450 through Picasso's
     * blocking get(), then writes it as a JPEG at quality 100. A failed download returns null. A
     * failed write still returns the bitmap, so execute posts the notification and stores the id
     * without a saved file.
     */
    private Bitmap downloadFile(String id, File file) {
        Bitmap bitmap = null;
        try {
            bitmap = Picasso.with(getBaseContext())
                    .load(DomainHelper.getUrl(getBaseContext(), 450, id))
                    .get();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Builds the tap action for one image. The intent carries position 0, a maximum of 1 and the
     * image. PreviewImageActivity.mItems receives a matching map with one page and one item, both
     * keyed 0.
     */
    private void sendNotification(ImgObj img, Bitmap bitmap) {
        ImageGridFragment.isBestWallpaper = true;
        NotificationManager notificationManager = (NotificationManager)
                getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(getBaseContext(), MainActivity.class);
        resultIntent.putExtra(MainActivity.EXTRA_POSITION, 0);
        resultIntent.putExtra(MainActivity.EXTRA_MAX, 1);
        HashMap<Integer, HashMap<Integer, ImgObj>> items = new HashMap<Integer, HashMap<Integer, ImgObj>>();
        HashMap<Integer, ImgObj> pageItems = new HashMap<Integer, ImgObj>();
        int key = 0;
        pageItems.put(key, img);
        items.put(key, pageItems);
        resultIntent.putExtra(MainActivity.EXTRA_SID, img);
        PreviewImageActivity.mItems = items;
        // The back stack holds the parent activities declared for PreviewImageActivity, with
        // resultIntent on top.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
        stackBuilder.addParentStack(PreviewImageActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later the inner expression always yields FLAG_IMMUTABLE. Request code
            // 101 is also used by the monthly controller, and FLAG_UPDATE_CURRENT makes a matching
            // existing PendingIntent take these extras.
            resultPendingIntent = stackBuilder.getPendingIntent(101, PendingIntent.FLAG_UPDATE_CURRENT |
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(101, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Bitmap icon = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder =
                NotificationHelper.createNotificationBuilder(getBaseContext(), JobsId.BEST_WEEK_WALL_CHANNEL_ID);
        builder.setSmallIcon(NotificationHelper.getNotificationIcon(1))
                .setLargeIcon(icon)
                .setNumber(1)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .setContentTitle(getBaseContext().getString(R.string.title_best_picture_of_week));
        builder.setContentIntent(resultPendingIntent);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Called before notify with the channel id the builder was created with, so the channel
        // call happens before the weekly notification is posted.
        NotificationHelper.createAndApplyChannel(notificationManager, JobsId.BEST_WEEK_WALL_CHANNEL_ID, getBaseContext().getString(R.string.title_best_picture_of_week));
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
