package ru.pelvaFen.net;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.R;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.utils.Pref;

/**
 * Builds the query parameters of the API calls in {@link HttpService}. Every map names the kind of
 * request in "tip"; empty values are left out (the QueryInterceptor would drop them anyway).
 */
public class RequestHelper {

    /** tip of the sections call. */
    public static final String TIP_SECTIONS = "menu";
    /** tip of the image list when the caller gives none. */
    public static final String TIP_IMAGES = "img";
    /**
     * The server decides what to do by these tip values, so they must match its names.
     */
    public static final String TIP_FAVORITE = "fav";
    public static final String TIP_RATE = "rate";

    /**
     * The install id: the one stored under "install_id" if there is one, otherwise a new random
     * id (not stored here; FonApplication stores it on first start).
     */
    public static String getIdentificator(Context context) {
        // A null context skips the stored id, so each such call returns a new random id.
        if (context != null) {
            String stored = new PrefHelper(context, Pref.MAIN).getString(Pref.INSTALL_ID, null);
            if (!TextUtils.isEmpty(stored)) {
                return stored;
            }
        }
        // The dashes are removed, leaving 32 hex characters. Nothing is stored, so two calls
        // before FonApplication stores an id return different values.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Menu sections in the language lang; langDef is the device language. */
    public static Map<String, String> getSectionData(String lang, String langDef) {
        Map<String, String> map = new HashMap<>();
        map.put("tip", TIP_SECTIONS);
        put(map, "lang", lang);
        put(map, "ldef", langDef);
        put(map, "user", identificator());
        return map;
    }

    /**
     * One page of images. spn is the offset of the first item (pages of 100). tip "sch" searches
     * the word sch, "color" the colour; rzr is the section, top the order (0 new, 1 popular,
     * 2 rating, 3 random).
     */
    public static Map<String, String> getSearchData(String tip, int top, String sch, int spn, String rzr,
                                                    String color, int nrzr, String size, String sort,
                                                    String rate) {
        Map<String, String> map = new HashMap<>();
        // A null or empty tip falls back to "img".
        map.put("tip", TextUtils.isEmpty(tip) ? TIP_IMAGES : tip);
        // Numbers are always sent, 0 included; spn 200 asks for the third page of 100.
        map.put("top", String.valueOf(top));
        put(map, "sch", sch);
        map.put("spn", String.valueOf(spn));
        put(map, "rzr", rzr);
        put(map, "color", color);
        map.put("nrzr", String.valueOf(nrzr));
        put(map, "size", size);
        put(map, "sort", sort);
        put(map, "rate", rate);
        put(map, "user", identificator());
        return map;
    }

    /**
     * Favourite action "add", "del" (for sid) or "get" (page of the list, from 0).
     */
    public static Map<String, String> getFavoritData(String action, String sid, int page) {
        Map<String, String> map = new HashMap<>();
        map.put("tip", TIP_FAVORITE);
        // act and page are always put; id is left out when empty.
        map.put("act", action);
        put(map, "id", sid);
        map.put("page", String.valueOf(page));
        putAuthData(map);
        return map;
    }

    /**
     * Head of the favourite sync request. It is encrypted by the caller and sent as it is, so it
     * carries the app, version and language the QueryInterceptor would otherwise add; the caller
     * adds the list of changes as "id".
     */
    public static JsonObject favoritSyncData(String action) {
        JsonObject obj = new JsonObject();
        obj.addProperty("tip", TIP_FAVORITE);
        obj.addProperty("act", action);
        Map<String, String> auth = new HashMap<>();
        putAuthData(auth);
        // The auth values are copied into the JSON so that the encrypted head carries user, email
        // and auch.
        for (Map.Entry<String, String> entry : auth.entrySet()) {
            obj.addProperty(entry.getKey(), entry.getValue());
        }
        FonApplication app = FonApplication.getInstance();
        // Without an application instance, app and ver are left out. A failing package lookup
        // drops only ver.
        if (app != null) {
            obj.addProperty("app", app.getString(R.string.app));
            try {
                obj.addProperty("ver", String.valueOf(app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), 0).versionCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Left out when the language is not set yet.
        if (!TextUtils.isEmpty(FonApplication.Lang)) {
            obj.addProperty("lang", FonApplication.Lang);
        }
        return obj;
    }

    /** Vote of the user for the image sid (the rating bar progress). */
    public static Map<String, String> rateData(String sid, int rating) {
        Map<String, String> map = new HashMap<>();
        map.put("tip", TIP_RATE);
        put(map, "id", sid);
        // The rating is always sent, 0 included.
        map.put("rate", String.valueOf(rating));
        putAuthData(map);
        return map;
    }

    /**
     * Adds the install id as "user" and, when someone is signed in, the account "email" and token
     * "auch".
     */
    public static void putAuthData(Map<String, String> map) {
        // A null map is ignored.
        if (map == null) {
            return;
        }
        put(map, "user", identificator());
        FonApplication app = FonApplication.getInstance();
        User user = app != null ? app.getCurrentUser() : null;
        // email and auch are added only with a non-empty token; an empty email is still left out.
        if (user != null && !TextUtils.isEmpty(user.getAuch())) {
            put(map, "email", user.getEmail());
            put(map, "auch", user.getAuch());
        }
    }

    private static String identificator() {
        FonApplication app = FonApplication.getInstance();
        // Null before the application exists, so put leaves "user" out.
        if (app == null) {
            return null;
        }
        String id = app.getIdentificator();
        // Falls back to the stored id, or to a fresh random one.
        return TextUtils.isEmpty(id) ? getIdentificator(app) : id;
    }

    private static void put(Map<String, String> map, String key, String value) {
        // null and "" are both left out.
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }
}
