/*
 * Crops a picture to the device size and installs it through WallpaperManager, and supplies the
 * image effects used to make a separate lock-screen wallpaper. Each of the four public set methods
 * builds an AsyncTask. Its doInBackground decodes a downsampled bitmap with
 * decodeSampledBitmapFromResource, scales it to REL_HEIGHT, cuts a window out of it and passes the
 * result to WallpaperManager. In the three Uri-based methods, onPostExecute also shows a toast,
 * may delete the source file and may notify a listener. The tasks share the scratch file temp.png
 * in the app cache directory and the static wasOutOfMemory flag, and getGrayWall, getBlurWall,
 * getPixelWall and the ImageFilters calls produce the filtered lock-screen variant chosen by a
 * number.
 */
package ru.pelvaFen.helpers;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.activeandroid.Cache;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.ui.activities.SetWallActivity;
import ru.pelvaFen.ui.settings.SettingsHelper;
import ru.pelvaFen.ui.widgets.CustomToast;
import ru.pelvaFen.utils.Pref;
import ru.pelvaFen.wallpapers.auto.AutoWallpaperHelper;

public class WallpaperHelper {

    /**
     * Computed once, when the class is loaded, and used as the target width for every crop window
     * and every suggestDesiredDimensions call below.
     */
    private static final int REL_WIDTH = SettingsPref.getRealSizeDisplay("w", 1);
    /**
     * Every decoded picture is scaled to exactly this height before cropping, so all crop
     * arithmetic is in pixels of that scaled bitmap.
     */
    private static final int REL_HEIGHT = SettingsPref.getRealSizeDisplay("h", 2);

    /**
     * Shared by every task in this class and written only with true, inside the out-of-memory
     * catch blocks. onPostExecute reads it to choose between the out-of-memory message and the
     * general failure message.
     */
    private static boolean wasOutOfMemory = false;

    /**
     * Sets a wallpaper without user interaction: the picture is cropped either around its centre
     * or at the mCrop percentage. Depending on settings, the lock screen can get a filtered copy.
     * This variant shows no toast, and its result is not reported back to the caller.
     */
    public static void setWallpaper(final Context context, final DocumentFile imageFile, final int mCrop) {
        AsyncTask<DocumentFile, Void, Boolean> aTask = new AsyncTask<DocumentFile, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(DocumentFile... documentFiles) {
                Boolean result = false;

                PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);

                // Times are whole seconds since the epoch. A missing pastInstallation reads as 0,
                // so the first call always passes. When unlock-change is on, the 10-second guard
                // is skipped entirely.
                long currentTime = System.currentTimeMillis()/1000;
                long pastInstallation = prefHelper.getLong("pastInstallation", 0);
                if (currentTime - pastInstallation < 10 && !AutoWallpaperHelper.getUnlockChangeWall(context)){ //Пропускаем, если обои ставились менее 10 секунд назад
                    Log.d("WallController", "past installation time "+pastInstallation);
                    return result;
                }

                DocumentFile imageFile = documentFiles[0];

                Uri fileUri = null;
                // From Android Q on, the document's path is turned into a media content Uri by
                // PathUtils before decoding. On older versions, the document Uri is opened
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    fileUri = PathUtils.getImageContentUri(context, new File(""+imageFile.getUri().getPath()));
                } else {
                    fileUri = imageFile.getUri();
                }

                // Any leftover temp.png is removed first, because the later file.exists() check is
                // what decides whether this run produced an image to install.
                File file = new File(FonApplication.getInstance().getCacheDir(), "temp.png");

                if (file.exists()){
                    file.delete();
                }

                Bitmap bitmap = null;
                Bitmap resoluteBitmap = null;
                try{
                    int savedWallType = SettingsPref.getSetWallType(context);
                    int wallType = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Pref.SetWallType.SCROLLED : savedWallType;  //до 5 андроида лиенемые обои не поддерживаются

                    // May return null if every sampled decode runs out of memory, and the next
                    // line treats that as a failure.
                    bitmap = decodeSampledBitmapFromResource(fileUri, context, REL_WIDTH, REL_HEIGHT, 1);

                    if (bitmap == null) return result;

                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    float scaledWidth = (float)REL_HEIGHT / (float)bitmapHeight * (float)bitmapWidth;//Ширина картинки после подгонки по высоте экрана
                    // Example: a 4000x3000 picture with REL_HEIGHT 2340 gives 2340 / 3000 * 4000 =
                    // 3120. A zero or negative result stops here, before createScaledBitmap would
                    // reject it.
                    if (scaledWidth <= 0) return result;
                    int newWidth = (int) scaledWidth;
                    Bitmap b = Bitmap.createScaledBitmap(bitmap, newWidth, REL_HEIGHT, true);
                    if (wallType == Pref.SetWallType.SCROLLED){
                        // SCROLLED takes a window two screens wide, centred on the picture. With
                        // REL_WIDTH 1080 and b 3120 wide, the start is 1560 - 1080 = 480 and the
                        // width is 2160, ending at 2640.
                        int positionFirst = b.getWidth()/2-REL_WIDTH;
                        int windowWidth = (REL_WIDTH * 2);
                        // When the picture is narrower than two screens, the window is first cut
                        // at the right edge. A negative start then resets it to the whole width;
                        // for example, with b 1800 wide the start is -180, so the window becomes
                        // 0..1800.
                        if (positionFirst+windowWidth >= b.getWidth()){
                            windowWidth = b.getWidth() - positionFirst;
                        }
                        if (positionFirst < 0){
                            positionFirst = 0;
                            windowWidth = b.getWidth();
                        } else if (positionFirst+windowWidth > newWidth){
                            positionFirst = newWidth - windowWidth;
                        }
                        resoluteBitmap = Bitmap.createBitmap(b, positionFirst, 0, windowWidth, b.getHeight(), null, true);
                    } else {
                        // FIXED centres a single screen width on the mCrop percentage of the
                        // picture, with 0 meaning 50. With b 3120 wide and crop 90, the start is
                        // 2808 - 540 = 2268. Since 2268 + 1080 passes 3120, the window is moved
                        // back to start at 2040.
                        int crop = mCrop == 0 ? 50 : mCrop;
                        int positionFirst = b.getWidth() * crop / 100 - REL_WIDTH / 2;
                        int windowWidth = REL_WIDTH;
                        if (context.getResources().getBoolean(R.bool.isTablet) && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {  //на планшете в альбомной ориентации берём всю ширину картинки
                            positionFirst = -1;
                        }
                        // A negative start (the tablet case above) or an image narrower than the
                        // screen falls back to the full width.
                        if (positionFirst < 0 || windowWidth > newWidth) {
                            positionFirst = 0;
                            windowWidth = b.getWidth();
                        } else if (positionFirst + windowWidth > newWidth) {
                            positionFirst = newWidth - windowWidth;
                        }
                        resoluteBitmap = Bitmap.createBitmap(b, positionFirst, 0, windowWidth, b.getHeight(), null, true);
                    }


                    // The file is written before any filter is applied below, so temp.png always
                    // holds the unfiltered crop that later goes to the home screen. It is written
                    // as JPEG at quality 100.
                    if (resoluteBitmap != null) resoluteBitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(file));


                    if (file.exists()){
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Auto-double gives the two screens different images: the lock screen
                            // gets the filtered bitmap, and the home screen gets the unfiltered
                            // file.
                            if (SettingsHelper.isAutoDouble(context) && resoluteBitmap != null && wallpaperManager != null){
                                int double_number = SettingsHelper.getDoubleAutoWallpaper(context);
                                // A stored 0 means a new random effect on each run: nextInt(10) +
                                // 1 picks from 1 to 10. A number outside 1 to 10 matches no
                                // branch, so the lock screen then gets the unfiltered crop.
                                if (double_number == 0) double_number = new Random().nextInt(10)+1;
                                if (double_number == 1) resoluteBitmap = getGrayWall(resoluteBitmap);
                                else if (double_number == 2) resoluteBitmap = ImageFilters.setSepiaFilter(resoluteBitmap);
                                else if (double_number == 3) resoluteBitmap = ImageFilters.setSketchFilter(resoluteBitmap);
                                else if (double_number == 4) resoluteBitmap = ImageFilters.setNegativeFilter(resoluteBitmap);
                                else if (double_number == 5) resoluteBitmap = getBlurWall(resoluteBitmap, 1f, 30);
                                else if (double_number == 6) resoluteBitmap = getBlurWall(getGrayWall(resoluteBitmap), 1f, 30);
                                else if (double_number == 7) resoluteBitmap = getPixelWall(resoluteBitmap, 8, 8, 0);
                                else if (double_number == 8) resoluteBitmap = getPixelWall(resoluteBitmap, 8, 8, 1);
                                else if (double_number == 9) resoluteBitmap = ImageFilters.setGreyDiagonalFilter(resoluteBitmap);
                                else if (double_number == 10) resoluteBitmap = ImageFilters.setGreyOutBarsFilter(resoluteBitmap);
                                // 1 is grey, 2 sepia, 3 sketch, 4 negative, 5 blur, 6 grey then
                                // blur, 7 pixelated, 8 grey pixelated, 9 grey diagonal and 10 grey
                                // bars. The filtered bitmap is installed directly, and the home
                                // screen is set from the untouched file on the next line.
                                wallpaperManager.setBitmap(resoluteBitmap, null, true, WallpaperManager.FLAG_LOCK);
                                wallpaperManager.setStream(new FileInputStream(file), null, true, WallpaperManager.FLAG_SYSTEM);
                            } else if (wallpaperManager != null){
                                // Without auto-double, the auto-wallpaper install setting picks
                                // home, lock or, for any other value, both screens.
                                if (SettingsHelper.getInstallAutoWallpaper(context) == Pref.InstallWallpaper.HOME){
                                    wallpaperManager.setStream(new FileInputStream(file), null, true, WallpaperManager.FLAG_SYSTEM);
                                } else if (SettingsHelper.getInstallAutoWallpaper(context) == Pref.InstallWallpaper.LOCK){
                                    wallpaperManager.setStream(new FileInputStream(file), null, true, WallpaperManager.FLAG_LOCK);
                                } else {
                                    wallpaperManager.setStream(new FileInputStream(file), null, true, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
                                }
                            }
                        } else {
                            // Below Android N there are no per-screen flags; the single setStream
                            // call replaces the one system wallpaper.
                            wallpaperManager.setStream(new FileInputStream(file));
                        }
                        Log.d("WallController", "Installation time "+currentTime);
                        // Only a successful install updates the timestamp, so a failed attempt
                        // does not start a new 10-second block.
                        prefHelper.saveLong("pastInstallation", currentTime);
                        result = true;
                    }

                    Log.d("WallController", ""+fileUri);

                }catch (OutOfMemoryError | Exception ee){
                    ee.printStackTrace();
                } finally {
                    // Runs on every path, including the early returns, so temp.png does not remain
                    // in the cache after the task.
                    try {
                        if (!file.delete()) {
                            file.delete();
                        }
                    } catch (Exception ee) {}
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean o) {
                super.onPostExecute(o);
            }
        };
        // execute runs the task off the main thread, and the method returns at once. AsyncTasks
        // started with execute run one after another on a shared background thread.
        aTask.execute(imageFile);
    }

    /**
     * Manual counterpart of the DocumentFile variant: it takes a Uri and uses the same crop rules.
     * It reads the manual install-target setting instead of the auto one, and it reports the
     * outcome with toasts. When isSave is false, the source file is deleted after the task
     * finishes.
     */
    public static void setWallpaperWithoutCrop(final Context context, final Uri imageFile, final int mCrop, final boolean isSave){
        AsyncTask<Uri, Void, Boolean> aTask = new AsyncTask<Uri, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Shown on the main thread before doInBackground starts, so the user sees feedback
                // while the decode runs.
                Toast toast = CustomToast.makeText(context, context.getString(R.string.waiting), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            @Override
            protected Boolean doInBackground(Uri... documentFiles) {
                Boolean result = false;

                Uri fileUri = documentFiles[0];

                File file = new File(FonApplication.getInstance().getCacheDir(), "temp.png");

                if (file.exists()){
                    file.delete();
                }

                Bitmap bitmap = null;
                Bitmap resoluteBitmap = null;
                try{
                    // The rest of this block mirrors the DocumentFile variant step by step, with
                    // the same scaling to REL_HEIGHT and the same SCROLLED and FIXED windows. A
                    // change to the crop rules usually needs to be made in both places.
                    int savedWallType = SettingsPref.getSetWallType(context);
                    int wallType = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Pref.SetWallType.SCROLLED : savedWallType;  //до 5 андроида лиенемые обои не поддерживаются

                    bitmap = decodeSampledBitmapFromResource(fileUri, context, REL_WIDTH, REL_HEIGHT, 1);

                    if (bitmap == null) return result;

                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    float scaledWidth = (float)REL_HEIGHT / (float)bitmapHeight * (float)bitmapWidth;
                    if (scaledWidth <= 0) return result;
                    int newWidth = (int) scaledWidth;
                    Bitmap b = Bitmap.createScaledBitmap(bitmap, newWidth, REL_HEIGHT, true);
                    if (wallType == Pref.SetWallType.SCROLLED){
                        int positionFirst = b.getWidth()/2-REL_WIDTH;
                        int windowWidth = (REL_WIDTH * 2);
                        if (positionFirst+windowWidth >= b.getWidth()){
                            windowWidth = b.getWidth() - positionFirst;
                        }
                        if (positionFirst < 0){
                            positionFirst = 0;
                            windowWidth = b.getWidth();
                        } else if (positionFirst+windowWidth > newWidth){
                            positionFirst = newWidth - windowWidth;
                        }
                        resoluteBitmap = Bitmap.createBitmap(b, positionFirst, 0, windowWidth, b.getHeight(), null, true);
                    } else {
                        int crop = mCrop == 0 ? 50 : mCrop;
                        int positionFirst = b.getWidth() * crop / 100 - REL_WIDTH / 2;
                        int windowWidth = REL_WIDTH;
                        if (context.getResources().getBoolean(R.bool.isTablet) && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {  //на планшете в альбомной ориентации берём всю ширину картинки
                            positionFirst = -1;
                        }
                        if (positionFirst < 0 || windowWidth > newWidth) {
                            positionFirst = 0;
                            windowWidth = b.getWidth();
                        } else if (positionFirst + windowWidth > newWidth) {
                            positionFirst = newWidth - windowWidth;
                        }
                        resoluteBitmap = Bitmap.createBitmap(b, positionFirst, 0, windowWidth, b.getHeight(), null, true);
                    }


                    if (resoluteBitmap != null) resoluteBitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(file));


                    if (file.exists()){
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Per-screen target from the manual install setting: HOME, LOCK or,
                            // for any other value, both. No filtered lock-screen variant is
                            // produced on this path.
                            if (SettingsHelper.getInstallWallpaper(context) == Pref.InstallWallpaper.HOME){
                                wallpaperManager.setStream(new FileInputStream(file), null, true, WallpaperManager.FLAG_SYSTEM);
                            } else if (SettingsHelper.getInstallWallpaper(context) == Pref.InstallWallpaper.LOCK){
                                wallpaperManager.setStream(new FileInputStream(file), null, true, WallpaperManager.FLAG_LOCK);
                            } else {
                                wallpaperManager.setStream(new FileInputStream(file), null, true, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
                            }
                        } else {
                            wallpaperManager.setStream(new FileInputStream(file));
                        }
                        result = true;
                    }

                }catch (OutOfMemoryError oome){
                    // Marks the failure so onPostExecute shows the out-of-memory message. result
                    // stays false.
                    wasOutOfMemory = true;
                    oome.printStackTrace();
                }catch (Exception ee){
                    // Other failures go to Crashlytics and end in the general failure toast.
                    FirebaseCrashlytics.getInstance().recordException(ee);
                    result = false;
                    ee.printStackTrace();
                } finally {
                    try {
                        if (!file.delete()) {
                            file.delete();
                        }
                        // From Android Q on, the media entry for this Uri is removed unless the
                        // save-file setting is on. The setting is read through the ActiveAndroid
                        // Cache context rather than the task's context. Any exception here is
                        // swallowed by the empty catch.
                        if (!SettingsHelper.isSaveFile(Cache.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) PathUtils.delImageContentUri(context, fileUri);
                    } catch (Exception ee) {}
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (context != null) {
                    // Removes the source file when the caller did not ask to keep it, whether or
                    // not the install succeeded.
                    if (!isSave) WallpaperHelper.deleteWallpaper(context, imageFile);

                    Toast toast;
                    if (result) {
                        toast = CustomToast.makeText(context, context.getString(R.string.wallpaper_is_set), Toast.LENGTH_SHORT);
                    } else {
                        // A false result with the flag set shows the out-of-memory message. Any
                        // other false result shows the longer general failure message.
                        if (wasOutOfMemory) {
                            toast = CustomToast.makeText(context, context.getString(R.string.OutOfMemoryError), Toast.LENGTH_SHORT);
                        } else {
                            toast = CustomToast.makeText(context, context.getString(R.string.not_install_wall), Toast.LENGTH_LONG);
                        }
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        };
        aTask.execute(imageFile);
    }

    /**
     * Sets a wallpaper from a crop chosen by the user. startCropRectF is read as fractions of the
     * scaled image's width and height. FIXED uses the chosen rectangle as is; SCROLLED widens it to
     * twice its width for scrolling. theme is a flag value, 0 for both, or 11 to 20 for a filtered
     * lock screen.
     */
    public static void setWallpaper(final Context context, final Uri imageFile, final int wallType, final RectF startCropRectF, final Matrix startImageMatrix, RectF imageRect, final double scaleFactorPicture, final SetWallActivity.IWallpaperListener wallpaperListener, final int theme, final boolean isSave) {
        AsyncTask<Uri, Void, Boolean> aTask = new AsyncTask<Uri, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Uri... documentFiles) {
                Boolean result = false;

                // Sets the wallpaper from a user-drawn crop frame. startImageMatrix, imageRect and
                // scaleFactorPicture are accepted but not read in this task.
                Uri fileUri = documentFiles[0];

                File file = new File(FonApplication.getInstance().getCacheDir(), "temp.png");

                if (file.exists()){
                    file.delete();
                }

                try{
                    // If decoding returns null, bitmap.getHeight() throws a NullPointerException.
                    // That exception is caught by the Exception block below, and the task ends
                    // with false.
                    Bitmap bitmap = decodeSampledBitmapFromResource(fileUri, context, REL_WIDTH, REL_HEIGHT, 2);

                    // Unlike the automatic paths, zero-size results are not checked here. The
                    // ratio fits the picture to REL_HEIGHT; for example, 3000 rows with REL_HEIGHT
                    // 2340 give 0.78, and a 4000-wide picture becomes 3120 wide.
                    double ratio = (double)REL_HEIGHT / (double)bitmap.getHeight();

                    int newWidth = (int)((double)bitmap.getWidth() * ratio);

                    Bitmap b = Bitmap.createScaledBitmap(bitmap, newWidth, REL_HEIGHT, true);

                    if (b == null) return result;

                    int bDimension = b.getWidth();
                    int bHeight = b.getHeight();

                    // Fractions are turned into pixels of the scaled bitmap. For example, left 0.2
                    // and right 0.546 on a width of 3120 give 624 and 1703, so the selection is
                    // 1079 pixels wide.
                    int left = (int)((float)bDimension * startCropRectF.left);
                    int top = (int)((float)bHeight * startCropRectF.top);
                    int right = (int)((float)bDimension * startCropRectF.right);
                    int bottom = (int)((float)bHeight * startCropRectF.bottom);

                    int width = right - left;
                    int height = bottom - top;

                    // An empty or inverted frame falls back to one full screen in that direction.
                    // Because top is not reset, the crop can then run past the bottom edge, and
                    // createBitmap throws an IllegalArgumentException, which is caught below.
                    if (width <= 0) width = REL_WIDTH;
                    if (height <= 0) height = REL_HEIGHT;

                    if (wallType == Pref.SetWallType.SCROLLED){
                        // For SCROLLED, the window becomes twice the selected width, with left
                        // placed half a width away from the selection's left edge.
                        int w = width / 2;
                        // Worked example: width 1080 and xCust 624 give w = 540 and left = 84, so
                        // the window is 84..2244. With xCust 200, w is larger, so left = 540 - 200
                        // = 340.
                        int wCust = width * 2;
                        int xCust = (int)((float)bDimension * startCropRectF.left);
                        if (w > xCust){
                            left = w - xCust;
                        } else {
                            left = xCust - w;
                        }
                        // If the doubled window would pass the right edge, it is cut at that edge.
                        if (left + wCust > bDimension){
                            wCust = bDimension - left;
                        }
                        width = wCust;
                    }

                    Bitmap resoluteBitmap = null;
                    // A FIXED window that would pass the right edge falls back to the whole scaled
                    // width, starting at 0, instead of being shifted left.
                    if (wallType == Pref.SetWallType.FIXED){

                        if (left + width > b.getWidth()){
                            width = b.getWidth();
                            left = 0;
                        }
                        resoluteBitmap = Bitmap.createBitmap(b, left, top, width, height, null, true);

                    } else if (wallType == Pref.SetWallType.SCROLLED){
                        Bitmap cropped = Bitmap.createBitmap(b, left, top, width, height, null, true);
                        // Scaling the crop to its own size produces a same-size bitmap. The
                        // SCROLLED result therefore stays twice the selection's width, which
                        // matches the doubled desired width suggested below.
                        resoluteBitmap = Bitmap.createScaledBitmap(cropped, cropped.getWidth(), cropped.getHeight(), true);
                    }

                    if (resoluteBitmap != null){
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            // theme is compared with the WallpaperManager flags: FLAG_SYSTEM sets
                            // only home, FLAG_LOCK only lock, and 0 both.
                            if (theme == WallpaperManager.FLAG_SYSTEM){
                                wallpaperManager.setBitmap(resoluteBitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                            } else if (theme == WallpaperManager.FLAG_LOCK){
                                wallpaperManager.setBitmap(resoluteBitmap, null, true, WallpaperManager.FLAG_LOCK);
                            } else if (theme == 0) {
                                wallpaperManager.setBitmap(resoluteBitmap, null, true, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
                            } else {
                                // Any other theme first puts the unfiltered crop on home, then
                                // filters a copy for the lock screen. Values 11 to 20 follow the
                                // same order of effects as the auto-double numbers 1 to 10. Any
                                // other value leaves the lock screen with the unfiltered crop.
                                wallpaperManager.setBitmap(resoluteBitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                                if (theme == 11) resoluteBitmap = getGrayWall(resoluteBitmap);
                                else if (theme == 12) resoluteBitmap = ImageFilters.setSepiaFilter(resoluteBitmap);
                                else if (theme == 13) resoluteBitmap = ImageFilters.setSketchFilter(resoluteBitmap);
                                else if (theme == 14) resoluteBitmap = ImageFilters.setNegativeFilter(resoluteBitmap);
                                else if (theme == 15) resoluteBitmap = getBlurWall(resoluteBitmap, 1f, 30);
                                else if (theme == 16) resoluteBitmap = getBlurWall(getGrayWall(resoluteBitmap), 1f, 30);
                                else if (theme == 17) resoluteBitmap = getPixelWall(resoluteBitmap, 8, 8, 0);
                                else if (theme == 18) resoluteBitmap = getPixelWall(resoluteBitmap, 8, 8, 1);
                                else if (theme == 19) resoluteBitmap = ImageFilters.setGreyDiagonalFilter(resoluteBitmap);
                                else if (theme == 20) resoluteBitmap = ImageFilters.setGreyOutBarsFilter(resoluteBitmap);
                                wallpaperManager.setBitmap(resoluteBitmap, null, true, WallpaperManager.FLAG_LOCK);
                            }
                        } else {
                            wallpaperManager.setBitmap(resoluteBitmap);
                        }

                        // Logged only when a cropped bitmap was installed. The flags branch above
                        // has already run without throwing.
                        RateAppHelper.logEvent(RateAppHelper.EVENT_WALLPAPER_SET);

                        if (wallType == Pref.SetWallType.SCROLLED){
                            // Tells the launcher how large the wallpaper should be: two screens
                            // wide for SCROLLED and one screen wide otherwise.
                            wallpaperManager.suggestDesiredDimensions(REL_WIDTH * 2, REL_HEIGHT);
                        } else {
                            wallpaperManager.suggestDesiredDimensions(REL_WIDTH, REL_HEIGHT);
                        }

                        result = true;
                    }

                }catch (OutOfMemoryError oome){
                    // Unlike the manual Uri task, this task also reports out-of-memory errors to
                    // Crashlytics before flagging them for the toast.
                    FirebaseCrashlytics.getInstance().recordException(oome);
                    wasOutOfMemory = true;
                    oome.printStackTrace();
                }catch (Exception ee){
                    FirebaseCrashlytics.getInstance().recordException(ee);
                    ee.printStackTrace();
                } finally {
                    try {
                        if (!file.delete()) {
                            file.delete();
                        }
                        // Same cleanup as the other Uri tasks. Failures here are recorded instead
                        // of being silently dropped.
                        if (!SettingsHelper.isSaveFile(Cache.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) PathUtils.delImageContentUri(context, fileUri);
                    } catch (Exception ee) {
                        FirebaseCrashlytics.getInstance().recordException(ee);
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (context != null) {
                    if (!isSave) WallpaperHelper.deleteWallpaper(context, imageFile);

                    if (result) {
                        CustomToast.makeText(context, R.string.wallpaper_is_set, Toast.LENGTH_SHORT).show();
                    } else {
                        if (wasOutOfMemory) {
                            CustomToast.makeText(context, context.getString(R.string.OutOfMemoryError), Toast.LENGTH_LONG).show();
                        } else {
                            CustomToast.makeText(context, context.getString(R.string.not_install_wall), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Called after the toast, and only when a context is present. The listener
                    // receives the same boolean that chose the message.
                    if (wallpaperListener != null) {
                        wallpaperListener.wallpaperIsSet(result);
                    }
                }
            }
        };
        aTask.execute(imageFile);
    }

    /**
     * Sets the wallpaper from a frame given in screen x coordinates instead of fractions. The
     * frame's x range is scaled onto the picture, and the full height is always used.
     */
    public static void setWallpaperScroller(final Context context, final Uri imageFile, final int wallType, final Matrix startImageMatrix, RectF imageRect, final double scaleFactorPicture, final RectF startCropRectF, final SetWallActivity.IWallpaperListener wallpaperListener, final int theme, final boolean isSave) {
        AsyncTask<Uri, Void, Boolean> aTask = new AsyncTask<Uri, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A theme above 10 means two installs plus a filter pass, so the waiting toast is
                // shown for longer.
                CustomToast.makeText(context, context.getString(R.string.waiting), theme > 10 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }

            @Override
            protected Boolean doInBackground(Uri... documentFiles) {
                boolean result = false;

                Uri fileUri = documentFiles[0];

                File file = new File(FonApplication.getInstance().getCacheDir(), "temp.png");

                if (file.exists()) {
                    file.delete();
                }

                try {
                    // Decoded with a sample size based only on height. The result is then scaled
                    // to REL_HEIGHT, keeping its aspect ratio.
                    Bitmap bitmap = decodeSampledBitmapFromResource(fileUri, context, REL_WIDTH, REL_HEIGHT, 1);

                    double ratio = (double) REL_HEIGHT / (double) bitmap.getHeight();

                    int newWidth = (int) ((double) bitmap.getWidth() * ratio);

                    bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, REL_HEIGHT, true);

                    // The frame's screen x range, scaled from the screen width to the bitmap's.
                    // For example, a width of 3000 against 1080 gives 2.78.
                    int left = (int) ((float) bitmap.getWidth() / REL_WIDTH * startCropRectF.left);
                    // Only left and right are read from the frame. top and bottom are ignored,
                    // because the crop always spans the whole scaled height.
                    int right = (int) ((float) bitmap.getWidth() / REL_WIDTH * startCropRectF.right);

                    // The width is clipped so that the crop stays within the scaled image.
                    Bitmap cropped = Bitmap.createBitmap(bitmap, left, 0, right > newWidth ? newWidth-left : right-left, bitmap.getHeight(), null, true);

                    // If left lies at or past newWidth, the width passed to createBitmap is zero
                    // or negative, so createBitmap throws. That exception is caught below and the
                    // task returns false.
                    if (cropped != null) {
                        RateAppHelper.logEvent(RateAppHelper.EVENT_WALLPAPER_SET);

                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // FLAG_SYSTEM and FLAG_LOCK set one screen each. 0 uses the plain
                            // setBitmap call with no flags, and the remaining values install
                            // unfiltered on home and filtered on lock, as in the fraction-based
                            // variant.
                            if (theme == WallpaperManager.FLAG_SYSTEM) {
                                wallpaperManager.setBitmap(cropped, null, true, WallpaperManager.FLAG_SYSTEM);
                            } else if (theme == WallpaperManager.FLAG_LOCK) {
                                wallpaperManager.setBitmap(cropped, null, true, WallpaperManager.FLAG_LOCK);
                            } else if (theme == 0) {
                                wallpaperManager.setBitmap(cropped);
                            } else {
                                wallpaperManager.setBitmap(cropped, null, true, WallpaperManager.FLAG_SYSTEM);
                                if (theme == 11) cropped = getGrayWall(cropped);
                                else if (theme == 12) cropped = ImageFilters.setSepiaFilter(cropped);
                                else if (theme == 13) cropped = ImageFilters.setSketchFilter(cropped);
                                else if (theme == 14) cropped = ImageFilters.setNegativeFilter(cropped);
                                else if (theme == 15) cropped = getBlurWall(cropped, 1f, 30);
                                else if (theme == 16) cropped = getBlurWall(getGrayWall(cropped), 1f, 30);
                                else if (theme == 17) cropped = getPixelWall(cropped, 8, 8, 0);
                                else if (theme == 18) cropped = getPixelWall(cropped, 8, 8, 1);
                                else if (theme == 19) cropped = ImageFilters.setGreyDiagonalFilter(cropped);
                                else if (theme == 20) cropped = ImageFilters.setGreyOutBarsFilter(cropped);
                                wallpaperManager.setBitmap(cropped, null, true, WallpaperManager.FLAG_LOCK);
                            }
                        } else {
                            wallpaperManager.setBitmap(cropped);
                        }

                        // Same desired-size hint as the fraction-based variant: two screens wide
                        // for SCROLLED and one screen wide otherwise.
                        if (wallType == Pref.SetWallType.SCROLLED) {
                            wallpaperManager.suggestDesiredDimensions(REL_WIDTH * 2, REL_HEIGHT);
                        } else {
                            wallpaperManager.suggestDesiredDimensions(REL_WIDTH, REL_HEIGHT);
                        }
                        result = true;
                    } else {
                        result = false;
                    }

                }catch (OutOfMemoryError oome){
                    // Flags the toast choice. This task does not send out-of-memory errors to
                    // Crashlytics.
                    wasOutOfMemory = true;
                    oome.printStackTrace();
                }catch (Exception ee){
                    FirebaseCrashlytics.getInstance().recordException(ee);
                    result = false;
                    ee.printStackTrace();
                } finally {
                    try {
                        if (!file.delete()) {
                            file.delete();
                        }
                        // The temp.png cleanup and the Q-only media-entry removal run whether the
                        // install succeeded or failed.
                        if (!SettingsHelper.isSaveFile(Cache.getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) PathUtils.delImageContentUri(context, fileUri);
                    } catch (Exception ee) {
                        FirebaseCrashlytics.getInstance().recordException(ee);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (context != null) {
                    // The source file is deleted before the result toast when the caller did not
                    // ask to keep it.
                    if (!isSave) WallpaperHelper.deleteWallpaper(context, imageFile);

                    if (result) {
                        CustomToast.makeText(context, context.getString(R.string.wallpaper_is_set), Toast.LENGTH_SHORT).show();
                    } else {
                        if (wasOutOfMemory) {
                            CustomToast.makeText(context, context.getString(R.string.OutOfMemoryError), Toast.LENGTH_LONG).show();
                        } else {
                            CustomToast.makeText(context, context.getString(R.string.not_install_wall), Toast.LENGTH_LONG).show();
                        }
                    }
                    // Gives the result back to the calling screen after the user has been told.
                    if (wallpaperListener != null) {
                        wallpaperListener.wallpaperIsSet(result);
                    }
                }
            }
        };
        aTask.execute(imageFile);
    }

    /**
     * Pixelates by shrinking the picture by px and py without filtering, then enlarging it back
     * the same way. Each block of px by py pixels therefore ends up one colour; for example,
     * 1080x2340 with 8, 8 becomes 135x292 and then 1080x2340 again. theme 1 turns the small copy
     * grey, which is cheaper than greying the full size. A width below px or a height below py
     * gives a zero size, which createScaledBitmap rejects.
     */
    public static Bitmap getPixelWall(Bitmap bitmap, int px, int py, int theme){

        Bitmap b = bitmap;
        int width = b.getWidth();
        int height = b.getHeight();
        if (width > 0 && height > 0) {
            b = Bitmap.createScaledBitmap(b, width / px, height / py, false);
            if (theme == 1){
                b = getGrayWall(b);
            }
            b = Bitmap.createScaledBitmap(b, width, height, false);
        }

        return b;
    }

    /**
     * Converts to greyscale by giving each of red, green and blue the same weighted sum: 0.3 R +
     * 0.59 G + 0.11 B. The weights add up to 1, so white stays white. Alpha passes through
     * unchanged, and the source bitmap is drawn into a new bitmap, leaving the original untouched.
     */
    private static Bitmap getGrayWall(Bitmap srcBmp) {
        Bitmap dstBmp;
        int width = srcBmp.getWidth();
        int height = srcBmp.getHeight();

        dstBmp = Bitmap.createBitmap(width, height, srcBmp.getConfig());

        Canvas canvas = new Canvas(dstBmp);
        Paint paint = new Paint();
        ColorMatrix ma = new ColorMatrix(new float[] {
                0.3f, 0.59f, 0.11f, 0f, 0f,
                0.3f, 0.59f, 0.11f, 0f, 0f,
                0.3f, 0.59f, 0.11f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f });
        paint.setColorFilter(new ColorMatrixColorFilter(ma));
        canvas.drawBitmap(srcBmp, 0, 0, paint);
        return dstBmp;
    }

    /**
     * Stack blur: each colour channel is blurred with a triangular weight, first along rows and
     * then along columns. Running sums let each pixel be updated in constant time, whatever the
     * radius. A radius below 1 returns null instead of a bitmap.
     */
    public static Bitmap getBlurWall(Bitmap sentBitmap, float scale, int radius) {
        if (radius < 1) {
            return null;
        }


        // Integer division scales the radius with the picture height in whole steps of 1520 rows.
        // For example, 2340 rows keep 30, 3040 rows give 60, and anything under 1520 rows gives 0.
        // A radius of 0 makes a one-pixel window, so the pixels come out unchanged.
        radius = sentBitmap.getHeight()/1520 * radius;

        int width = Math.round(sentBitmap.getWidth() * scale);
        int height = Math.round(sentBitmap.getHeight()* scale);
        sentBitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false);

        // A mutable copy is needed because setPixels at the end writes into this bitmap.
        Bitmap bitmap = sentBitmap.copy(sentBitmap.getConfig(), true);

        // Получаем размеры изображения
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        // Memory grows with the image: pixels plus the three channel arrays make four ints per
        // pixel. A 1080x2340 picture needs about 40 MB here, which is why the callers catch
        // out-of-memory errors.
        int size = width * height;
        // считываем пиксели изображения в одномерный массивб
        int[] pixels = new int[size];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int wm = width - 1;
        int hm = height - 1;
        int divsum = (radius * 2 + 1);

        int[] r = new int[size];
        int[] g = new int[size];
        int[] b = new int[size];
        int[] vmin = new int[Math.max(width, height)];

        // divsum1 equals radius + 1, and the triangular weights 1, 2, ..., radius + 1, ..., 1 add
        // up to divsum1 squared. dv is a lookup table for dividing a weighted sum by that total;
        // for radius 1 the weights are 1, 2, 1, so dv[i] = i / 4. The table itself takes 256 *
        // divsum1 squared ints, about 1 MB at radius 30.
        int divsum1 = (divsum + 1) >> 1;
        int[] dv = new int[256 * divsum1 * divsum1];
        for (int i = 0; i < 256 * divsum1 * divsum1; i++) {
            dv[i] = (i / (divsum1 * divsum1));
        }

        // A circular buffer that holds the divsum pixels currently inside the window, one slot
        // each with red, green and blue.
        int[][] stack = new int[divsum][3];
        int stackpointer;
        int stackstart;
        int[] sir;
        int rbs;
        int routsum, goutsum, boutsum;
        int rinsum, ginsum, binsum;
        int rsum, gsum, bsum;
        int yi;

        int yw = yi = 0;
        int p;
        rbs = radius + 1;

        // Horizontal pass: for each row, r, g and b receive the blurred channel values. The sums
        // start from a window centred on x = 0, and positions left of the edge reuse the first
        // pixel.
        for (int y = 0; y < height; y++) {
            rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
            for(int x = -radius; x <= radius; x++) {
                p = pixels[yi+Math.min(wm, Math.max(x,0))];
                sir = stack[x+radius];
                sir[0] = (p & 0xff0000)>>16;
                sir[1] = (p & 0x00ff00)>>8;
                sir[2] = (p & 0x0000ff);
                // Weight radius + 1 - |x|, so the centre pixel counts most. The outsum totals hold
                // the left half including the centre, and the insum totals hold the right half.
                int rbsModulos = rbs-Math.abs(x);
                rsum += sir[0] * rbsModulos;
                gsum += sir[1] * rbsModulos;
                bsum += sir[2] * rbsModulos;
                if (x>0) {
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }
            }
            stackpointer = radius;

            for (int x = 0; x < width; x++) {

                r[yi] = dv[rsum];
                g[yi] = dv[gsum];
                b[yi] = dv[bsum];

                // To slide one step right, every pixel on the outgoing side loses one unit of
                // weight. The oldest slot is then removed from the out totals, and its slot is
                // refilled with the pixel entering on the right.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                stackstart = stackpointer-radius+divsum;
                sir = stack[stackstart%divsum];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];

                // The clamped index of the entering pixel depends only on x, so it is computed on
                // the first row and reused for all rows. Indexes past the right edge repeat the
                // last pixel.
                if(y == 0){
                    vmin[x] = Math.min(x+radius+1,wm);
                }
                p = pixels[yw+vmin[x]];

                sir[0] = (p & 0xff0000)>>16;
                sir[1] = (p & 0x00ff00)>>8;
                sir[2] = (p & 0x0000ff);

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];

                // Every incoming pixel gains one unit of weight. The next slot then becomes the
                // new centre, moving from the in totals to the out totals.
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                stackpointer = (stackpointer + 1) % divsum;

                sir = stack[stackpointer % divsum];

                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];

                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];

                ++yi;
            }
            yw += width;
        }
        // Vertical pass: for each column, the horizontally blurred values are read back from r, g
        // and b. The result is written into pixels, so the final output has been blurred in both
        // directions.
        for (int x = 0; x < width; x++) {
            rinsum = ginsum = binsum = routsum = goutsum = boutsum = 0;
            yi=-radius*width;
            int rowOffset = yi;
            int rsinsum = 0, gsinsum = 0;
            int bsinsum = 0;
            for (int i = -radius; i <= radius; i++) {
                // Rows above the top edge are clamped to row 0. rowOffset stops advancing once i
                // reaches hm, which limits how far down the initial window reaches in short
                // images.
                yi = Math.max(0, rowOffset)+x;

                sir = stack[i+radius];

                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];

                rbs = radius+1-Math.abs(i);

                rsinsum += r[yi]*rbs;
                gsinsum += g[yi]*rbs;
                bsinsum += b[yi]*rbs;

                if (i>0){
                    rinsum += sir[0];
                    ginsum += sir[1];
                    binsum += sir[2];
                } else {
                    routsum += sir[0];
                    goutsum += sir[1];
                    boutsum += sir[2];
                }

                if(i<hm){
                    rowOffset += width;
                }
            }
            stackpointer = radius;
            for (int y = 0; y < height; y++) {

                // записываем размытый пиксель обратно, сохраняя альфа-канал
                pixels[x+y*width] = (pixels[x+y*width] & 0xff000000) | (dv[rsinsum]<<16) | (dv[gsinsum]<<8) | dv[bsinsum];

                rsinsum -= routsum;
                gsinsum -= goutsum;
                bsinsum -= boutsum;

                stackstart = stackpointer - radius + divsum;
                sir = stack[stackstart % divsum];

                routsum -= sir[0];
                goutsum -= sir[1];
                boutsum -= sir[2];

                // As in the row pass, the entering row's offset is computed once on the first
                // column and shared by all columns. Rows past the bottom edge repeat the last row.
                if(x == 0){
                    vmin[y] = Math.min(y+radius+1, hm)*width;
                }
                p = x + vmin[y];

                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];

                rinsum += sir[0];
                ginsum += sir[1];
                binsum += sir[2];

                rsinsum += rinsum;
                gsinsum += ginsum;
                bsinsum += binsum;

                stackpointer = (stackpointer + 1) % divsum;
                sir = stack[stackpointer];

                routsum += sir[0];
                goutsum += sir[1];
                boutsum += sir[2];

                rinsum -= sir[0];
                ginsum -= sir[1];
                binsum -= sir[2];
            }
        }

        // Copies the result into the mutable copy. The bitmap passed in is left unchanged.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

    /**
     * Decodes the picture with a sample size that brings its height close to reqHeight. The exact
     * scaling is done afterwards by the callers. If opening the Uri fails, an IOException is
     * thrown to the caller.
     */
    public static Bitmap decodeSampledBitmapFromResource(Uri uri, Context context, int reqWidth, int reqHeight, int quality) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode first, so outHeight holds the image's height.
        options.inJustDecodeBounds = true;
        InputStream bounds = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(bounds, null, options);
        bounds.close();

        // resize is how many times taller than the target the picture is; for example, a picture
        // 4680 rows tall against 2340 gives 2.0.
        double resize = (double)options.outHeight / (double)reqHeight;

        if (options.outHeight > reqHeight) {
            options.outWidth = (int) ((double)options.outWidth / resize);
            options.outHeight = reqHeight;
        }

        // Rounds resize to the nearest whole sample size from 1 to 7, so 1.71 becomes 2 and 3.6
        // becomes 4. BitmapFactory may treat a value that is not a power of two as the next lower
        // power of two.
        if (resize <= 1.5){
            options.inSampleSize = 1;
        } else if (resize > 6.5f){
            options.inSampleSize = 7;
        } else if (resize > 5.5f){
            options.inSampleSize = 6;
        } else if (resize > 4.5f){
            options.inSampleSize = 5;
        } else if (resize > 3.5f){
            options.inSampleSize = 4;
        } else if (resize > 2.5f){
            options.inSampleSize = 3;
        } else if (resize > 1.5f){
            options.inSampleSize = 2;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Each out-of-memory error retries with a coarser sample size: first one higher, then two
        // more. A starting value of 2 therefore tries 3 and then 5, and null is returned only
        // after all three decodes have failed.
        try {
            return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
        }catch (OutOfMemoryError ooe){
            try {
                options.inSampleSize++;
                return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
            }catch (OutOfMemoryError ooee){
                try {
                    options.inSampleSize += 2;
                    return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
                }catch (OutOfMemoryError e){
                    return null;
                }
            }
        }
    }

    /**
     * Removes the file that the Uri's path names on disk. If that path names no existing file,
     * nothing happens.
     */
    public static void deleteWallpaper(Context context, Uri imageFile) {

        // If imageFile is null, getPath throws; the catch below only prints that exception, and
        // the caller is not told.
        if (context != null || imageFile != null) {
            try {
                File file = new File(imageFile.getPath());
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
