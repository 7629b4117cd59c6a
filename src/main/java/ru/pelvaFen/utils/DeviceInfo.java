/*
 * Builds a readable device name from Build.MANUFACTURER and Build.MODEL, leaving out the
 * manufacturer when the model already starts with it. That check is case sensitive, and in the
 * combined form only the manufacturer is capitalized.
 */
package ru.pelvaFen.utils;

import android.os.Build;
import android.text.TextUtils;

public class DeviceInfo {

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and keeps any characters
     * before it, so "1plus one" becomes "1Plus One". Other letters are not lowercased, and null or
     * empty input is returned as is.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }
}
