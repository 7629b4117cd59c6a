/*
 * Picks the next wallpaper for automatic rotation and applies it to the device. The constructor
 * loads the settings once from the single AutoWallpaperDetails row, and each start call schedules
 * the next change. It then chooses an image from favourites, downloads or a user-chosen folder, at
 * random or in sequence, and passes it to WallpaperHelper with a crop value. The last pick or
 * position is kept in the main preferences, so later calls, even from new instances, avoid repeats
 * and move through the list. A database image with no local file is downloaded first, and a crop
 * of zero is looked up on the server through a Retrofit adapter.
 */
package ru.pelvaFen.wallpapers.auto.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.query.Select;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.db.entities.ImgObj;
import ru.pelvaFen.helpers.PathHelper;
import ru.pelvaFen.helpers.PathUtils;
import ru.pelvaFen.helpers.StorageHelper;
import ru.pelvaFen.helpers.WallpaperHelper;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.HttpService;
import ru.pelvaFen.net.InstallImageHelper;
import ru.pelvaFen.sd.FHelper;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.ui.utils.NetworkUtils;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.utils.RequestInterceptor;
import ru.pelvaFen.wallpapers.auto.AutoWallpaperHelper;
import ru.pelvaFen.wallpapers.auto.ForegroundService;
import ru.pelvaFen.wallpapers.auto.WallTaskService;
import ru.pelvaFen.wallpapers.auto.entities.AutoWallpaperDetails;

public class WallController {

    private static final String TAG = "WallController";

    private final Context context;
    /**
     * Read from AutoWallpaperHelper only in fetchSettings, which only the constructor calls, so a
     * changed setting needs a new instance.
     */
    public boolean isEnabledAutoWall;
    RestAdapter restAdapter;
    /**
     * Change interval in seconds, built as count times unit; with no settings row it is 15 × 60 =
     * 900.
     */
    private int time = 0;
    private AutoWallpaperDetails autoWallpaperDetails;
    private int source; // 0 - favorite, 1 - download, 2 - custom dir
    /**
     * Attempts made by start. It is set to 0 only in the constructor, so the limit of five counts
     * across every start call on one instance.
     */
    private int trying;
    private boolean isStart;
    /**
     * Number of candidates seen by the latest attempt; a value of 1 stops start from retrying,
     * since another pick would return the same item.
     */
    private int countFiles;

    /**
     * Builds the HTTP layer first and then loads the settings, so isEnabledAutoWall and source are
     * set before any start call.
     */
    public WallController(Context context) {
        this.context = context;
        OkHttpClient okHttpClient = new OkHttpClient();
        // Only the connect timeout is set, so a server that never answers fails the connection
        // after six seconds.
        okHttpClient.setConnectTimeout(6, TimeUnit.SECONDS);

        // The Gson converter skips final, transient and static fields and writes nulls explicitly;
        // every request passes through RequestInterceptor and is fully logged.
        restAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(new GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC)
                        .serializeNulls()
                        .create()))
                .setClient(new OkClient(okHttpClient))
                .setEndpoint(HttpHelper.BASE_URL)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setRequestInterceptor(new RequestInterceptor())
                .build();

        fetchSettings();
        trying = 0;
    }


    /**
     * forceChange is only passed on to the recursive retry and is not read otherwise.
     */
    public void start(boolean forceChange) {
        if (!isEnabledAutoWall) return;

        long intervalCheng = WallTaskService.getIntervalCheng();
        // The schedule is in epoch seconds. With an interval of 900 and a current time of 1000 s,
        // the next change is set for 1900 s. It is set before the attempt, so the next run is
        // booked even if this one fails.
        long changeTime = (System.currentTimeMillis() / 1000) + intervalCheng; // set alarm

        AutoWallpaperHelper.setNextChengWall(context, changeTime);

        try {
            // Any exception from picking, reading or downloading reaches the catch below and
            // becomes a retry. Each retry runs this method again and reschedules the alarm.
            trying++;
            tryGetAndSet();
        } catch (Exception e) {
            if (countFiles == 1) return;
            if (trying < 5) {
                setIntent(null);
                start(forceChange);
            }
        }
    }

    /**
     * Chooses the file for the current source and sets it. A database item whose file is missing
     * is downloaded first. If nothing is found, it returns without error.
     */
    private void tryGetAndSet() {
        PathHelper.getDownloadedFolder();

        ImgObj wallpaperItem = null;
        DocumentFile wallpaper = null;

        // set from downloaded wallpapers
        if (source == 1 || source == 0) {
            // true lets items without a local file be picked, so the download branch below can
            // fetch them.
            wallpaperItem = getFileWallpaper(source, true);
            wallpaper = toFile(PathHelper.getDownloadedFolder(), wallpaperItem);

            if (source == 1) {
                // countFiles is the full list size, including items whose file is absent.
                countFiles = ImgObj.getDownloadImages().size();
            } else if (source == 0) {
                countFiles = ImgObj.getFavoritesImages().size();
            }

        } else if (source == 2) {

            // set from custom folder
            if (TextUtils.isEmpty(autoWallpaperDetails.sourceDir)) return;
            // The custom folder is listed twice, once here for the count and again inside
            // getWallpaperFileFromCustomDir.
            IFile sourceDir = FHelper.parse(autoWallpaperDetails.sourceDir);
            countFiles = sourceDir.listFilesWithFilter().length;
            wallpaper = getWallpaperFileFromCustomDir(sourceDir);
        }

        Log.i(TAG, "--source: " + source + " countFiles: " + countFiles);
        if (wallpaper != null)
            Log.i(TAG, "--wallpaper: " + wallpaper.getName() + " exist: " + wallpaper.exists() + " uri: " + wallpaper.getUri());

        if (wallpaper != null && wallpaper.exists()) {
            Log.i(TAG, "---wallpaper file: " + wallpaper.getUri() + " " + wallpaper.getName());

            // Custom-folder files have no database record, so their crop starts at 0 and
            // setWallpaperOnScreen decides whether to ask the server.
            final int crop = wallpaperItem == null ? 0 : wallpaperItem.getCrop();
            boolean isIncludeCropIfNeed = source != 2;

            // The lookup name is cut at the first dot, so "abc.jpg" gives "abc" and "a.b.jpg"
            // gives "a". A name with no dot makes substring throw, and start counts that as a
            // failed attempt.
            setWallpaperOnScreen(wallpaper, wallpaper.getName().substring(0, wallpaper.getName().indexOf(".")), crop, wallpaperItem, isIncludeCropIfNeed);

        } else {
            Log.i(TAG, "---wallpaper: null check if isIncludeNonExistFile = true");
            // Only database items can be fetched again; a missing custom-folder file ends the
            // attempt with nothing set.
            if (wallpaper != null && wallpaperItem != null) {
                wallpaper = downloadFile(wallpaperItem, wallpaper);
                if (wallpaper != null && wallpaper.exists()) {
                    Log.i(TAG, "--download: ok");
                    int crop = wallpaperItem.getCrop();
                    boolean isIncludeCropIfNeed = source != 2;
                    setWallpaperOnScreen(wallpaper, wallpaper.getName().substring(0, wallpaper.getName().indexOf(".")), crop, wallpaperItem, isIncludeCropIfNeed);
                }
            }
        }
    }

    void setWallpaperOnScreen(final DocumentFile wallpaper, String wallpaperName, int crop, final ImgObj imgObj, boolean isIncludeCropIfNeed) {
        // When the stored crop is 0, it is fetched from the server if online or if the source is
        // not a custom folder. The lookup uses the file name without its extension. On success the
        // server's crop is used and, when there is a local record, copied to it and saved. If the
        // server returns nothing, 50 is used, and 50 is also used on failure.
        if (crop == 0 && (NetworkUtils.isInternetConnection(context) || isIncludeCropIfNeed)) {
            // The request is asynchronous, so the wallpaper is applied later from a callback,
            // after this method and start have returned.
            restAdapter.create(HttpService.class).getImage(wallpaperName, new Callback<ImgObj>() {
                @Override
                public void success(ImgObj img, Response response) {
                    // Default crop used when the server answers with an empty body.
                    int crop = 50;
                    try {
                        if (img != null) {
                            crop = img.getCrop();
                            if (imgObj != null) {
                                imgObj.setCrop(crop);
                                imgObj.save();
                            }
                        }
                    } catch (SecurityException e) {
                    }
                    // A SecurityException while saving the record is swallowed, and the crop from
                    // the server is still applied.
                    WallpaperHelper.setWallpaper(FonApplication.getInstance(), wallpaper, crop);
                }

                @Override
                public void failure(RetrofitError error) {
                    WallpaperHelper.setWallpaper(FonApplication.getInstance(), wallpaper, 50);
                }
            });

        } else {
            WallpaperHelper.setWallpaper(FonApplication.getInstance(), wallpaper, crop);
        }
    }

    /**
     * Devices below API 20 have only isScreenOn; from KITKAT_WATCH on, isInteractive is used.
     */
    public boolean isDeviceScreenOn() {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
            isScreenOn = powerManager.isScreenOn();
        else
            isScreenOn = powerManager.isInteractive();
        return isScreenOn;
    }

    /**
     * A null intent leaves isStart as it was.
     */
    public void setIntent(Intent intent) {
        if (intent != null) {
            isStart = intent.getBooleanExtra(ForegroundService.EXTRA_IS_START, false);
        }
    }

    /**
     * value selects the unit: 1 is hours, 2 is days, and 0 or any other number is minutes. The
     * rule stores source as well, and with no rule row source falls back to downloads.
     */
    private void fetchSettings() {
        isEnabledAutoWall = AutoWallpaperHelper.isEnabled(FonApplication.getInstance());

        int value, count;
        // ActiveAndroid's executeSingle gives the first row or null, so one row holds every
        // auto-wallpaper setting.
        autoWallpaperDetails = new Select().from(AutoWallpaperDetails.class).executeSingle();
        if (autoWallpaperDetails != null) {
            value = autoWallpaperDetails.getValue();
            count = autoWallpaperDetails.getCount();
        } else {
            value = 0;
            count = 15;
        }

        // Min
        int unit = 60;
        if (value == 1) {
            // Hours
            unit = 3600;
        } else if (value == 2) {
            // Day
            unit = 24 * 3600;
        }
        // Example: count 3 with value 1 gives 3 × 3600 = 10800 seconds.
        time = (count * unit);
        source = 1; // change from downloads items
        if (autoWallpaperDetails != null)
            source = autoWallpaperDetails.getSource();
    }

    /**
     * Returns null for any source other than 0 or 1. Sequential mode keeps separate saved
     * positions under the keys "fav" and "down", so switching sources does not reset the other's
     * place.
     */
    private ImgObj getFileWallpaper(int source, boolean isIncludeNonExistFile) {
        ImgObj imgObj = null;
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        // Any order other than RANDOM is treated as sequential.
        int order = prefHelper.getInt(Pref.OrderChangeWallpaper.NAME, Pref.OrderChangeWallpaper.RANDOM); // 0 random
        List<ImgObj> list;
        if (source == 0) {
            /// all favorites
            if (order == Pref.OrderChangeWallpaper.RANDOM) {
                list = ImgObj.getFavoritesImages();
                if (!isIncludeNonExistFile)
                    list = getWithFiles(list);

                imgObj = getRandomFile(list);
            } else {
                String type = "fav";
                long lastId = getLastTime(type);
                list = ImgObj.getFavoritesImages();
                if (!isIncludeNonExistFile)
                    list = getWithFiles(list);

                // getLastTime returns -1 when nothing is saved, so the first sequential pick is
                // the first item with a non-negative id.
                imgObj = getNextById(list, lastId, type);
            }

        } else if (source == 1) {
            /// all downloads
            if (order == Pref.OrderChangeWallpaper.RANDOM) {
                list = ImgObj.getDownloadImages();
                if (!isIncludeNonExistFile)
                    list = getWithFiles(list);

                imgObj = getRandomFile(list);
            } else {
                String type = "down";
                long lastId = getLastTime(type);
                list = ImgObj.getDownloadImages();
                if (!isIncludeNonExistFile)
                    list = getWithFiles(list);

                imgObj = getNextById(list, lastId, type);
            }
        }
        return imgObj;
    }

    /**
     * Random mode avoids repeating the last file name; sequential mode walks the files by
     * modification time under the key "custom".
     */
    private DocumentFile getWallpaperFileFromCustomDir(IFile file) {
        PrefHelper prefHelper = new PrefHelper(FonApplication.getInstance(), Pref.MAIN);
        int order = prefHelper.getInt(Pref.OrderChangeWallpaper.NAME, Pref.OrderChangeWallpaper.RANDOM); // 0 random

        DocumentFile[] files = file.listFilesWithFilter();

        if (order == Pref.OrderChangeWallpaper.RANDOM) {
            return getRandomFileFromCustomDir(files);
        } else {
            String type = "custom";
            long last_time = getLastTime(type);
            List<DocumentFile> f = sortByTime(files);

            return getByTimeFromCustomDir(f, last_time, type);
        }
    }

    /**
     * At most three passes are made. The first uses the saved time and later ones use 0. Example:
     * times 100, 200, 300 with 200 saved gives 300; with 300 saved it wraps to 100. If every file
     * reports a time of 0, the result is null.
     */
    private DocumentFile getByTimeFromCustomDir(List<DocumentFile> list, long last_time, String type) {
        DocumentFile fileLocal = null;

        if (list == null) return null;
        if (list.size() == 0) return null;
        // A single file is returned without saving its time.
        if (list.size() == 1)
            return list.get(0);

        boolean exists = false;
        int count = 0;
		/*
		 * List is sorted by date, oldest first.
		 * Choose the first file modified later than the last shown one.
		 * If none is found, start over from the beginning of the list.
		 */
        while (!exists && count < 3) {
            count++;
            if (count > 1)
                last_time = 0;
            for (DocumentFile f : list) {
                // The strict comparison skips files whose time equals the saved value.
                if (f.lastModified() > last_time) {
                    fileLocal = f;
                    saveLastTime(type, f.lastModified());
                    exists = true;
                    break;
                }
            }
        }
        return fileLocal;
    }

    private List<DocumentFile> sortByTime(DocumentFile[] files) {
        // Arrays.asList is a view backed by the array, so sorting also reorders the caller's
        // array. The order is ascending, oldest first.
        List<DocumentFile> list = Arrays.asList(files);
        Collections.sort(list, (o1, o2) -> {
            if (o1.lastModified() > o2.lastModified()) {
                return 1;
            } else if (o1.lastModified() < o2.lastModified()) {
                return -1;
            } else {
                return 0;
            }
        });
        return list;
    }

    /**
     * Items are chosen by database id, not by time, despite the preference name. The
     * first pass takes the first item whose id exceeds the saved one and stores that id. Later
     * passes reset the threshold to -1, so any id wins. Example: ids 3, 7, 9 with saved 7 gives 9;
     * with saved 9 it wraps to 3.
     */
    private ImgObj getNextById(List<ImgObj> list, long lastId, String type) {
        ImgObj fileLocal = null;

        // A single item is returned without saving its id, so the saved position stays as it was.
        if (list.size() == 0) return null;
        if (list.size() == 1)
            return list.get(0);

        boolean exists = false;
        int count = 0;
		/*
		 * Choose the first item with an id greater than the last shown one.
		 * If none is found, start over from the beginning of the list.
		 */
        while (!exists && count < 3) {
            count++;
            if (count > 1)
                lastId = -1;
            for (ImgObj f : list) {
                if (f.getId() > lastId) {
                    fileLocal = f;
                    saveLastTime(type, f.getId());
                    exists = true;
                    break;
                }
            }
        }
        return fileLocal;
    }

    /**
     * Collections.shuffle reorders the caller's list in place. It keeps shuffling until the first
     * item's sid differs, ignoring case, from the last one saved. The saved sid is shared by
     * favourites and downloads.
     */
    private ImgObj getRandomFile(List<ImgObj> listFile) {
        if (listFile.size() == 0)
            return null;
        if (listFile.size() == 1)
            return listFile.get(0);

        ImgObj f = null;
        String lastUsedWallId = getLastSid();
        if (TextUtils.isEmpty(lastUsedWallId))
            lastUsedWallId = "";
        do {
            Collections.shuffle(listFile);
            f = listFile.get(0);
        } while (lastUsedWallId.equalsIgnoreCase(listFile.get(0).getSid()));

        // A single item returns early above, so the saved sid only changes when there were two or
        // more candidates.
        if (f != null)
            saveLastSid(f.getSid());

        return f;
    }

    /**
     * Draws indices with Random until the name differs, ignoring case, from the saved one, then
     * saves the new name. A null array, an empty one or a single file returns early without
     * saving.
     */
    private DocumentFile getRandomFileFromCustomDir(DocumentFile[] listFile) {
        if (listFile == null)
            return null;
        if (listFile.length == 0)
            return null;
        if (listFile.length == 1)
            return listFile[0];

        DocumentFile f = null;
        Random rand = new Random();
        String lastUsedWallId = getLastNameFile();
        if (TextUtils.isEmpty(lastUsedWallId))
            lastUsedWallId = "";
        do {
            f = listFile[rand.nextInt(listFile.length)];
        } while (lastUsedWallId.equalsIgnoreCase(f.getName()));

        saveLastNameFile(f.getName());

        return f;
    }

    /**
     * Keeps only items whose "sid.jpg" file exists in the downloaded folder. The order of the
     * input is kept.
     */
    private List<ImgObj> getWithFiles(List<ImgObj> list) {
        IFile folder = PathHelper.getDownloadedFolder();
        List<ImgObj> localWP = new ArrayList<>();

        for (ImgObj item : list) {
            DocumentFile wallpaper = toFile(folder, item);
            if (wallpaper.exists())
                localWP.add(item);
        }
        return localWP;
    }

    /**
     * Local files are named after the item's sid with a ".jpg" suffix. A null folder or item gives
     * null.
     */
    private DocumentFile toFile(IFile folder, ImgObj item) {
        if (folder != null && item != null)
            return folder.getFile(item.getSid() + ".jpg");
        return null;
    }

    private void saveLastSid(String sid) {
        PrefHelper prefHelper = new PrefHelper(FonApplication.getInstance(), Pref.MAIN);
        prefHelper.saveString(Pref.AutoWallpaper.LAST_AUTOWALLPAPER_ID, sid);
    }

    private String getLastSid() {
        PrefHelper prefHelper = new PrefHelper(FonApplication.getInstance(), Pref.MAIN);
        return prefHelper.getString(Pref.AutoWallpaper.LAST_AUTOWALLPAPER_ID, null);
    }

    /**
     * The same key holds either a modification time (custom folder) or a database id (favourites
     * and downloads), depending on type. It defaults to -1.
     */
    private long getLastTime(String type) {
        return new PrefHelper(FonApplication.getInstance(), Pref.MAIN).getLong("auto_change_last_time_" + type, (long) -1);
    }

    private void saveLastTime(String type, long time) {
        new PrefHelper(FonApplication.getInstance(), Pref.MAIN).saveLong("auto_change_last_time_" + type, time);
    }

    private void saveLastNameFile(String file) {
        PrefHelper prefHelper = new PrefHelper(FonApplication.getInstance(), Pref.MAIN);
        prefHelper.saveString("filename_last_custom_dir", file);
    }

    private String getLastNameFile() {
        PrefHelper prefHelper = new PrefHelper(FonApplication.getInstance(), Pref.MAIN);
        return prefHelper.getString("filename_last_custom_dir", null);
    }


    /**
     * Fetches the item at the real screen size and writes it to wallpaperFile. It returns that
     * same DocumentFile on success and null on a failed request, a non-JPEG reply or an
     * IOException.
     */
    private DocumentFile downloadFile(ImgObj item, DocumentFile wallpaperFile) {
        InstallImageHelper installImageHelper = new InstallImageHelper();
        int width, height;
        // When the display size is unknown, 1920 × 1080 is requested.
        width = (DisplayUtils.getRealDisplaySize(context)) != null ? DisplayUtils.getRealDisplaySize(context).x : 1920;
        height = (DisplayUtils.getRealDisplaySize(context)) != null ? DisplayUtils.getRealDisplaySize(context).y : 1080;


        Response res = null;
        // Errors from the synchronous download are ignored here, and res stays null, so the code
        // below finds no JPEG and returns null.
        try {
            res = installImageHelper.downloadImageSync(FonApplication.getInstance(), item.getSid(), "down", width, height, false);
        } catch (Exception e) {
        }
        try {
            boolean isJpeg = false;
            // Only a 200 reply whose Content-Type is exactly "image/jpeg" (ignoring case) counts.
            // A type with parameters such as a charset does not match.
            if (res != null && res.getStatus() == 200) {
                List<Header> headers = res.getHeaders();
                for (Header h : headers) {
                    if (h.getName().equalsIgnoreCase("Content-Type") && h.getValue().equalsIgnoreCase("image/jpeg")) {
                        isJpeg = true;
                        break;

                    }
                }
            } else {
                Log.i(TAG, "--download: failure");
            }
            // From Android Q on, the body goes through a MediaStore content Uri. The path of the
            // DocumentFile Uri is used to find an existing entry; otherwise a new entry named
            // after the sid is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isJpeg && wallpaperFile != null) {
                String path = "" + wallpaperFile.getUri().getPath(); /* /tree/primary:360_WALLPAPERS/document/primary:360_WALLPAPERS/1557286505364.jpg */
                java.io.File file = new java.io.File(path);
                Uri uri = PathUtils.getImageContentUri(context, file);
                if (uri == null) {
                    uri = PathUtils.setImageContentUri(context, item.getSid() + ".jpg");
                }
                if (uri != null) {
                    FileOutputStream outStream = (FileOutputStream) context.getContentResolver().openOutputStream(uri);
                    StorageHelper.copyStream(res.getBody().in(), outStream);
                    outStream.close();
                    return wallpaperFile;
                }
            } else {
                if (isJpeg && wallpaperFile != null) {

                    // Before Q, any existing file is deleted and created again before it is
                    // written.
                    if (wallpaperFile.exists())
                        wallpaperFile.delete();
                    wallpaperFile.createFile("image/*", item.getSid() + ".jpg");

                    FileOutputStream out = null;
                    ParcelFileDescriptor pfd = null;
                    // A plain file is written through java.io.File; otherwise the DocumentFile Uri
                    // is opened read-write as a file descriptor, which is closed after the copy.
                    if (wallpaperFile.isFile()) {
                        String path = wallpaperFile.getUri().getPath();
                        java.io.File file = new java.io.File(path, item.getSid() + ".jpg");
                        out = new FileOutputStream(file);
                    } else {
                        wallpaperFile.createFile("image/*", item.getSid() + ".jpg");
                        pfd = FonApplication.getInstance().getContentResolver().openFileDescriptor(wallpaperFile.getUri(), "rw");
                        FileDescriptor fd = pfd.getFileDescriptor();
                        out = new FileOutputStream(fd);
                    }

                    StorageHelper.copyStream(res.getBody().in(), out);
                    out.close();
                    if (pfd != null) pfd.close();
                    return wallpaperFile;
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "--download: failure");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the interval in seconds from fetchSettings. start schedules with
     * WallTaskService.getIntervalCheng rather than this value.
     */
    public long getTime() {

        return time;
    }
}
