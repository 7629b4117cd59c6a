/*
 * Collects candidate storage root paths and picks out the ones that look like removable cards.
 * getStorageDirectories builds a de-duplicated set from environment variables, the app's external
 * files dirs or a fixed list of mount points, depending on which variables are set and on the API
 * level. isThereSDCard and getRemovable then filter that set against the SDCardUtils table.
 * isRemovable instead asks FHelper.parse whether the path resolves to a DocFIle.
 */
package ru.pelvaFen.ui.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.sd.DocFIle;
import ru.pelvaFen.sd.FHelper;
import ru.pelvaFen.utils.SDCardUtils;

public class StorageUtil {

    /**
     * Splits a path on "/" so that its last segment can be tested as a numeric user id.
     */
    private static final Pattern DIR_SEPORATOR = Pattern.compile("/");

    /**
     * Return all available SD-Cards in the system (include emulated)
     *
     * @return paths to all available SD-Cards in the system (include emulated)
     */
    public static String[] getStorageDirectories(Context context) {
        // Final set of paths
        final Set<String> results = new HashSet<>();
        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        // Primary emulated SD-CARD
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        // Without EMULATED_STORAGE_TARGET, M and later derive each volume root from the app's
        // external files dirs. Older versions fall back to EXTERNAL_STORAGE or, if that is empty,
        // to those of the fixed paths that exist.
        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                File[] files = context.getExternalFilesDirs(null);

                // getExternalFilesDirs gives one entry per volume, and an entry can be null when
                // that volume is unavailable, hence the null check.
                for (File file : files) {

                    if (file != null) {
                        String applicationSpecificAbsolutePath = file.getAbsolutePath();
                        // Cuts the path just before "Android/data" and keeps the trailing slash.
                        // For example, "/storage/emulated/0/Android/data/pkg/files" becomes
                        // "/storage/emulated/0/".
                        String rootPath = applicationSpecificAbsolutePath.substring(0, applicationSpecificAbsolutePath.indexOf("Android/data"));
                        results.add(rootPath);
                    }
                }

            } else {
                if (TextUtils.isEmpty(rawExternalStorage)) {
                    for (String path : getPhysicalPaths()) {
                        if (new File(path).exists()) results.add(path);
                    }
                } else {
                    results.add(rawExternalStorage);
                }
            }
        } else {
            String rawUserId = "";
            // The last segment of the primary external storage path counts as a user id only if it
            // parses as an integer. "/storage/emulated/0" gives "0", so the result is the target
            // plus "/0". "/mnt/sdcard" gives "sdcard", which fails to parse, so the target is
            // added alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = DIR_SEPORATOR.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit;
                try {
                    // The parsed value is discarded; the call only tests whether the segment is
                    // numeric.
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                    isDigit = false;
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            // /storage/emulated/0[1,2,...]
            if (TextUtils.isEmpty(rawUserId)) {
                results.add(rawEmulatedStorageTarget);
            } else {
                results.add(rawEmulatedStorageTarget + File.separator + rawUserId);
            }
        }

        // Add secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // Splits on File.pathSeparator, so "/storage/sdcard1:/storage/usbotg" becomes two
            // entries. Entries are added without an existence check.
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            Collections.addAll(results, rawSecondaryStorages);
        }
        // The HashSet drops duplicate strings, but "/x" and "/x/" stay distinct, and the array
        // order is not defined.
        return results.toArray(new String[results.size()]);
    }

    /**
     * A null path returns false at once; otherwise the result is true only when FHelper.parse
     * returns a DocFIle.
     */
    public static boolean isRemovable(String path) {
        if (path == null) {
            return false;
        }

        return FHelper.parse(path) instanceof DocFIle;
    }

    public static boolean isThereSDCard(Context context) {
        SDCardUtils sdCardUtils = new SDCardUtils();
        String[] tStorage = getStorageDirectories(context);
        // A path counts as a card unless it contains "/storage/emulated" and is missing from the
        // SDCardUtils table. So any non-emulated root, such as "/storage/1234-ABCD/", makes this
        // return true.
        if (tStorage != null && tStorage.length > 0) {
            for (String path : tStorage) {
                if (path.contains("/storage/emulated") && !sdCardUtils.isRemovableSDCard(path)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same filter as isThereSDCard but returns the first matching path, with the
     * application instance as Context. With several matches the result depends on the set's
     * iteration order; null means none matched.
     */
    public static String getRemovable() {
        SDCardUtils sdCardUtils = new SDCardUtils();
        String[] tStorage = getStorageDirectories(FonApplication.getInstance());
        if (tStorage != null && tStorage.length > 0) {
            for (String path : tStorage) {
                if (path.contains("/storage/emulated") && !sdCardUtils.isRemovableSDCard(path)) {
                    continue;
                }
                return path;
            }
        }
        return null;
    }

    /**
     * Fixed candidate mount points, of which the existing ones are used only when neither the
     * emulated target nor EXTERNAL_STORAGE is set on versions before M.
     */
    private static String[] getPhysicalPaths() {
        return new String[]{
                "/storage/sdcard0",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd",
                "/Removable"
        };
    }
}
