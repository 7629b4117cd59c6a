/*
 * Merges the user's favorite wallpapers on the server with ImgObj rows on the device. sync moves
 * rows saved under the device identifier to the logged-in email, fetches every server favorite
 * page by page and the local liked or pending rows, sorts them by sid into rows to add, delete or
 * send, and applies these to the database before posting pending changes. A row's like_sync_status
 * drives this: 2 is a local change not yet sent, 1 is confirmed by the server. The finally block
 * reloads likes, prunes preview files of unliked ids, queues missing previews, broadcasts
 * ACTION_FAVORIITE_SYNC and clears the static progress flag.
 */
package ru.pelvaFen.wallpapers.evernote.favorite;

import android.content.Context;
import android.content.Intent;
import android.os.StrictMode;
import android.util.Log;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.db.LikeHelper;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.SettingsPref;
import ru.pelvaFen.net.EncryptHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.RequestHelper;
import ru.pelvaFen.net.entities.ImgFavorite;
import ru.pelvaFen.net.responses.ImagesRes;
import ru.pelvaFen.net.responses.SyncFavRes;
import ru.pelvaFen.sync.ImageLoaderService;
import ru.pelvaFen.ui.helpers.QualityImage;
import ru.pelvaFen.ui.settings.DomainHelper;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.utils.Constants;

public class FavoriteSyncController {

    public static final String ACTION_FAVORIITE_SYNC = "action_fav_sync_finish";
    public static final String TAG = "FSyncController";

    /**
     * Read once, when the class loads, from the ActiveAndroid Cache context; checkImages uses them
     * to pick the preview quality and the big preview url.
     */
    private static final int REL_WIDTH = SettingsPref.getRealScreenWidth(Cache.getContext());
    private static final int REL_HEIGHT = SettingsPref.getRealScreenHeight(Cache.getContext());

    /**
     * Static, so it is shared by every controller; it is true from the start of sync until its
     * finally block ends.
     */
    public static boolean progress = false;

    protected void sync() {

        Context context = FonApplication.getInstance();
        if (context == null) {
            return;
        }

        progress = true;

        try{
            // Runs before the local read, so rows liked while logged out are relabelled to the
            // email and marked pending, and getAllFromLocal then finds them.
            updateToCurrentUser();

            // The thrown exception skips the merge but still reaches the finally block, so pruning
            // and the finish broadcast happen offline too.
            if (!NetworkUtils.isInternetConnection(context)) {
                throw new Exception();
            }

            //get data from server
            HashMap<String, ImgObj> mFromServer = getAllFromServer();
            //get data from device
            HashMap<String, ImgObj> mFromLocal = getAllFromLocal();
            //compare server and local
            HashMap<String, ImgObj> mSendToServer = new HashMap<>();
            HashMap<String, ImgObj> mAddToDb = new HashMap<>();
            HashMap<String, ImgObj> mDeleteToDb = new HashMap<>();

            // Status 2 rows are sent whether or not the server has them. Status 1 rows missing on
            // the server are queued for local deletion, as are other rows still liked but missing
            // there; for example a row with sid "a" and status 1 that is absent from the server
            // lands in mDeleteToDb.
            for (Map.Entry<String, ImgObj> entry : mFromLocal.entrySet()) {
                ImgObj imgObj = entry.getValue();
                if (imgObj.getLike_sync_status() == 2) { //not synced yet
                    if (mFromServer.get(imgObj.getSid()) != null) {
                        mSendToServer.put(imgObj.getSid(), imgObj);
                    } else {
                        mSendToServer.put(imgObj.getSid(), imgObj);
                    }
                } else if (imgObj.getLike_sync_status() == 1) { //synced, but possibly removed on server
                    if (mFromServer.get(imgObj.getSid()) == null) {
                        mDeleteToDb.put(imgObj.getSid(), imgObj);
                    }
                } else {
                    if (imgObj.is_liked()) {
                        if (mFromServer.get(imgObj.getSid()) == null) {
                            mDeleteToDb.put(imgObj.getSid(), imgObj);
                        }
                    }

                }

            }

            // Server favorites unknown locally are added; known ones are forced to liked and
            // saved, unless a local change of them is still to be sent.
            for (Map.Entry<String, ImgObj> entry : mFromServer.entrySet()) {
                ImgObj imgObj = entry.getValue();
                if (mFromLocal.get(imgObj.getSid()) == null) {
                    mAddToDb.put(imgObj.getSid(), imgObj);
                } else {
                    if (!mFromLocal.get(imgObj.getSid()).isLiked() && mSendToServer.get(imgObj.getSid()) == null) {
                        ImgObj localImg = mFromLocal.get(imgObj.getSid());
                        localImg.liked(true);
                        localImg.save();
                    }
                }
            }

            // The add and delete maps never share a sid: adds hold only sids absent locally,
            // deletes only sids absent on the server.
            addToDb(mAddToDb);

            deleteFromDb(mDeleteToDb);


            // A failed send is swallowed so the finally work still runs; unsent rows keep status 2
            // and go out on the next sync.
            try {
                if (mSendToServer.size() > 0) {
                    sendToServer(mSendToServer);
                }
            } catch (Exception ignored) {

            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Error: " + e.getMessage());

        } finally {
            if (context == null) {
                context.sendBroadcast(new Intent(ACTION_FAVORIITE_SYNC));
                progress = false;
            } else {
                // Likes are reloaded before the pruning and the preview checks below, which query
                // LikeHelper for liked ids and favorite images.
                LikeHelper.load(context);
                deleteExceptDevicesImages(new File(PathHelper.getImagePreviewSmallFavoriteDir(context)));
                deleteExceptDevicesImages(new File(PathHelper.getImagePreviewBigFavoriteDir(context)));
                checkImages(context);
                context.sendBroadcast(new Intent(ACTION_FAVORIITE_SYNC));
                progress = false;
                LoadedImgHelper.startCheckingDownloaded(context);
            }
        }
    }

    /**
     * The id is the file name up to its first dot, so "abc.jpg" gives "abc"; files whose id is not
     * liked are deleted, and a missing or empty directory or a failing file is skipped.
     */
    private void deleteExceptDevicesImages(File directory) {
        if (directory == null) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            if (file == null) {
                continue;
            }
            try {
                String id = file.getName().split("\\.")[0];
                if (!LikeHelper.isLiked(id)) {
                    file.delete();
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Does nothing while no user is logged in. The status update has to run first, because it
     * selects rows by the device identifier, which the second update replaces with the email.
     */
    private void updateToCurrentUser() {

        if (FonApplication.getInstance().getCurrentUser() == null) {
            return;
        }
        String mUser = FonApplication.getInstance().getCurrentUser().getEmail();
        new Update(ImgObj.class)
                .set("like_sync_status = ?", 2)
                .where("user = ? and is_liked = ?", FonApplication.getInstance().getIdentificator(), 1)
                .execute();

        new Update(ImgObj.class)
                .set("user = ?", mUser)
                .where("user = ?", FonApplication.getInstance().getIdentificator())
                .execute();


    }


    /**
     * Each pending sid becomes an "add" entry if its row is liked and a "del" entry otherwise;
     * three pending rows with two liked give adds 2 and one del. The list goes under key "id" into
     * the request object, which is encrypted and posted as the single "api" field.
     */
    private void sendToServer(HashMap<String, ImgObj> mSendToServer) {

        List<ImgFavorite> mJSON = new ArrayList<>();
        int adds = 0;
        for (Map.Entry<String, ImgObj> entry : mSendToServer.entrySet()) {
            ImgFavorite imgFavorite = new ImgFavorite();
            imgFavorite.setId(entry.getKey());
            if (entry.getValue().is_liked()) {
                imgFavorite.setAction("add");
                adds++;
            } else {
                imgFavorite.setAction("del");
            }
            mJSON.add(imgFavorite);
        }


        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        JsonObject obj = RequestHelper.favoritSyncData("sync");

        obj.add("id", gson.toJsonTree(mJSON));

        String encr = obj.toString();
        encr = EncryptHelper.encrypt(encr);

        Map<String, String> map = new HashMap<>();
        map.put("api", encr);

        SyncFavRes mRes = HttpHelper.getInstance().getHttpService().favoriteSync(map);
        // The reply only counts the accepted adds and dels, so the sent ones of a type are marked
        // done only when all of them were accepted; otherwise they stay pending for the next sync.
        if (mRes != null) {
            for (ImgFavorite fav : mJSON) {
                if (fav.getAction().equalsIgnoreCase("add")) {
                    if (mRes.add >= adds) {
                        setSync(fav.getId());
                    }
                } else if (fav.getAction().equalsIgnoreCase("del")) {
                    // With 3 entries sent and 2 adds, the dels are marked done only when mRes.del
                    // is at least 1.
                    if (mRes.del >= mJSON.size() - adds) {
                        deleteSync(fav.getId());
                    }
                }

            }

        }
    }

    /**
     * After a confirmed del, a row that is neither downloaded nor has download status 1 is
     * removed; any other row is kept with its like status reset to 0.
     */
    private void deleteSync(String sid) {

        ImgObj imgObj = new Select()
                .from(ImgObj.class)
                .where("sid = ?", sid)
                .executeSingle();
        if (imgObj != null) {


            if (!imgObj.is_downloaded() && imgObj.getDown_sync_status() != 1) {
                new Delete().from(ImgObj.class)
                        .where("sid = ?", imgObj.getSid())
                        .execute();
            } else {
                new Update(ImgObj.class).set("like_sync_status = 0")
                        .where("sid = ?", sid)
                        .execute();
            }

        }


    }

    /**
     * Status 1 marks the row as confirmed, so a later sync deletes it locally once the server no
     * longer lists it.
     */
    private void setSync(String sid) {
        new Update(ImgObj.class)
                .set("like_sync_status = 1")
                .where("sid = ?", sid)
                .execute();
    }

    /**
     * Each row is read again by sid instead of using the map's object; when canDeleteFromFav
     * refuses, the row is kept with like status 0.
     */
    private void deleteFromDb(HashMap<String, ImgObj> mDeleteToDb) {
        for (Map.Entry<String, ImgObj> entry : mDeleteToDb.entrySet()) {
            ImgObj imgObj = new Select()
                    .from(ImgObj.class)
                    .where("sid = ?", entry.getKey())
                    .executeSingle();
            if (imgObj != null) {


                if (!imgObj.canDeleteFromFav()) {
                    new Update(ImgObj.class).set("like_sync_status = 0")
                            .where("sid = ?", entry.getKey())
                            .execute();
                } else {
                    new Delete().from(ImgObj.class)
                            .where("sid = ?", entry.getKey())
                            .execute();
                }

            }

        }

    }

    /**
     * The table is checked again by sid because getAllFromLocal skipped rows of other users and
     * unliked status 0 rows; such an existing row only gets status 1, while a new row is saved
     * liked, confirmed and tied to the user by setUser.
     */
    private void addToDb(HashMap<String, ImgObj> mAddToDb) {

        for (Map.Entry<String, ImgObj> entry : mAddToDb.entrySet()) {
            ImgObj imgObj = new Select()
                    .from(ImgObj.class)
                    .where("sid = ?", entry.getKey())
                    .executeSingle();
            if (imgObj != null) {
                new Update(ImgObj.class).set("like_sync_status = 1")
                        .where("sid = ?", entry.getKey())
                        .execute();
            } else {
                ImgObj img = new ImgObj();
                img.setIs_liked(true);
                img.setId(entry.getKey());
                img.setLike_sync_status(1);
                img.setUser();
                img.save();
            }

        }
    }

    /**
     * Uses the email of the logged-in user, or the device identifier when no one is logged in.
     * Rows are keyed by sid, so for a repeated sid the row last in updated_date order wins.
     */
    private HashMap<String, ImgObj> getAllFromLocal() {
        HashMap<String, ImgObj> mImages = new HashMap<>();
        String mEmail = FonApplication.getInstance().getIdentificator();
        if (FonApplication.getInstance().getCurrentUser() != null) {
            mEmail = FonApplication.getInstance().getCurrentUser().getEmail();
        }
        List<ImgObj> mImageList = new Select()
                .from(ImgObj.class)
                .where("(like_sync_status = ? or like_sync_status = ?) and user = ?", 1, 2, mEmail)
                .or("is_liked = ? and user = ?", 1, mEmail)
                .orderBy("updated_date")
                .execute();

        for (ImgObj imgObj : mImageList) {
            mImages.put(imgObj.getSid(), imgObj);
        }

        return mImages;
    }

    /**
     * Requests pages 0, 1, 2 and on, merging items by sid, until a reply has a non-null getMass or
     * the gathered count reaches getMax; with max 45 and 20 items a page it stops after page 2.
     * Any failure becomes a bare Exception that aborts sync before the merge.
     */
    private HashMap<String, ImgObj> getAllFromServer() throws Exception {

        HashMap<String, ImgObj> mImages = new HashMap<>();
        int mPage = 0;
        boolean isLoad = false;
        while (!isLoad) {
            try {

                // Lifts the StrictMode limits on this thread, so the blocking network call below
                // is not rejected when it runs on the main thread.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                Map<String, String> map = RequestHelper.getFavoritData("get", null, mPage);
                ImagesRes pagination = HttpHelper.getInstance().getHttpService().favorite(map);
                if (pagination == null) {
                    isLoad = true;
                }
                if (pagination != null && pagination.getMass() != null) {
                    isLoad = true;
                }

                for (ImgObj imgObj : pagination.getId()) {
                    mImages.put(imgObj.getSid(), imgObj);
                }
                int maxCount = pagination.getMax();

                if (mImages.size() >= maxCount) {
                    isLoad = true;
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception();

            }
            mPage++;
        }
        return mImages;

    }

    /**
     * Works only when the favorite sync mode is above 0, queuing downloads for each favorite whose
     * small or big preview jpg is missing. A 1080 by 1920 screen passes 1080 to
     * updateImageQuality, and its longer side 1920 meets the 1024 limit, so a tablet gets the
     * tablet big url and any other device the horizontal one.
     */
    private void checkImages(Context context) {

        if (context == null) {
            return;
        }

        List<ImgObj> mImgList = LikeHelper.getFavoriteImages();
        boolean is_sync = SettingsHelper.getSyncFavMode(context) > 0;
        QualityImage.updateImageQuality(Math.min(
                REL_WIDTH,
                REL_HEIGHT));
        int maxSide = Math.max(REL_WIDTH, REL_HEIGHT);
        String bigUrl = DisplayUtils.isTablet(context) && maxSide >= 1024 ? Constants.PREVIEW_BIG_TABLET_URL
                : Constants.PREVIEW_BIG_HORIZONTAL_URL;

        for (int i = 0; i < mImgList.size(); i++) {
            ImgObj imgObj = mImgList.get(i);
            String sid = imgObj.getSid();
            if (is_sync) {
                File preview_small = new File(PathHelper.getImagePreviewSmallFavoriteDir(context), sid + ".jpg");
                File preview_big = new File(PathHelper.getImagePreviewBigFavoriteDir(context), sid + ".jpg");

                if (!preview_small.exists()) {
                    String mUrl = DomainHelper.getUrl(context, FonApplication.imageQuality, sid);
                    ImageLoaderService.download(ImageLoaderService.FAVORITE_PREVIEW_SMALL, sid, mUrl);
                }

                if (!preview_big.exists()) {
                    String mUrlBig = String.format(bigUrl, sid);
                    ImageLoaderService.download(ImageLoaderService.FAVORITE_PREVIEW_BIG, sid, mUrlBig);
                }
            }
        }

    }

}
