package ru.pelvaFen;

import backend.Backend;
import ru.pelvaFen.net.HttpHelper;

/** Starts the backend stand-in on 127.0.0.1 and points HttpHelper's backend setting at it. */
public class StandIn {
    public static String url;

    public static void point() throws Exception {
        // Starts the backend once per JVM and reuses its URL afterwards.
        if (url == null) url = Backend.start();
        HttpHelper.BASE_URL = url;
        HttpHelper.API_URL = url + "api.php";
        // Drops url's last character, which is the trailing "/" that API_URL relies on.
        HttpHelper.API_ADS = url.substring(0, url.length() - 1);
    }
}
