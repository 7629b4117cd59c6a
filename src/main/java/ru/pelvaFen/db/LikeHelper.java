/*
 * Keeps the set of liked images both in memory and in the ActiveAndroid database, and sends like
 * and unlike changes to the server. load fills mItems from rows with is_liked = 1. like and unLike
 * change the object and the map at once and broadcast the favorite badge action. They then write
 * the row on an AsyncTask and call the favorite endpoint, writing like_sync_status 2 before the
 * request and 1 only after a matching server reply. saveImage, deleteImage and deleteFullImage
 * handle the small preview JPEG and the full favorite file, each named by sid.
 */
package ru.pelvaFen.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ImageView;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.query.Select;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.ConfigHelper;
import ru.pelvaFen.helpers.GalleryScan;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.RateAppHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.responses.ImagesRes;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.sync.ImageLoaderService;
import ru.pelvaFen.ui.fragments.MenuFragment;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.NetworkUtils;

public class LikeHelper {
    public static final String TAG = LoadedImgHelper.class.getSimpleName();
    /**
     * Written on background threads by load and on the calling thread by like and unLike, so it is
     * a concurrent map; an isLiked call during load can miss entries because the map is cleared
     * first.
     */
    public static ConcurrentHashMap<String, ImgObj> mItems = new ConcurrentHashMap<>();

    /**
     * Runs on an AsyncTask: clears mItems, then refills it, keyed by sid, from every row with
     * is_liked = 1, whatever its user column holds. A failed query is only printed and leaves the
     * map empty. The badge broadcast in onPostExecute runs after the refill.
     */
    public static void load(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mItems.clear();
                try {
                    List<ImgObj> list = new Select().from(ImgObj.class).where("is_liked = 1").execute();
                    for (int i = 0; i < list.size(); i++) {
                        ImgObj item = list.get(i);
                        if (item != null) {
                            mItems.put(item.getSid(), item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                sendNotify(context);
            }
        }.execute();
    }

    /**
     * Runs on the calling thread. The filter starts as the application identifier and is replaced
     * by the email of the signed-in user. Only when that value is null are the liked rows of all
     * users returned. Example: with no user and identifier "abc", the result is the rows with
     * is_liked = 1 and user = "abc".
     */
    public static List<ImgObj> getFavoriteImages() {
        String uem = FonApplication.getInstance().getIdentificator();
        if (FonApplication.getInstance().getCurrentUser() != null) uem = FonApplication.getInstance().getCurrentUser().getEmail();
        return uem == null ? new Select().from(ImgObj.class).where("is_liked = 1").execute()
                : new Select().from(ImgObj.class).where("is_liked = 1").and("user = ?", uem).execute();
    }


    /**
     * Reads only the in-memory map, not the database, so a sid counts as liked only after load or
     * like has put it there. An entry whose flag was cleared counts as not liked.
     */
    public static boolean isLiked(String sid) {
        return mItems.get(sid) != null && mItems.get(sid).isLiked();
    }

    /**
     * The object, the map and the badge change before any database write, so screens see the
     * unlike at once.
     */
    public static void unLike(Context context, final ImgObj imgObj) {
        if (context == null || imgObj == null) return;
        imgObj.setIs_liked(false);
        imgObj.setLike_sync_status(2);
        mItems.remove(imgObj.getSid());
        sendNotify(context);
        // The full favorite file is removed only when canDeleteFromFav allows it; the database row
        // is handled separately below.
        if (imgObj.canDeleteFromFav()) deleteFullImage(imgObj.getSid());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Sync status 2 with is_liked 0 is written first, so the unlike is stored even
                // when the request below is skipped or fails.
                imgObj.updateDb("like_sync_status = ?, is_liked = ?", 2, 0);
                try {
                    // With no connection the row keeps sync status 2.
                    if (NetworkUtils.isInternetConnection(FonApplication.getInstance().getApplicationContext())) {
                        Map<String, String> parametrs = RequestHelper.getFavoritData("del", imgObj.getSid(), 0);
                        // Loosens the StrictMode policy of this worker thread before the blocking
                        // favorite call.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);
                        ImagesRes imagesRes = HttpHelper.getInstance().getHttpService().favorite(parametrs);
                        // Only a reply whose mass equals "del" is treated as success; any
                        // exception here, including from a null mass, is printed and ignored.
                        if (imagesRes != null && imagesRes.getMass().equals("del")) {
                            // If canDelete is false the row is kept, marked synced (status 1) and
                            // not liked; otherwise the whole row is deleted.
                            if (!imgObj.canDelete()) {
                                imgObj.updateDb("like_sync_status = ?, is_liked = ?", 1, 0);
                                Log.d(TAG, "unlike update db sid = " + imgObj.getSid() + " down=" + imgObj.is_downloaded() + " sync=" + imgObj.down_sync_status + " like=" + imgObj.is_liked() + " sync=" + imgObj.like_sync_status);
                            } else {
                                imgObj.deleteFromDb();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Updates memory and the badge first, then saves or updates the row and sends an "add" request
     * on an AsyncTask.
     */
    public static void like(Context context, final ImgObj imgObj) {
        if (context == null || imgObj == null) return;
        RateAppHelper.logEvent(RateAppHelper.EVENT_LIKE);
        imgObj.setIs_liked(true);
        imgObj.setLike_sync_status(2);
        imgObj.setUser();
        mItems.put(imgObj.getSid(), imgObj);
        sendNotify(context);

        // With a sync-favorite mode above 0, the image is also marked downloaded and queued for
        // download under the FAVORITE type.
        if(SettingsHelper.getSyncFavMode(context) > 0) {
            LoadedImgHelper.downloaded(context, imgObj);
            ImageLoaderService.download(ImageLoaderService.FAVORITE, imgObj.getSid());
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A sid with no stored row is saved whole from the object; an existing row gets
                // only its status, flag and crop updated.
                ImgObj stored = new Select().from(ImgObj.class).where("sid = ?", imgObj.getSid()).executeSingle();
                if (stored == null) {
                    imgObj.setIs_liked(true);
                    imgObj.setLike_sync_status(2);
                    imgObj.setUser();
                    imgObj.save();
                } else {
                    // Keeps the stored crop unless it is 0. Example: stored 0 and in-memory 3
                    // writes 3; stored 2 keeps 2.
                    int crop = stored.getCrop();
                    if (crop == 0) crop = imgObj.getCrop();

                    imgObj.updateDb("like_sync_status = ?, is_liked = ?, crop = ?", 2, 1, crop);
                }

                // Offline, the row stays at status 2 and no request is made.
                if (!NetworkUtils.isInternetConnection(FonApplication.getInstance().getApplicationContext()))
                    return null;
                Map<String, String> params1 = RequestHelper.getFavoritData("add", imgObj.getSid(), 0);
                // Any failure of the request is swallowed without logging, leaving status 2.
                try {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    ImagesRes imagesRes = HttpHelper.getInstance().getHttpService().favorite(params1);
                    // On an "add" reply the status becomes 1 only for a signed-in user; without
                    // one it stays 2.
                    if (imagesRes != null && imagesRes.getMass().equals("add")) {
                        if (FonApplication.getInstance().getCurrentUser() == null)
                            imgObj.updateDb("like_sync_status = ?, is_liked = ?", 2, 1);
                        else
                            imgObj.updateDb("like_sync_status = ?, is_liked = ?", 1, 1);
                    }
                } catch (Exception e) {
                }
                return null;
            }
        }.execute();
    }

    /**
     * Unlike the LoadedImgHelper version there is no null check, so the context must be non-null;
     * like and unLike check it before calling.
     */
    private static void sendNotify(Context context) {
        Intent intent = new Intent(MenuFragment.ACTION_UPDATED_FAVORITE_BADGE);
        context.sendBroadcast(intent);
    }


    /**
     * Returns at once unless ConfigHelper.isShowAutoChange is true. The bitmap is read on the
     * calling thread and only from a BitmapDrawable; any other drawable gives null, and the task
     * then does nothing.
     */
    public static void saveImage(final ImageView imageView, final String sid, Context context) {
        if (!ConfigHelper.isShowAutoChange()) return;

        Bitmap bitmap = null;
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        }

        new AsyncTask<Bitmap, Void, Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            @Override
            protected Void doInBackground(Bitmap... bitmap) {
                final Bitmap savedImage = bitmap[0];
                if (savedImage == null) return null;

                try {
                    // Writes <sid>.jpg into the small favorite preview folder, creating its parent
                    // folders first; errors are only printed.
                    String imageFolder = PathHelper.getImagePreviewSmallFavoriteDir(FonApplication.getInstance());
                    File f = new File(imageFolder, sid + ".jpg");
                    f.getParentFile().mkdirs();
                    // JPEG at quality 90; the stream is closed even if compress throws.
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        savedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(bitmap);
    }

    /**
     * Deletes the small favorite preview <sid>.jpg on an AsyncTask, ignores whether the delete
     * succeeded, then rescans the path so the gallery index drops it.
     */
    public static void deleteImage(final String sid) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            @Override
            protected Void doInBackground(Void... params) {
                String imageFolder = PathHelper.getImagePreviewSmallFavoriteDir(FonApplication.getInstance());
                File f = new File(imageFolder, sid + ".jpg");
                f.getParentFile().mkdirs();
                f.setWritable(true);
                f.delete();
                GalleryScan.scan(DocumentFile.fromFile(f));
                return null;
            }
        }.execute();
    }

    /**
     * Removes <sid>.jpg from the favorite folder through IFile and rescans that name; errors are
     * printed and the task ends normally.
     */
    public static void deleteFullImage(final String sid) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                IFile df = PathHelper.getFavoriteFolder();
                try {
                    df.removeFile(sid + ".jpg");
                    GalleryScan.scan(df.getFile(sid + ".jpg"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

            }
        }.execute();

    }
}
