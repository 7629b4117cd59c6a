package ru.pelvaFen.ui.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import ru.pelvaFen.R;
import ru.pelvaFen.ui.widgets.CustomToast;

/**
 * Intents to other apps: market, browser, "set as" and share.
 */
public class IntentUtils {

    private static final String MARKET_DETAILS = "market://details?id=";

    /**
     * Intent showing the package's page in the installed app store.
     */
    public static Intent getIntentForOpenAppInMarket(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS + packageName));
        // This intent always carries NEW_TASK, so it can also be started from a non-activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Opens the package's store page. Nothing happens for an empty package; a toast tells when
     * no store app is installed.
     *
     * @param inNewTask also start the store as a new task (not needed from an activity; the flag
     *                  is set anyway when the context is not an activity)
     */
    public static void openAppInMarket(Context context, String packageName, boolean inNewTask) {
        // An empty package would open a store page with no id, so the call does nothing instead.
        if (context == null || TextUtils.isEmpty(packageName)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS + packageName));
        // Starting an activity from a non-activity context without NEW_TASK throws, so the flag is
        // forced there.
        if (inNewTask || !(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(context, intent);
    }

    /**
     * Opens the url in a browser; a toast tells when no browser is installed.
     */
    public static void openInBrowser(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        start(context, intent);
    }

    /**
     * "Use as / set as" intent (ACTION_ATTACH_DATA) for an image, meant for a chooser; wallpaper
     * and contact-photo apps answer it. The target app is allowed to read the Uri.
     */
    public static Intent createIntentSetWallpaper(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("mimeType", "image/*");
        // Without this grant the receiving app cannot open a content Uri owned by this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Chooser of apps to share with (ACTION_SEND carrying the image and a text).
     */
    public static Intent createShareIntent(Uri uri, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null title leaves the chooser with the system's default title.
        return Intent.createChooser(intent, null);
    }

    /**
     * Only ActivityNotFoundException is caught; any other failure still reaches the caller.
     */
    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CustomToast.makeText(context, R.string.no_options, Toast.LENGTH_SHORT).show();
        }
    }
}
