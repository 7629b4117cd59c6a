package ru.pelvaFen.ui.settings;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.utils.Pref;

/**
 * Where the thumbnails are loaded from. The server may name an image host ("domain" in the
 * sections reply); otherwise the images come from the backend itself, HttpHelper.BASE_URL.
 * Thumbnail URL: {base}img/{quality}/{sid}.jpg, e.g. http://127.0.0.1:8080/app/img/200/123.jpg.
 */
public class DomainHelper {

    static final String KEY_DOMAIN = "image_domain";

    /** The saved domain as last fetched, for calls without a Context. */
    private static volatile String sDomain;

    /**
     * Stores the image host sent by the server; null or empty removes it (back to BASE_URL).
     */
    public void saveDomain(Context context, String domain) {
        String value = TextUtils.isEmpty(domain) ? null : domain.trim();
        // Trimming can leave an empty string, which is stored as null like a missing domain.
        if (TextUtils.isEmpty(value)) value = null;
        new PrefHelper(context, Pref.MAIN).saveString(KEY_DOMAIN, value);
        // Also updates the in-memory copy, so getUrl without a Context sees the new host at once.
        sDomain = value;
    }

    /**
     * Loads the saved image host into memory (called at start and after saveDomain).
     */
    public void fetch(Context context) {
        sDomain = context != null ? new PrefHelper(context, Pref.MAIN).getString(KEY_DOMAIN, null) : null;
    }

    /**
     * Thumbnail URL of an image in the given preview quality (150, 200, 300, 450 px).
     */
    public static String getUrl(Context context, int quality, String sid) {
        // With a Context the stored preference wins; the cached value is only the default when
        // none is stored.
        String domain = context != null
                ? new PrefHelper(context, Pref.MAIN).getString(KEY_DOMAIN, sDomain)
                : sDomain;
        return getBaseUrl(domain) + "img/" + quality + "/" + sid + ".jpg";
    }

    /**
     * Base URL ending in "/": BASE_URL when there is no domain; the domain itself when it is a
     * full URL (with a scheme); else BASE_URL with its host (and port) replaced by the domain.
     */
    static String getBaseUrl(String domain) {
        String base;
        if (TextUtils.isEmpty(domain)) {
            base = HttpHelper.BASE_URL;
        } else if (domain.contains("://")) {
            base = domain;
        } else {
            Uri baseUri = Uri.parse(HttpHelper.BASE_URL);
            // A trailing slash is dropped, as it would otherwise end up inside the authority.
            String host = domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
            // Scheme and path of BASE_URL are kept; only the host and port change.
            base = baseUri.buildUpon().encodedAuthority(host).build().toString();
        }
        // The "img/..." suffix is appended directly, so the base must end in a slash.
        return base.endsWith("/") ? base : base + "/";
    }
}
