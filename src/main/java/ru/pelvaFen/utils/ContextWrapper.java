package ru.pelvaFen.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Context whose resources use a chosen locale; activities wrap their base context with it in
 * attachBaseContext so texts follow the app language, not the device one.
 */
public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    /**
     * Returns a context whose configuration carries the locale (also made the JVM default).
     */
    public static ContextWrapper wrap(Context context, Locale locale) {
        // Works on a copy, so the passed context's own configuration stays unchanged and only the
        // new context gets the locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // This is process-wide, so number and date formatting outside these resources follows the
        // chosen locale too.
        Locale.setDefault(locale);
        // From API 24 the configuration holds a locale list; older releases take the single
        // locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.setLocale(locale);
        }
        Context localized = context.createConfigurationContext(configuration);
        return new ContextWrapper(localized);
    }
}
