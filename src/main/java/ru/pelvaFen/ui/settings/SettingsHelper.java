/*
 * Reads and writes user settings as single booleans and ints through PrefHelper. Each method opens
 * the Pref.MAIN store afresh, so nothing is held between calls and getters and setters can run in
 * any order. Each getter passes a fallback for keys that were never saved. Setters store the value
 * as given, with no range check. getResolution does not touch storage and turns a Pref.Resolutions
 * position into a width string or null.
 */
package ru.pelvaFen.ui.settings;

import android.content.Context;

import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;

public class SettingsHelper {

    /**
     * Shake mode falls back to true, so it counts as on until saveShakeMode stores false.
     */
    public static boolean isShakeMode(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getBoolean(Pref.Mode.SHAKE, true);
    }

    public static void saveShakeMode(Context context, boolean isShake) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveBoolean(Pref.Mode.SHAKE, isShake);
    }

    /**
     * Returns a quality position, defaulting to
     * Pref.QualityWallpaper.OPTIMAL (1) when nothing has been saved yet.
     */
    public static int getQualityWallpaper(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getInt(Pref.QualityWallpaper.NAME, Pref.QualityWallpaper.OPTIMAL);
    }

    public static void saveQualityWallpaper(Context context, int position) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveInt(Pref.QualityWallpaper.NAME, position);
    }

    /**
     * Codes follow Pref.InstallWallpaper (ALL 0, HOME 1, LOCK 2). With nothing saved the result is
     * ALL.
     */
    public static int getInstallWallpaper(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getInt(Pref.InstallWallpaper.NAME, Pref.InstallWallpaper.ALL);
    }

    /**
     * Reads its own key, Pref.InstallAutoWallpaper.NAME, but takes its fallback from
     * Pref.InstallWallpaper.ALL, so the same 0/1/2 codes apply. This class only reads this key and
     * the two around it.
     */
    public static int getInstallAutoWallpaper(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getInt(Pref.InstallAutoWallpaper.NAME, Pref.InstallWallpaper.ALL);
    }

    /**
     * Falls back to 0 when unset.
     */
    public static int getDoubleAutoWallpaper(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getInt(Pref.DoubleAutoWallpaper.NAME, 0);
    }

    /**
     * Uses the literal key "AutoDouble" instead of a Pref constant, so saveAutoDouble must use the
     * identical string to reach the same entry.
     */
    public static boolean isAutoDouble(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getBoolean("AutoDouble", false);
    }

    public static void saveAutoDouble(Context context, boolean isAutoDouble) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveBoolean("AutoDouble", isAutoDouble);
    }

    /**
     * The literal key "SaveWALL" is shared with saveSaveFile. Saving is on (true) until false is
     * stored.
     */
    public static boolean isSaveFile(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getBoolean("SaveWALL", true);
    }

    public static void saveSaveFile(Context context, boolean save) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveBoolean("SaveWALL", save);
    }

    public static boolean isSimplifiedMode(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getBoolean(Pref.Mode.SIMPLIFIED, false);
    }

    public static void saveSimplifiedMode(Context context, boolean isSimplified) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveBoolean(Pref.Mode.SIMPLIFIED, isSimplified);
    }

    public static boolean isViewRate(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getBoolean(Pref.Mode.VIEWRATE, false);
    }

    public static void saveViewRate(Context context, boolean isViewRate) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveBoolean(Pref.Mode.VIEWRATE, isViewRate);
    }

    public static boolean isHRate(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getBoolean(Pref.Mode.HRATE, false);
    }

    public static void saveHRate(Context context, boolean isHRate) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveBoolean(Pref.Mode.HRATE, isHRate);
    }

    /**
     * Sound note falls back to true, unlike the other Mode flags read here (simplified, view rate,
     * H rate), which fall back to false.
     */
    public static boolean isSoundNote(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getBoolean(Pref.Mode.SNOTE, true);
    }

    public static void saveSoundNote(Context context, boolean SNote) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveBoolean(Pref.Mode.SNOTE, SNote);
    }

    /**
     * Falls back to Pref.SyncFavMode.NO_DOWNLOAD (0). saveSyncFavMode stores any int, including
     * values other than 0 and 1.
     */
    public static int getSyncFavMode(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getInt(Pref.SyncFavMode.NAME, Pref.SyncFavMode.NO_DOWNLOAD);
    }

    public static void saveSyncFavMode(Context context, int syncFavMode) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveInt(Pref.SyncFavMode.NAME, syncFavMode);
    }

    /**
     * Falls back to 3 when unset. setSlideShowTimer stores any int, zero and negative included.
     */
    public static int getSlideShowTimer(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getInt(Pref.SlideShow.TIMER, 3);
    }

    public static void setSlideShowTimer(Context context, int value) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveInt(Pref.SlideShow.TIMER, value);
    }

    public static boolean isShowScrollBar(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getBoolean(Pref.SCROLLBAR, true);
    }

    public static void setShowScrollbar(Context context, boolean isShow) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveBoolean(Pref.SCROLLBAR, isShow);
    }

    /**
     * Both version flags fall back to false and use separate keys, so setting one leaves the other
     * unchanged.
     */
    public static boolean isNewVersion(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getBoolean(Pref.VERSION_UPDATE, false);
    }

    public static void setNewVersion(Context context, boolean isNewVersion) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveBoolean(Pref.VERSION_UPDATE, isNewVersion);
    }

    public static boolean isClickNewVersion(Context context) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        return pref.getBoolean(Pref.VERSION_CLICK_UPDATE, false);
    }

    public static void setClickNewVersion(Context context, boolean isClicked) {
        PrefHelper pref = new PrefHelper(context, Pref.MAIN);
        pref.saveBoolean(Pref.VERSION_CLICK_UPDATE, isClicked);
    }

    /**
     * Maps a Pref.Resolutions position to a width string. For example, 3 (RES_1280) yields "1280"
     * and 6 yields "1900". Positions 0 (YOUR_SCREEN), 1 (ALL_SIZE) and any position outside 0..6
     * yield null.
     */
    public static String getResolution(int pos) {
        switch (pos) {
            // default sits above YOUR_SCREEN, so unknown positions such as -1 or 7 fall through to
            // the same null result.
            default:
            case Pref.Resolutions.YOUR_SCREEN:
                return null;
            case Pref.Resolutions.ALL_SIZE:
                return null;
            case Pref.Resolutions.RES_1024:
                return String.valueOf(1024);
            case Pref.Resolutions.RES_1280:
                return String.valueOf(1280);
            case Pref.Resolutions.RES_1440:
                return String.valueOf(1440);
            case Pref.Resolutions.RES_1600:
                return String.valueOf(1600);
            case Pref.Resolutions.RES_1900:
                return String.valueOf(1900);
        }
    }
}
