package ru.pelvaFen.ui.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import ru.pelvaFen.R;

/**
 * Screen size and metric helpers.
 */
public class DisplayUtils {

    /**
     * Null when there is no context or no window service; the callers below handle that.
     */
    private static Display getDisplay(Context context) {
        if (context == null) return null;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return windowManager != null ? windowManager.getDefaultDisplay() : null;
    }

    /**
     * Full physical size of the screen in pixels, system bars included, in the current
     * orientation; null when no display can be reached from the context.
     */
    public static Point getRealDisplaySize(Context context) {
        Display display = getDisplay(context);
        if (display == null) return null;
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    /**
     * Size available to the app window (system decorations excluded), in pixels. Falls back to
     * the resource metrics, so it never returns null for a non-null context.
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        Display display = getDisplay(context);
        if (display != null) {
            display.getSize(size);
        } else if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        // With a null context the point stays 0x0.
        return size;
    }

    /**
     * Throws NullPointerException on a null context, unlike the size helpers above.
     */
    public static DisplayMetrics getDensity(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Throws NullPointerException on a null context, unlike the size helpers above.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Height of the status bar from the framework dimension, 0 when it is not defined.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // The framework dimension is not public, so it is looked up by name; an id of 0 means it
        // is missing.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Height of the action bar from the current theme (AppCompat attribute first, then the
     * framework one), 0 when the theme defines neither.
     */
    public static int getSizeActionBar(Context context) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, typedValue, true)
                || context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            // data is a packed dimension converted with the current density, e.g. 56dp at density
            // 3 gives 168 px.
            return TypedValue.complexToDimensionPixelSize(typedValue.data,
                    context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * Real screen size as "WIDTHxHEIGHT", e.g. "1080x2340"; an empty string when unknown.
     */
    public static String getResolutionOfScreen(Context context) {
        Point size = getRealDisplaySize(context);
        // Empty, never null, so callers can use the result directly.
        if (size == null) return "";
        return size.x + "x" + size.y;
    }
}
