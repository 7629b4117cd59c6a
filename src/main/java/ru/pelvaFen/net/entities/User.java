package ru.pelvaFen.net.entities;

import android.content.Context;
import android.text.TextUtils;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.helpers.prefs.PrefHelper;
import ru.pelvaFen.utils.Pref;

/**
 * The signed-in account: name (phone), email and the auth token "auch" from the login reply.
 * Stored in the "main" preferences under the Pref.User keys; signed in means a non-empty token.
 */
public class User {

    private final String name;
    private final String email;
    private final String auch;

    public User(String name, String email, String auch) {
        this.name = name;
        this.email = email;
        this.auch = auch;
    }

    /** The stored user, or null when nobody is signed in. */
    public static User init(Context context) {
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        String auch = prefHelper.getString(Pref.User.AUCH, "");
        if (TextUtils.isEmpty(auch)) return null;
        return new User(prefHelper.getString(Pref.User.NAME, ""),
                prefHelper.getString(Pref.User.EMAIL, ""),
                auch);
    }

    /**
     * Stores the login and makes it the application's current user at once.
     */
    public static void save(Context context, String phone, String auch, String email) {
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        prefHelper.saveString(Pref.User.NAME, phone);
        prefHelper.saveString(Pref.User.AUCH, auch);
        prefHelper.saveString(Pref.User.EMAIL, email);
        if (FonApplication.getInstance() != null) {
            FonApplication.getInstance().setUser(init(context));
        }
    }

    /** Signs out: clears the stored keys and the application's current user. */
    public static void logout(Context context) {
        PrefHelper prefHelper = new PrefHelper(context, Pref.MAIN);
        prefHelper.saveString(Pref.User.NAME, null);
        prefHelper.saveString(Pref.User.AUCH, null);
        prefHelper.saveString(Pref.User.EMAIL, null);
        if (FonApplication.getInstance() != null) {
            FonApplication.getInstance().setUser(null);
        }
    }

    /** The stored auth token, "" (never null) when nobody is signed in. */
    public static String getAuth(Context context) {
        String auch = new PrefHelper(context, Pref.MAIN).getString(Pref.User.AUCH, "");
        return auch == null ? "" : auch;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getAuch() {
        return auch;
    }
}
