/*
 * Builds the directory paths the app stores images in. getAppFolder resolves the app-specific
 * external files directory, and the best and preview helpers append fixed subfolder names to it.
 * getFolderDownload maps a Pref.PlaceDownload choice to a download directory and falls back to the
 * private files directory when the chosen storage is unavailable.
 */
package ru.pelvaFen.helpers;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.sd.FHelper;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.utils.ExternalStorage;
import ru.pelvaFen.utils.Pref;

public class PathHelper {

    /**
     * Set as a side effect of getInternalSDCardPath and null until that method runs.
     */
    public static String FOLDER_NAME_GALLERY;
    public static final String DEF_PATH = "/storage/emulated/0/Android/data/ru.pelvaFen/files/fon";
    public static final String APP_NAME = "fon";

    public static String getAppFolder(Context context) {
        // The application context wins whenever it exists, so the context argument and sPathFolder
        // are consulted only when it is null. If getExternalFilesDir returns null, the resulting
        // exception is caught and DEF_PATH stays in place. The finally block also replaces an
        // empty result with DEF_PATH.
        Context ctx = FonApplication.getInstance().getApplicationContext();

        String custom_storage = DEF_PATH;
        try {
            if (ctx != null)
                custom_storage = ctx.getExternalFilesDir(PathHelper.APP_NAME).getAbsolutePath();
            else if (context != null)
                custom_storage = context.getExternalFilesDir(PathHelper.APP_NAME).getAbsolutePath();
            else if (!TextUtils.isEmpty(FonApplication.sPathFolder))
                custom_storage = FonApplication.sPathFolder;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (TextUtils.isEmpty(custom_storage)) {
                custom_storage = DEF_PATH;
            }
        }
        return custom_storage;
    }

    private static String getInternalPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Resolves to <public Pictures>/<folder name>, where the name comes from the app_folder_name
     * resource, or is 7Fon when no context is given.
     */
    private static String getInternalSDCardPath(Context context) {
        if (context != null) {
            FOLDER_NAME_GALLERY = context.getString(R.string.app_folder_name);
        } else {
            FOLDER_NAME_GALLERY = "7Fon";
        }
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), FOLDER_NAME_GALLERY).getAbsolutePath();
    }

    /**
     * For example, SD_CARD on a device without an available internal card returns
     * context.getFilesDir(). An unrecognised value takes the same fallback at the end.
     */
    public static String getFolderDownload(Context context, int placeDownload) {
        if (placeDownload == Pref.PlaceDownload.INTERNAL_STORAGE) {
            return getInternalPath(context);
        } else if (placeDownload == Pref.PlaceDownload.SD_CARD) {
            if (!ExternalStorage.isAvailableInternalSDCard()) {
                return getInternalPath(context);
            }
            return getInternalSDCardPath(context);
        } else if (placeDownload == Pref.PlaceDownload.EXTERNAL_SD_CARD) {
            // Without an external card, this follows the same chain as SD_CARD: the internal
            // card's Pictures folder, else the private files directory.
            if (!ExternalStorage.isExternalSDCard()) {
                // проверяем есть ли доступ к общему сд
                if (!ExternalStorage.isAvailableInternalSDCard()) {
                    // путь только к внутреннему сд
                    return getInternalPath(context);
                } else {
                    // путь только к внутреннему сд в gallery
                    return getInternalSDCardPath(context);
                }
            } else {
                File f = ExternalStorage.getExternalSDCard();
                // The path is built on the card root, for example
                // <card>/Android/data/ru.pelvaFen/files/fon. A null root falls back to the private
                // files directory.
                if (f != null)
                    // путь к внешнему сд + android/data/...
                    return new File(f + "/Android/data/ru.pelvaFen/files/"+APP_NAME+"/").getAbsolutePath();
                else
                    return getInternalStorage(context);
            }
        }
        return getInternalStorage(context);
    }

    private static String getInternalStorage(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Parses the folder currently held in FonApplication.sPathFolder. getFavoriteFolder returns
     * this same folder.
     */
    public static IFile getDownloadedFolder() {
        return FHelper.parse(FonApplication.sPathFolder);
    }

    public static String getBestImageDir(Context context) {
        return getAppFolder(context) + File.separator + "best" + File.separator;
    }

    public static String getBestWeekImageDir(Context context) {
        return getAppFolder(context) + File.separator + "bestweek" + File.separator;
    }
    public static String getBestMonthImageDir(Context context) {
        return getAppFolder(context) + File.separator + "bestmonth" + File.separator;
    }

    /**
     * Unlike the best directories, the preview paths have no trailing separator.
     */
    public static String getImagePreviewSmallFavoriteDir(Context context) {
        return getAppFolder(context) + File.separator + "preview" + File.separator
                + "small" + File.separator
                + "favorite";
    }
    public static String getImagePreviewBigFavoriteDir(Context context) {
        return getAppFolder(context) + File.separator + "preview" + File.separator
                + "big" + File.separator
                + "favorite";
    }
    public static String getImagePreviewSmallDownloadedDir(Context context) {
        return getAppFolder(context) + File.separator + "preview" + File.separator
                + "small" + File.separator
                + "downloaded";
    }
    public static String getImagePreviewBigDownloadedDir(Context context) {
        return getAppFolder(context) + File.separator + "preview" + File.separator
                + "big" + File.separator
                + "downloaded";
    }

    public static IFile getFavoriteFolder() {
        return getDownloadedFolder();
    }

    public static void createNoMedia(String imageLoaderDiskCachePath) {
        try {
            File fileNoMedia = new File(imageLoaderDiskCachePath, ".nomedia");
            File pathNoMedia = fileNoMedia.getParentFile();
            // mkdirs returns true only when it creates the directory, so the marker is written
            // only when the folder did not exist before. Exceptions are printed and swallowed.
            boolean result = pathNoMedia.mkdirs();
            if (result) {
                fileNoMedia.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
