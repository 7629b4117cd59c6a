package ru.pelvaFen.ui.widgets;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * The app's toasts. They are made on the application context, so a toast shown just before an
 * activity finishes (e.g. "wallpaper is set") stays on screen and does not leak the activity.
 */
public class CustomToast {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(appContext(context), text, duration);
    }

    public static Toast makeText(Context context, @StringRes int resId, int duration) {
        // The text is resolved on the given context, so its locale applies; a null context throws.
        return Toast.makeText(appContext(context), context.getText(resId), duration);
    }

    private static Context appContext(Context context) {
        // The application context can be null on a context that is not attached yet, hence the
        // fallback.
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }
}
