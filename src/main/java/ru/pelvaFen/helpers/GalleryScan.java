/*
 * Gets saved images indexed by the platform media scanner so gallery apps list them. It also keeps
 * a .nomedia marker in the download folder in step with the add-to-gallery setting. scan resolves
 * its target through the application instance and hands it to scanFile. checkStatusNoMedia works
 * on FonApplication.sPathFolder directly.
 */
package ru.pelvaFen.helpers;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import ru.pelvaFen.FonApplication;

public class GalleryScan {


    public static void scanFile(Context context, DocumentFile fileImage) {
        if (fileImage == null) return;
        if (context == null) return;
        // Both branches make the same scanner call and the same scan broadcast, always typed as
        // image/jpeg. Only the pre-KitKat branch also broadcasts ACTION_MEDIA_MOUNTED for the
        // public Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(context, new String[]{fileImage.getUri().toString()}, new String[]{"image/jpeg"}, null);
            Intent mMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mMediaScanIntent.setData(fileImage.getUri());
            context.sendBroadcast(mMediaScanIntent);
        } else {
            MediaScannerConnection.scanFile(context,
                    new String[]{fileImage.getUri().toString()},
                    new String[]{"image/jpeg"}, null);
            Intent mMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mMediaScanIntent.setData(fileImage.getUri());
            context.sendBroadcast(mMediaScanIntent);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))));
        }
    }

    public static void scan(DocumentFile pathToFile) {
        if (pathToFile == null) return;
        try {
            if (FonApplication.getInstance() == null) return;
            // An entry that is not an existing file is replaced by its parent directory when that
            // directory exists; otherwise nothing is scanned. Any exception is swallowed.
            if (pathToFile.isFile() && pathToFile.exists()) {
                scanFile(FonApplication.getInstance(), pathToFile);
            } else if(pathToFile.getParentFile()!=null&&pathToFile.getParentFile().exists()){
                scanFile(FonApplication.getInstance(), pathToFile.getParentFile());
            }
        } catch (Exception e) {
        }
    }

    public static void checkStatusNoMedia() {
        try {
            File folder = new File(FonApplication.sPathFolder);
            File file = new File(folder, ".nomedia");
            // With the setting on, the marker is deleted so the scanner sees the folder; with it
            // off, the marker is created to hide the folder. Failures are ignored.
            if (SettingsPref.isAddToGallery(FonApplication.getInstance())) {
                // если была - удаляем
                if (file.exists())
                    file.delete();

            } else {
                // создаем файл
                if (!file.exists())
                    file.createNewFile();
            }
        } catch (Exception e) {

        }
    }

}
