/*
 * Fetches the best image of the month from the server, saves it as a JPEG in the month image
 * directory and posts a big-picture notification that opens it. execute drives the flow. A
 * blocking Retrofit call returns the image record, downloadFile fetches and writes the bitmap
 * through Picasso, and sendNotification runs only when a bitmap came back. Both network steps
 * block, so execute must run off the main thread, as the monthly foreground service does by
 * calling it on a new thread. sendNotification also sets static fields in ImageGridFragment and
 * PreviewImageActivity before the notification is posted.
 */
package ru.pelvaFen.wallpapers.bestmonth;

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

public class BestMonthWallController {
    /**
     * The monthly foreground service passes this same id to startForeground, so posting the result
     * reuses the slot of that service's own notification.
     */
    public static final int NOTIFICATION_ID = 4;
    public static final String TAG = "BestMonthWallpaper";
    private final Context context;

    public BestMonthWallController(Context context) {
        this.context = context;
    }

    public void execute() {
        BestImgRes imgRes = null;
        // Any exception while building the client or during the call, network errors included,
        // ends execute quietly with nothing saved or shown.
        try {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(HttpHelper.BASE_URL)
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build();
            // Lifts StrictMode limits for the current thread so the synchronous network call below
            // is not reported as a policy violation; the relaxed policy stays on that thread
            // afterwards.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            final HttpService.BestImageService bestImgService = restAdapter.create(HttpService.BestImageService.class);
            // A Retrofit 1 interface method without a callback, so this blocks until the response
            // is parsed into BestImgRes.
            imgRes = bestImgService.bestMonthPicture(ConfigHelper.getAppRequest());
        } catch (Exception e) {
            return;
        }
        // The nested record carries the image id, likes and vote; a null response, a null nested
        // record or an empty id ends the run without a download.
        if (imgRes != null && imgRes.getId() != null && !TextUtils.isEmpty(imgRes.getId().getId())) {
            String id = imgRes.getId().getId();
            String imageDir = PathHelper.getBestMonthImageDir(getBaseContext());
            final File dir = new File(imageDir);
            // The mkdirs result is not checked; if the directory cannot be made, opening the file
            // later throws an IOException, which downloadFile catches.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            ImgObj item = new ImgObj();
            item.setId(id);
            item.setCountLikes(imgRes.getId().getLikes());
            item.setVote(imgRes.getId().getVote());
            // The file is named after the image id, so a later run with the same id overwrites the
            // earlier JPEG.
            final File file = new File(dir, imgRes.getId().getId() + ".jpg");
            // The parent of file is dir itself, so this repeats the directory creation above.
            file.getParentFile().mkdirs();
            Bitmap downloadedBitmap = downloadFile(imgRes.getId().getId(), file);
            // A null bitmap means the download failed, and no notification is posted.
            if (downloadedBitmap != null) {
                sendNotification(item, downloadedBitmap);
            }
        }
    }

    private Context getBaseContext() {
        return context;
    }

    /**
     * Loads the URL that DomainHelper builds for this id with argument 450 through Picasso's
     * blocking get(), which must run off the main thread, then writes it to file as a JPEG at
     * quality 100. An IOException from the download leaves the result null. An IOException while
     * writing still returns the decoded bitmap, so the caller posts the notification without a
     * saved file.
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
     * Builds the tap action and the big-picture notification for one image. The intent to
     * MainActivity carries position 0, a maximum of 1 and the image itself. The same image goes
     * into PreviewImageActivity.mItems as a map with one page and one item, both keyed 0, matching
     * those extras.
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
        // FLAG_IMMUTABLE exists from API 23, so older versions get FLAG_UPDATE_CURRENT alone. With
        // request code 101, a matching existing PendingIntent is kept and takes these extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultPendingIntent = stackBuilder.getPendingIntent(101, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            resultPendingIntent = stackBuilder.getPendingIntent(101, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Bitmap icon = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.ic_launcher);
        NotificationCompat.Builder builder =
                NotificationHelper.createNotificationBuilder(getBaseContext(), JobsId.BEST_MONTH_WALL_CHANNEL_ID);
        builder.setSmallIcon(NotificationHelper.getNotificationIcon(1))
                .setLargeIcon(icon)
                .setNumber(1)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                .setContentTitle(getBaseContext().getString(R.string.title_best_picture_of_month));
        builder.setContentIntent(resultPendingIntent);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Called before notify with the channel id the builder was created with, so the channel
        // call happens before the notification is posted.
        NotificationHelper.createAndApplyChannel(notificationManager, JobsId.BEST_MONTH_WALL_CHANNEL_ID, getBaseContext().getString(R.string.title_best_picture_of_month));
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
