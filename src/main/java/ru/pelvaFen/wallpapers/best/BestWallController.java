/*
 * Checks the server for the current best picture and, if the feature is on and its id differs from
 * the last one stored, saves the image to disk and posts a big-picture notification. `execute`
 * makes the request synchronously on the calling thread and relaxes StrictMode to allow it. Any
 * request failure or empty response ends the run silently. The id is stored only once a bitmap was
 * obtained, so a failed download lets the next run retry the same picture.
 */
package ru.pelvaFen.wallpapers.best;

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

public class BestWallController {
	private final Context context;
	/**
	 * Fixed id, so each new best-picture notification replaces the previous one instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 2;

	public BestWallController(Context context) {
		this.context = context;
	}

	public void execute() {
		ImgObj mImgObj;

		BestImgRes mBestImgRes = null;

		try {

			RestAdapter adapter = new RestAdapter.Builder()
					.setEndpoint(HttpHelper.BASE_URL)
					.setLogLevel(RestAdapter.LogLevel.FULL).build();

			// `permitAll` lifts StrictMode's network checks for the current thread, because the
			// `bestPicture` call below blocks until the response arrives.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);

			HttpService.BestImageService Service = adapter.create(HttpService.BestImageService.class);

			mBestImgRes = Service.bestPicture(ConfigHelper.getAppRequest());

		} catch (Exception ex) {

			// Any failure, whether network, parsing or endpoint, ends the run with no notification
			// and the stored last id left unchanged.
			return;
		}

		// A response without an id object or with an empty id is treated as nothing to show.
		if (mBestImgRes == null || mBestImgRes.getId() == null || TextUtils.isEmpty(mBestImgRes.getId().getId())) return;

		String sid = mBestImgRes.getId().getId();

		BestWallpaperHelper helper = new BestWallpaperHelper(context);
		boolean isEnable = helper.isEnabled(context);

		// Skip pictures already notified, and do nothing when the user or config has the feature
		// turned off.
		boolean isLast = helper.isLastID(context, sid);
		if( !isLast && isEnable ) {

			String mImageDir = PathHelper.getBestImageDir(getBaseContext());

			File ImageDir = new File(mImageDir);
			if (!ImageDir.exists()) ImageDir.mkdirs();

			mImgObj = new ImgObj();
			mImgObj.setId(sid);
			mImgObj.setCountLikes(mBestImgRes.getId().getLikes());
			mImgObj.setVote(mBestImgRes.getId().getVote());

			String mDownloadDir = ImageDir.getPath();

			File downloadFile = new File(mDownloadDir, sid + ".jpg");
			downloadFile.getParentFile().mkdirs();

			// A null bitmap means the image load threw an `IOException`. If only writing the file
			// fails, the bitmap is still returned and the notification still goes out.
			Bitmap bitmap = downloadFile(sid, downloadFile);
			if (bitmap != null) {

				sendNotification(mImgObj, bitmap);
				// Stored after notifying, so a later run with the same id does nothing.
				helper.setLastID(context, sid);
			}
		}


	}

	/**
	 * Loads the 450-size image URL synchronously through Picasso, then writes it as JPEG at
	 * quality 100 to `downloadFile`, overwriting any earlier copy. `IOException` is logged and the
	 * bitmap loaded so far is returned, so null means the load itself failed.
	 */
	private Bitmap downloadFile(final String sid, File downloadFile) {

		Bitmap bitmap = null;

		try {
			String url = DomainHelper.getUrl(getBaseContext(), 450, sid);

			bitmap = Picasso.with(getBaseContext()).load(url).get();
			try (FileOutputStream out = new FileOutputStream(downloadFile)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	private void sendNotification(final ImgObj imgObj, final Bitmap bitmap) {

		// Static flag shared with `ImageGridFragment`, set before the notification so the UI can
		// see the launch came from a best-picture run.
		ImageGridFragment.isBestWallpaper = true;

		final NotificationManager mNotificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		intent.putExtra(MainActivity.EXTRA_POSITION, 0);
		intent.putExtra(MainActivity.EXTRA_MAX, 1);

		// Page-keyed map: page 0 holds position 0 mapped to this image. It matches
		// `EXTRA_POSITION` 0 and `EXTRA_MAX` 1 and is handed over through the static
		// `PreviewImageActivity.mItems`, not through the intent.
		HashMap<Integer, HashMap<Integer,ImgObj>> mItems = new HashMap<>();
		HashMap<Integer,ImgObj> mPageItems = new HashMap<>();
		mPageItems.put(0, imgObj);
		mItems.put(0, mPageItems);

		intent.putExtra(MainActivity.EXTRA_SID, imgObj);
		PreviewImageActivity.mItems = mItems;

		// Builds the back stack from `PreviewImageActivity`'s declared parents, with the
		// `MainActivity` intent on top.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(getBaseContext());
		stackBuilder.addParentStack(PreviewImageActivity.class);
		stackBuilder.addNextIntent(intent);

		// Request code 101 with `FLAG_UPDATE_CURRENT` reuses any existing PendingIntent and
		// refreshes its extras. `FLAG_IMMUTABLE` is added only from API 23, where the constant
		// exists.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(101
			, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
				: PendingIntent.FLAG_UPDATE_CURRENT
		);

		Bitmap icon = BitmapFactory.decodeResource(getBaseContext().getResources(), R.mipmap.ic_launcher);

		NotificationCompat.Builder notificationBuilder = NotificationHelper.createNotificationBuilder(getBaseContext(), JobsId.BEST_WALL_CHANNEL_ID);
		notificationBuilder
				.setSmallIcon(NotificationHelper.getNotificationIcon(1))
				.setLargeIcon(icon)
				.setNumber(1)
				.setAutoCancel(true)
				.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
				.setContentTitle(getBaseContext().getString(R.string.title_best_picture_of_day));

		notificationBuilder.setContentIntent(resultPendingIntent);

		notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		final Notification notification = notificationBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The channel is registered before `notify`, under the same id the builder was created
		// with.
		NotificationHelper.createAndApplyChannel(mNotificationManager, JobsId.BEST_WALL_CHANNEL_ID, getBaseContext().getString(R.string.title_best_picture_of_day));

		mNotificationManager.notify(NOTIFICATION_ID, notification);

	}

	private Context getBaseContext() {
		return context;
	}
}
