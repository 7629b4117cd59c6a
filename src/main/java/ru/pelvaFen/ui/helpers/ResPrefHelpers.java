package ru.pelvaFen.ui.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.Cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;

/**
 * The list of wallpaper resolutions ("WxH") the server offers, kept in the Pref.MAIN file so
 * the settings screen can show it without a request.
 */
public class ResPrefHelpers {

    static final String KEY_RES_LIST = "res_list";
    private static final String SEPARATOR = ",";

    private final List<String> mRes;

    private ResPrefHelpers(List<String> res) {
        mRes = res;
    }

    /**
     * The stored list; getRes() is null when nothing has been stored.
     */
    public static ResPrefHelpers load() {
        Context context = Cache.getContext();
        String value = context != null
                ? new PrefHelper(context, Pref.MAIN).getString(KEY_RES_LIST, null)
                : null;
        // An empty or missing value, or no context, yields a null list rather than an empty one.
        if (TextUtils.isEmpty(value)) return new ResPrefHelpers(null);
        List<String> res = new ArrayList<>();
        for (String item : value.split(SEPARATOR)) {
            // Blank entries are dropped and kept ones trimmed, e.g. " 720x1280, ,800x600" gives
            // ["720x1280", "800x600"].
            if (!TextUtils.isEmpty(item.trim())) res.add(item.trim());
        }
        return new ResPrefHelpers(res);
    }

    /**
     * Stores the server's list (from the sections reply), sorted short-to-long then
     * alphabetically as on the device screen; null or empty keeps the stored list.
     */
    public static void save(List<String> res) {
        if (res == null || res.isEmpty()) return;
        Context context = Cache.getContext();
        if (context == null) return;
        List<String> sorted = new ArrayList<>();
        for (String item : res) {
            // Items containing the separator are skipped, as they would split into two entries on
            // load.
            if (!TextUtils.isEmpty(item) && !item.contains(SEPARATOR)) sorted.add(item.trim());
        }
        // Shorter strings first, e.g. "1080x1920", "800x600", "720x1280" become "800x600",
        // "720x1280", "1080x1920".
        Collections.sort(sorted, (s1, s2) -> s1.length() == s2.length()
                ? s1.compareTo(s2) : s1.length() - s2.length());
        new PrefHelper(context, Pref.MAIN).saveString(KEY_RES_LIST, TextUtils.join(SEPARATOR, sorted));
    }

    public List<String> getRes() {
        return mRes;
    }
}
