package ru.pelvaFen.utils;

import android.content.Context;
import android.os.Environment;

import com.activeandroid.Cache;

import java.io.File;

/**
 * State of the shared ("internal SD") storage and of a removable SD card.
 */
public class ExternalStorage {

    private static final String ANDROID_DATA = File.separator + "Android" + File.separator + "data";

    /**
     * True when the shared storage is mounted and writable.
     */
    public static boolean isAvailableInternalSDCard() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY, so it counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when a removable SD card is mounted.
     */
    public static boolean isExternalSDCard() {
        return getExternalSDCard() != null;
    }

    /**
     * Root folder of the mounted removable SD card (e.g. /storage/1234-5678), or null when there
     * is none. Found from the app's external files folders: the removable one, cut before
     * "/Android/data".
     */
    public static File getExternalSDCard() {
        Context context = Cache.getContext();
        if (context == null) return null;
        File[] dirs;
        try {
            // Any error from the lookup is treated as no card.
            dirs = context.getExternalFilesDirs(null);
        } catch (Exception e) {
            return null;
        }
        if (dirs == null) return null;
        for (File dir : dirs) {
            // The system gives null entries for storage that is currently unavailable.
            if (dir == null) continue;
            try {
                // For a path on no known storage volume this throws IllegalArgumentException; that
                // entry is skipped below.
                if (!Environment.isExternalStorageRemovable(dir)
                        || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                    continue;
                }
            } catch (IllegalArgumentException e) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int index = path.indexOf(ANDROID_DATA);
            // Example: /storage/1234-5678/Android/data/<package>/files becomes /storage/1234-5678.
            // No match, or a match at index 0, keeps the folder itself.
            return index > 0 ? new File(path.substring(0, index)) : dir;
        }
        return null;
    }
}
