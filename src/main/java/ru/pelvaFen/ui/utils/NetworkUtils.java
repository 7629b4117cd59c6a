package ru.pelvaFen.ui.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public class NetworkUtils {

    /**
     * True when the active network is connected (or connecting is finished). A null context or a
     * missing ConnectivityManager counts as offline.
     */
    public static boolean isInternetConnection(Context context) {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Null means there is no active network; a network that is still connecting counts as
        // offline.
        return info != null && info.isConnected();
    }
}
