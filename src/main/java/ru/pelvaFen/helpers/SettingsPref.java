package ru.pelvaFen.helpers;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;

import com.activeandroid.Cache;

import java.lang.reflect.Method;

import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.ui.utils.DisplayUtils;
import ru.pelvaFen.utils.Pref;

/**
 * Static accessors for the display, storage and start-up settings kept in the Pref.MAIN file.
 * Keys come from ru.pelvaFen.utils.Pref; the few that have no constant there are defined below.
 */
public class SettingsPref {

    /**
     * Keys with no constant in Pref. Changing one of these strings loses the value already stored
     * under it.
     */
    private static final String KEY_IS_XIAOMI = "is_xiaomi";
    private static final String KEY_DEF_SEARCH_LANG = "def_search_lang";

    /**
     * Each call makes a new helper. PrefHelper commits every write, so a value saved through one
     * helper is read by the next.
     */
    private static PrefHelper pref(Context context) {
        return new PrefHelper(context, Pref.MAIN);
    }

    /**
     * Real display size without a Context (it is called from static initialisers): "w" (or
     * which == 1) gives the width, anything else the height. Uses the application context from
     * Cache and WindowManager's real size; when no display is reachable it falls back to the size
     * stored by the splash screen, and to 0 when nothing is known.
     */
    public static int getRealSizeDisplay(String side, int which) {
        // "w" and "h" win, in any case. which is looked at only for other sides: ("x", 1) gives
        // the width, ("x", 2) and ("h", 1) the height.
        boolean width = "w".equalsIgnoreCase(side) || (!"h".equalsIgnoreCase(side) && which == 1);
        Context context = Cache.getContext();
        Point size = DisplayUtils.getRealDisplaySize(context);
        // The live size is used first. Stored values are read only when it is null or has a side
        // of 0 or less.
        if (size != null && size.x > 0 && size.y > 0) {
            return width ? size.x : size.y;
        }
        // Without a context no stored value can be read, so nothing is known.
        if (context == null) return 0;
        return width
                ? pref(context).getInt(Pref.REAL_SCREEN_WIDTH, 0)
                : pref(context).getInt(Pref.REAL_SCREEN_HEIGHT, 0);
    }

    // --- real screen size, stored at each start by the splash screen ---

    /**
     * Stored real width; before the splash screen has stored one (or for a null context) the
     * live display width is returned.
     */
    public static int getRealScreenWidth(Context context) {
        if (context == null) return getRealSizeDisplay("w", 1);
        // 0 is the default and means not stored yet. A stored value of 0 or below also falls
        // through to the live size.
        int value = pref(context).getInt(Pref.REAL_SCREEN_WIDTH, 0);
        return value > 0 ? value : getRealSizeDisplay("w", 1);
    }

    public static void setRealScreenWidth(Context context, int width) {
        pref(context).saveInt(Pref.REAL_SCREEN_WIDTH, width);
    }

    public static int getRealScreenHeight(Context context) {
        if (context == null) return getRealSizeDisplay("h", 2);
        int value = pref(context).getInt(Pref.REAL_SCREEN_HEIGHT, 0);
        return value > 0 ? value : getRealSizeDisplay("h", 2);
    }

    public static void setRealScreenHeight(Context context, int height) {
        pref(context).saveInt(Pref.REAL_SCREEN_HEIGHT, height);
    }

    // --- chosen wallpaper size (0 x 0 = all sizes) ---

    public static int getScreenWidth(Context context) {
        // Width and height both default to 0, so an untouched install reads as 0 x 0.
        return pref(context).getInt(Pref.SCREEN_WIDTH, 0);
    }

    public static void setScreenWidth(Context context, int width) {
        pref(context).saveInt(Pref.SCREEN_WIDTH, width);
    }

    public static int getScreenHeight(Context context) {
        return pref(context).getInt(Pref.SCREEN_HEIGHT, 0);
    }

    public static void setScreenHeight(Context context, int height) {
        pref(context).saveInt(Pref.SCREEN_HEIGHT, height);
    }

    /**
     * A pair kept apart from the chosen wallpaper size; it also defaults to 0.
     */
    public static int getScreenWidthForSearch(Context context) {
        return pref(context).getInt(Pref.SCREEN_WIDTH_FOR_SEARCH, 0);
    }

    public static void setScreenWidthForSearch(Context context, int width) {
        pref(context).saveInt(Pref.SCREEN_WIDTH_FOR_SEARCH, width);
    }

    public static int getScreenHeightForSearch(Context context) {
        return pref(context).getInt(Pref.SCREEN_HEIGHT_FOR_SEARCH, 0);
    }

    public static void setScreenHeightForSearch(Context context, int height) {
        pref(context).saveInt(Pref.SCREEN_HEIGHT_FOR_SEARCH, height);
    }

    // --- start-up ---

    public static boolean isFirstStart(Context context) {
        // Defaults to true, so a fresh install counts as a first start until false is saved.
        return pref(context).getBoolean(Pref.FIRST_START, true);
    }

    public static void setFirstStart(Context context, boolean firstStart) {
        pref(context).saveBoolean(Pref.FIRST_START, firstStart);
    }

    public static int getCountStart(Context context) {
        return pref(context).getInt(Pref.COUNT_START, 0);
    }

    public static void setCountStart(Context context, int count) {
        pref(context).saveInt(Pref.COUNT_START, count);
    }

    /**
     * A stored true means the splash screen is off.
     */
    public static boolean isDisabledSplashScreen(Context context) {
        return pref(context).getBoolean(Pref.Settings.SPLASH_SCREEN, false);
    }

    public static void disabledSplashScreen(Context context, boolean disabled) {
        pref(context).saveBoolean(Pref.Settings.SPLASH_SCREEN, disabled);
    }

    // --- device ---

    /**
     * Stores whether the maker is Xiaomi (Build.MANUFACTURER), read back by isXiaomi.
     */
    public static void setXiaomi(Context context) {
        pref(context).saveBoolean(KEY_IS_XIAOMI, isXiaomiBuild());
    }

    /**
     * The stored flag; before setXiaomi has run, the live Build check.
     */
    public static boolean isXiaomi(Context context) {
        // The Build check is only the default. Once setXiaomi has stored a flag, the stored flag
        // is returned.
        return pref(context).getBoolean(KEY_IS_XIAOMI, isXiaomiBuild());
    }

    private static boolean isXiaomiBuild() {
        // Compared ignoring case; a null MANUFACTURER gives false.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True on MIUI firmware: the MIUI version system property is set, or (when system
     * properties cannot be read) the build strings name MIUI.
     */
    public static boolean isMIUI(Context context) {
        try {
            // SystemProperties is a hidden class reached by reflection. Any failure (class,
            // method, access, cast) falls back to the build strings.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);
            String version = (String) get.invoke(null, "ro.miui.ui.version.name");
            // When the property can be read, an empty or null value means not MIUI, and the build
            // strings are not checked.
            return !TextUtils.isEmpty(version);
        } catch (Exception e) {
            // Null build fields become "" so that toUpperCase and contains cannot throw.
            String display = Build.DISPLAY != null ? Build.DISPLAY : "";
            String incremental = Build.VERSION.INCREMENTAL != null ? Build.VERSION.INCREMENTAL : "";
            return display.toUpperCase().contains("MIUI") || incremental.toUpperCase().contains("MIUI");
        }
    }

    // --- wallpaper and preview ---

    /**
     * Pref.SetWallType.FIXED (0, default) or SCROLLED (1).
     */
    public static int getSetWallType(Context context) {
        return pref(context).getInt(Pref.SetWallType.NAME, Pref.SetWallType.FIXED);
    }

    public static void setSetWallType(Context context, int type) {
        pref(context).saveInt(Pref.SetWallType.NAME, type);
    }

    /**
     * Pref.SetFormatPreviewType.VERTICAL (0, default) or HORIZONTAL (1).
     */
    public static int getSetFormatPreviewType(Context context) {
        return pref(context).getInt(Pref.SetFormatPreviewType.NAME, Pref.SetFormatPreviewType.VERTICAL);
    }

    public static void setSetFormatPreviewType(Context context, int type) {
        pref(context).saveInt(Pref.SetFormatPreviewType.NAME, type);
    }

    public static boolean isBtnDownloadingPosition(Context context) {
        return pref(context).getBoolean(Pref.BTN_DOWNLOADING_POSITION, false);
    }

    public static void setBtnDownloadingPosition(Context context, boolean left) {
        pref(context).saveBoolean(Pref.BTN_DOWNLOADING_POSITION, left);
    }

    public static int getCountDown(Context context) {
        return pref(context).getInt(Pref.COUNT_DOWN, 0);
    }

    public static void setCountDown(Context context, int count) {
        pref(context).saveInt(Pref.COUNT_DOWN, count);
    }

    // --- storage ---

    /**
     * Downloaded images are shown in the gallery unless the user turned it off.
     */
    public static boolean isAddToGallery(Context context) {
        return pref(context).getBoolean(Pref.ADD_TO_GALLERY, true);
    }

    public static void setAddToGallery(Context context, boolean add) {
        pref(context).saveBoolean(Pref.ADD_TO_GALLERY, add);
    }

    /**
     * Pref.PlaceDownload code: 0 Pictures (default), 1 internal storage, 2 removable card.
     */
    public static int placeDownload(Context context) {
        return pref(context).getInt(Pref.PlaceDownload.NAME, Pref.PlaceDownload.SD_CARD);
    }

    public static void savePlaceDownload(Context context, int place) {
        pref(context).saveInt(Pref.PlaceDownload.NAME, place);
    }

    /**
     * A plain folder path or a SAF tree Uri string; null when none was chosen.
     */
    public static String getCustomPathFolder(Context context) {
        // Defaults to null. Saving null removes the key, so the getter reads null again.
        return pref(context).getString(Pref.CUSTOM_PATH_FOLDER, null);
    }

    public static void setCustomPathFolder(Context context, String path) {
        pref(context).saveString(Pref.CUSTOM_PATH_FOLDER, path);
    }

    public static boolean isShowedSuggestion(Context context) {
        return pref(context).getBoolean(Pref.IS_SHOWED_SUGGESTION_SDCARD, false);
    }

    public static void setShowedSuggestion(Context context, boolean showed) {
        pref(context).saveBoolean(Pref.IS_SHOWED_SUGGESTION_SDCARD, showed);
    }

    // --- server-fed values ---

    /**
     * Language code used for searches; null clears it.
     */
    public static void setDefSearchLang(Context context, String lang) {
        // Passing null removes the key rather than storing an empty value.
        pref(context).saveString(KEY_DEF_SEARCH_LANG, lang);
    }

    public static void saveDeveloperLink(Context context, String link) {
        pref(context).saveString(Pref.Developer.DEVELOPER_LINK, link);
    }

    /**
     * The developer page link last sent by the server, null when none.
     */
    public static String getDeveloperLink(Context context) {
        return pref(context).getString(Pref.Developer.DEVELOPER_LINK, null);
    }
}
