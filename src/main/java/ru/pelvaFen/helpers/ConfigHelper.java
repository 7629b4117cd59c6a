package ru.pelvaFen.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.Cache;

import ru.pelvaFen.R;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;

/**
 * Build and market configuration of this app, plus the values the server sends with the sections
 * reply (app code, new app, PRO package, ads network). The server values are kept in the
 * Pref.MAIN file, so they are known again right after a restart.
 */
public class ConfigHelper {

    /** This build is the free version; the PRO version is a separate app (see getPro()). */
    private static final boolean PRO_VERSION = false;
    /** Store this build is published in: "g" Google Play ("r" and "n" select other stores). */
    private static final String MARKET = "g";

    // In-memory copies, used only while no context is available.
    private static String sAppRequest;
    /**
     * In-memory copies start as null or 0, so getters give their defaults until a setter or the
     * stored file provides a value.
     */
    private static String sNewAppRequest;
    private static String sPro;
    private static int sAds;

    // --- build flags ---

    public static boolean isProVersion() {
        return PRO_VERSION;
    }

    public static String getMarket() {
        return MARKET;
    }

    /** The side menu carries the settings and other app rows instead of the inline menu. */
    public static boolean isEnableSettingsMenu() {
        return true;
    }

    public static boolean isEnableBestDayWallpaper() {
        return true;
    }

    public static boolean isEnableBestWeekWallpaper() {
        return true;
    }

    public static boolean isEnableBestMonthWallpaper() {
        return true;
    }

    /** Whether the best-of-the-day notification is on before the user changes it. */
    public static boolean isDefaultBestDayWallpaper() {
        return true;
    }

    public static boolean isDefaultBestWeekWallpaper() {
        return true;
    }

    public static boolean isDefaultBestMonthWallpaper() {
        return true;
    }

    public static boolean isShowAutoChange() {
        return true;
    }

    /** The in-app subscription (remove ads) is offered: Settings' remove-ads box and the menu entry. */
    public static boolean isShowSubscribe() {
        return true;
    }

    /** The "new" section badge shows its own count, not the stored maximum. */
    public static boolean isShowMaxCountInNewItemMenu() {
        return false;
    }

    /** The "best" (premium, rzr "nice") section is added to the menu. */
    public static boolean isShowPremiumItemMenu() {
        return true;
    }

    /** PRO upsell is shown in the free version once the server has named the PRO package. */
    public static boolean isShowPRO() {
        // Both conditions are needed: never in the PRO build itself, and only after the server has
        // named a non-empty package.
        return !isProVersion() && !TextUtils.isEmpty(getPro());
    }

    /** The new-app row is shown once the server has named another app to suggest. */
    public static boolean isNewApp() {
        String newApp = getString(Pref.NEW_APP, sNewAppRequest);
        if (TextUtils.isEmpty(newApp)) return false;
        // The suggestion is hidden when the server names this very app. Without a context the
        // package cannot be compared, so it is shown.
        Context context = Cache.getContext();
        return context == null || !newApp.equals(context.getPackageName());
    }

    /** The developer row is shown once the server has sent a developer link. */
    public static boolean isShowDeveloperLink() {
        Context context = Cache.getContext();
        // Unlike isNewApp, a missing context hides the row.
        return context != null && !TextUtils.isEmpty(SettingsPref.getDeveloperLink(context));
    }

    // --- server-fed values ---

    /**
     * App code sent to the server as "app": the server's value, else R.string.app.
     */
    public static String getAppRequest() {
        String app = getString(Pref.APP, sAppRequest);
        // An empty stored value counts as missing, so the resource string is used. Without a
        // context the result is null.
        if (!TextUtils.isEmpty(app)) return app;
        Context context = Cache.getContext();
        return context != null ? context.getString(R.string.app) : null;
    }

    public static void setAppRequest(String appRequest) {
        // Empty server values are treated as not set, so getters fall back to their defaults.
        sAppRequest = emptyToNull(appRequest);
        saveString(Pref.APP, sAppRequest);
    }

    public static void setNewAppRequest(String newAppRequest) {
        sNewAppRequest = emptyToNull(newAppRequest);
        saveString(Pref.NEW_APP, sNewAppRequest);
    }

    /**
     * Package of the PRO app to open in the market; null until the server names one.
     */
    public static String getPro() {
        return getString(Pref.PRO, sPro);
    }

    public static void setPro(String pro) {
        sPro = emptyToNull(pro);
        saveString(Pref.PRO, sPro);
    }

    /**
     * Ads network chosen by the server: 1 selects the Yandex units, 0 (default) the market
     * default.
     */
    public static int getAds() {
        Context context = Cache.getContext();
        // The in-memory value is only the default, used when the key is absent from the file.
        return context != null ? new PrefHelper(context, Pref.MAIN).getInt(Pref.Ads.NAME, sAds) : sAds;
    }

    public static void setAds(int ads) {
        sAds = ads;
        Context context = Cache.getContext();
        if (context != null) {
            new PrefHelper(context, Pref.MAIN).saveInt(Pref.Ads.NAME, ads);
        }
    }

    /**
     * Stored value of a server-fed key; the in-memory copy only when there is no context yet.
     */
    private static String getString(String key, String fallback) {
        Context context = Cache.getContext();
        // With a context the stored value wins. A value set earlier without a context still serves
        // as the default while the key is absent.
        return context != null ? new PrefHelper(context, Pref.MAIN).getString(key, fallback) : fallback;
    }

    private static void saveString(String key, String value) {
        Context context = Cache.getContext();
        // Without a context nothing is written. The value then lives only in the static field and
        // is gone when the process ends.
        if (context != null) {
            new PrefHelper(context, Pref.MAIN).saveString(key, value);
        }
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }
}
