/*
 * Links saved image files with the platform MediaStore: it creates, looks up and deletes image
 * rows, and turns document files into content URIs. It also lists the images saved in the app's
 * download folder. getDownloadedPath defines that folder and reads the download place and custom
 * folder from SettingsPref; getAllShownImagesPath uses it to filter query results.
 */
package ru.pelvaFen.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.Cache;

import java.io.File;
import java.util.ArrayList;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.sd.DocFIle;
import ru.pelvaFen.sd.FHelper;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.ui.utils.StorageUtil;

public class PathUtils {

    /**
     * Inserts a row with this filename, typed image/jpeg, under Pictures/<app_name>/ on the
     * external volume, and returns its content URI for the caller to write the image bytes into.
     * The insert may return null. RELATIVE_PATH and VOLUME_EXTERNAL need Android 10 or later.
     */
    public static Uri setImageContentUri(Context context, String filename) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                Environment.DIRECTORY_PICTURES + "/" + context.getString(R.string.app_name) + "/");
        Uri contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        ContentResolver resolver = context.getContentResolver();
        return resolver.insert(contentUri, values);
    }

    /**
     * Returns true only when at least one row was removed; any exception counts as nothing
     * deleted.
     */
    public static boolean delImageContentUri(Context context, Uri contentUri) {
        int delete = 0;
        try {
            delete = context.getContentResolver().delete(contentUri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return delete > 0;
    }

    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        try {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{BaseColumns._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{filePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                cursor.close();
                Uri baseUri = Uri.parse("content://media/external/images/media");
                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    return context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    return null;
                }
            }
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

    /**
     * On Android 10 and later, when called from settings or without backup, the document URI's
     * path is treated as a file path and resolved to a MediaStore URI. Otherwise the document URI
     * is returned unchanged.
     */
    public static Uri getDownUri(Context context, DocumentFile fileImage, boolean dontBackup, boolean fromSetting) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (fromSetting || dontBackup)) //Android 10
            return PathUtils.getImageContentUri(context, new File(fileImage.getUri().getPath()));
        else
            return fileImage.getUri();
    }

    public static ArrayList<String> getAllShownImagesPath(Context context) {
        ArrayList<String> listFile = new ArrayList<String>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String dataColumn = MediaStore.Images.Media.DATA;
        String bucket_display_name = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        String searchFolder = "7Fon";
        try {
            searchFolder = "" + context.getString(R.string.app_name);
        } catch (NullPointerException e) {
        }
        // Matches any image whose relative path contains the app name, newest first by date taken.
        String condition = MediaStore.Images.Media.RELATIVE_PATH + " like ? ";
        String[] projection = {dataColumn, bucket_display_name};
        String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        try (Cursor cursor = context.getContentResolver().query(uri, projection, condition, new String[]{"%" + searchFolder + "%"}, orderBy)) {
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                String imagePath = cursor.getString(column_index_data);
                // A second filter keeps only paths inside the current download folder, such as
                // <Pictures>/<app_name>/x.jpg on Android 10 and later. getDownloadedPath is called
                // again for every row.
                if (imagePath.contains(getDownloadedPath() + "/")) {
                    listFile.add(imagePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a null cursor, gives an empty list rather than a partial one.
            return new ArrayList<>();
        }
        return listFile;
    }

    public static String getDownloadedPath() {
        // From Android 10 on, the public Pictures/<app_name> folder is returned and the settings
        // below are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + Cache.getContext().getString(R.string.app_name);
        }
        int place = SettingsPref.placeDownload(FonApplication.getInstance());
        String folder = PathHelper.getFolderDownload(FonApplication.getInstance(), place);

        String customFolder = SettingsPref.getCustomPathFolder(FonApplication.getInstance());
        if (!TextUtils.isEmpty(customFolder)) {
            // A custom folder on removable storage replaces the default only if it parses to a
            // DocFIle whose directory is both readable and writable. A non-removable custom folder
            // replaces the default unconditionally.
            if (StorageUtil.isRemovable(customFolder)) {
                IFile file = FHelper.parse(customFolder);
                if (file instanceof DocFIle) {
                    DocumentFile df = ((DocFIle) file).getCurrentDir();
                    if (df.canWrite() && df.canRead()) {
                        folder = customFolder;
                    }
                }
            } else {
                folder = customFolder;
            }
        }
        try {
            File f = new File(folder);
            f.mkdirs();
        } catch (Exception e) {
            // If creating the folder throws, spaces are replaced with hyphens, and the altered
            // path is what gets returned.
            try {
                folder = folder.replace(" ", "-");
                File f = new File(folder);
                f.mkdirs();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return folder;
    }

}
