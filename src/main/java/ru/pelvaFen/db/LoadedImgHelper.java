/*
 * Tracks which images are downloaded, keeping an in-memory map by sid next to the is_downloaded
 * flag in the database, and broadcasts the downloading badge action after changes. load keeps only
 * the rows whose <sid>.jpg still exists in the downloaded folder. downloaded and deleteDownload
 * change the object and the map first, then write the row on an AsyncTask. startCheckingDownloaded
 * matches the database against storage, adding rows for image files that have none and, on Android
 * Q and later, clearing the flag where the file is missing; it then calls load.
 */
package ru.pelvaFen.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.query.Select;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.GalleryScan;
import ru.pelvaFen.helpers.IOHelper;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.sd.DocFIle;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.ui.fragments.MenuFragment;
import ru.pelvaFen.utils.Pref;

public class LoadedImgHelper {
    /**
     * Written by load on a background thread and by downloaded and deleteDownload on the calling
     * thread, hence a concurrent map; load clears it before refilling.
     */
    public static ConcurrentHashMap<String, ImgObj> mItems = new ConcurrentHashMap<>();

    /**
     * A row's flag is not enough: the map only gets rows whose file is found in the downloaded
     * folder, so rows for missing files stay out until they are checked again.
     */
    public static void load(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mItems.clear();
                List<ImgObj> result_list = getDownloadedImage();
                IFile df = PathHelper.getDownloadedFolder();
                for (int i = 0; i < result_list.size(); i++) {
                    // One storage lookup per downloaded row, by the name <sid>.jpg.
                    DocumentFile file = df.getFile(result_list.get(i).getSid() + ".jpg");
                    if (file != null && file.exists()) mItems.put(result_list.get(i).getSid(), result_list.get(i));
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
     * With no signed-in user, all downloaded rows are returned; with one, only rows whose user
     * equals that user's email. A query error is printed and gives an empty list.
     */
    public static List<ImgObj> getDownloadedImage() {
        String uem = FonApplication.getInstance().getIdentificator();
        if (FonApplication.getInstance().getCurrentUser() != null) uem = FonApplication.getInstance().getCurrentUser().getEmail();
        List<ImgObj> result_list = new ArrayList<>();
        try {
            result_list = FonApplication.getInstance().getCurrentUser() == null ?
                    new Select().from(ImgObj.class).where("is_downloaded = 1").execute()
                    : new Select().from(ImgObj.class).where("is_downloaded = 1").where("user = ?", uem).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result_list;

    }

    /**
     * Reads only the map; imgObj must be non-null.
     */
    public static boolean isDownloaded(ImgObj imgObj) {
        ImgObj o = mItems.get(imgObj.getSid());
        return o != null && o.is_downloaded();
    }

    /**
     * Clears the flag, the map entry and the badge at once; the database is updated afterwards on
     * an AsyncTask.
     */
    public static void deleteDownload(final Context context, final ImgObj imgObj, final IActionListener listener) {
        imgObj.setIs_downloaded(false);
        imgObj.setDown_sync_status(1);
        mItems.remove(imgObj.getSid());
        sendNotify(context);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Status 2 is written first. The row is then either kept with status 1 and the
                // flag cleared, or deleted when canDelete allows.
                imgObj.updateDb("is_downloaded = ?, down_sync_status = ?", 0, 2);

                try {
                    if (!imgObj.canDelete())
                        imgObj.updateDb("down_sync_status = ?, is_downloaded = ?", 1, 0);
                    else imgObj.deleteFromDb();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The second broadcast and the done callback run only when a listener is given, on
                // the main thread.
                if (listener != null) {
                    sendNotify(context);
                    listener.done();
                }

            }
        }.execute();
    }

    /**
     * The object and the map change before the database write, so isDownloaded is true at once.
     */
    public static void downloaded(final Context context, final ImgObj imgObj) {
        imgObj.setIs_downloaded(true);
        imgObj.setUser();
        mItems.put(imgObj.getSid(), imgObj);
        sendNotify(context);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // A sid with no stored row is saved whole with status 1; an existing row is
                // updated in place.
                ImgObj stored = new Select().from(ImgObj.class).where("sid = ?", imgObj.getSid()).executeSingle();
                if (stored == null) {
                    imgObj.setIs_downloaded(true);
                    imgObj.setDown_sync_status(1);
                    imgObj.setUser();
                    imgObj.setCrop(imgObj.crop);
                    imgObj.save();
                } else {
                    // setUser runs on the stored copy, and its resulting user value is what the
                    // update writes. Crop and full_size come from the in-memory object.
                    stored.setUser();
                    imgObj.updateDb("down_sync_status = ?, is_downloaded = ?, user = ?, crop = ?, full_size = ?",
                            1, 1, stored.getUser(), imgObj.crop, imgObj.isFullSize());
                }
                // Put back after the database write, in case a load that ran in between cleared
                // the entry before the row was saved.
                mItems.put(imgObj.getSid(), imgObj);
                // Broadcasts again from the worker thread once the row is written.
                sendNotify(context);
                return null;
            }
        }.execute();
    }

    /**
     * A null context skips the broadcast.
     */
    public static void sendNotify(Context context) {
        if (context != null) {
            Intent intent = new Intent(MenuFragment.ACTION_UPDATED_DOWNLOADING_BADGE);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Saves the preview on the calling thread through IOHelper, as <mName>.jpg in the small
     * downloaded preview folder.
     */
    public static void saveImage(Bitmap bitmap, String mName) {
        String imageFolder = PathHelper.getImagePreviewSmallDownloadedDir(FonApplication.getInstance());

        IOHelper.save(bitmap, new File(imageFolder, mName + ".jpg"));

    }

    public static void deleteImage(final String sid, final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The small preview is kept while LikeHelper's in-memory map reports this sid as
                // liked.
                if (!LikeHelper.isLiked(sid)) {
                    String imageFolder = PathHelper.getImagePreviewSmallDownloadedDir(FonApplication.getInstance());
                    File f = new File(imageFolder, sid + ".jpg");
                    f.getParentFile().mkdirs();
                    f.setWritable(true);
                    f.delete();

                    imageFolder = PathHelper.getImagePreviewSmallDownloadedDir(FonApplication.getInstance());
                    f = new File(imageFolder, sid + ".jpg");
                    f.getParentFile().mkdirs();
                    f.setWritable(true);
                    f.delete();
                }

                // On Android Q and later the full image is removed through the media content URI
                // for <sid>.jpg in the downloaded path. Earlier versions remove it from the
                // downloaded folder through IFile and rescan the name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    File f = new File(PathUtils.getDownloadedPath(), sid + ".jpg");

                    Uri uri = PathUtils.getImageContentUri(context, f);
                    PathUtils.delImageContentUri(context, uri);

                } else {

                    IFile df = PathHelper.getDownloadedFolder();
                    df.removeFile(sid + ".jpg");
                    GalleryScan.scan(df.getFile(sid + ".jpg"));

                }

                sendNotify(context);
                return null;
            }
        }.execute();

    }


    /**
     * Runs on an AsyncTask. It matches database rows against image files, then in onPostExecute
     * saves the wasCheckDownloadFile flag and calls load so the map follows the corrected rows.
     */
    public static void startCheckingDownloaded(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                    // Each downloaded row whose file is missing keeps its row but gets the flag
                    // cleared and status 1.
                    List<ImgObj> list = ImgObj.getDownloadImages();
                    for (ImgObj imgObj : list) {
                        if (imgObj != null) {

                            String sid = imgObj.getSid();

                            DocumentFile file = DocumentFile.fromFile(new File(PathUtils.getDownloadedPath() + "/" + sid + ".jpg"));

                            if (!file.exists()) {
                                imgObj.updateDb("down_sync_status = ?, is_downloaded = ?",
                                        1, 0);
                            }
                        }
                    }


                    // Every path returned by getAllShownImagesPath, not only those in the
                    // downloaded folder, goes to checkAndAddFile when DocFIle.isValid accepts the
                    // name. A failure on one file is printed and the loop goes on.
                    List<String> imagePaths = PathUtils.getAllShownImagesPath(context);
                    for (String imgfile : imagePaths) {
                        if (imgfile != null) {
                            DocumentFile documentFile = DocumentFile.fromFile(new File(imgfile));
                            if (!DocFIle.isValid(documentFile.getName())) continue;

                            try {
                                checkAndAddFile(documentFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    sendNotify(context);


                } else {

                    // Before Q only the downloaded folder is listed; a null listing skips the loop
                    // but still broadcasts.
                    IFile df = PathHelper.getDownloadedFolder();
                    DocumentFile[] list = df.listFiles();
                    if (list != null) {
                        for (DocumentFile documentFile : list) {
                            if (!DocFIle.isValid(documentFile.getName())) continue;

                            try {
                                checkAndAddFile(documentFile);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    sendNotify(context);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // With a null context neither the flag nor the reload happens.
                if (context != null) {
                    PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
                    prefHelper.saveBoolean("wasCheckDownloadFile", true);
                    LoadedImgHelper.load(context);
                }

            }
        }.execute();
    }

    /**
     * The sid is the file name up to its first dot: "abc.jpg" gives "abc", and "a.b.jpg" gives
     * "a". A missing row is created with only the sid and the downloaded flag set; existing rows
     * are left unchanged, even with the flag cleared.
     */
    public static void checkAndAddFile(DocumentFile documentFile) {
        if (documentFile != null && !documentFile.isDirectory()) {
            String mName = documentFile.getName().split("\\.")[0];
            ImgObj imgObj = new Select().from(ImgObj.class).where("sid = ?", mName).executeSingle();
            if (imgObj == null) {
                imgObj = new ImgObj();
                imgObj.setIs_downloaded(true);
                imgObj.setSid(mName);
                imgObj.save();
            }
        }
    }

    /**
     * Called by deleteDownload from onPostExecute, on the main thread, after the row is updated or
     * deleted.
     */
    public interface IActionListener {
        void done();
    }
}
