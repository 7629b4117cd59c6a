/*
 * Chooses a language code in three steps: the saved preference, then the device language, then
 * English. Only codes in the fixed list are accepted. Each candidate is trimmed and lower-cased
 * before it is compared, and that normalised form is what gets returned. For example, " EN " comes
 * back as "en" if "en" is in the list.
 */
package ru.pelvaFen.helpers;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;

/**
 * Picks the language of the app's texts and requests.
 */
public class LangHelper {

    private static final String[] SUPPORTED = {
            FonApplication.LANG_RU, FonApplication.LANG_UA, FonApplication.LANG_EN,
            FonApplication.LANG_DE, FonApplication.LANG_JA, FonApplication.LANG_KO,
            FonApplication.LANG_PL, FonApplication.LANG_FR, FonApplication.LANG_PT,
            FonApplication.LANG_ZH, FonApplication.LANG_IT, FonApplication.LANG_TR,
            FonApplication.LANG_ES
    };

    /**
     * The language saved by the user (pref "lang") if the app supports it, else the device
     * language if supported, else English.
     */
    public static String getLang(Context context, String deviceLang) {
        // A null context skips the preference and goes straight to the device language.
        String saved = context != null
                ? new PrefHelper(context, Pref.MAIN).getString(Pref.Lang, null)
                : null;
        if (isSupported(saved)) {
            return normalize(saved);
        }
        if (isSupported(deviceLang)) {
            return normalize(deviceLang);
        }
        // Reached when both candidates are empty, null or not in the list.
        return FonApplication.LANG_EN;
    }

    private static boolean isSupported(String lang) {
        if (TextUtils.isEmpty(lang)) return false;
        String code = normalize(lang);
        for (String supported : SUPPORTED) {
            if (supported.equals(code)) return true;
        }
        return false;
    }

    /**
     * Locale.ROOT keeps the lower-casing independent of the device locale.
     */
    private static String normalize(String lang) {
        return lang.trim().toLowerCase(Locale.ROOT);
    }
}
