package ru.pelvaFen.ui.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Input checks for the account forms.
 */
public class Validator {

    // local@domain.tld: no spaces, one "@", a dot in the domain, a TLD of 2+ letters
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    public static boolean isEmailValid(String email) {
        // Null and empty fail before the pattern runs; the whole string must match, not just a
        // part.
        return !TextUtils.isEmpty(email) && EMAIL.matcher(email).matches();
    }

    /**
     * True when the text has between min and max characters, both inclusive; null is invalid.
     */
    public static boolean length(String text, int min, int max) {
        if (text == null) return false;
        // Counts UTF-16 units, so a character outside the BMP, such as an emoji, counts as two.
        int length = text.length();
        return length >= min && length <= max;
    }
}
