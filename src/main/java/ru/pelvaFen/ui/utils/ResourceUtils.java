package ru.pelvaFen.ui.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

/**
 * Resource lookups that work on every API level.
 */
public class ResourceUtils {

    /**
     * Drawable resource id that the context's theme assigns to the attribute (e.g.
     * R.attr.menu_icon_best); 0 when the theme does not set it.
     */
    public static int getDrawableByAttrId(Context context, @AttrRes int attrId) {
        // The attribute array has a single entry, so index 0 below is that attribute.
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[]{attrId});
        try {
            return array.getResourceId(0, 0);
        } finally {
            // TypedArray instances are pooled and must be recycled, even when the lookup throws.
            array.recycle();
        }
    }

    public static Drawable getDrawableById(Context context, @DrawableRes int drawableId) {
        return ContextCompat.getDrawable(context, drawableId);
    }

    /**
     * Colour value (ARGB int) of a colour resource.
     */
    public static int getColorById(Context context, @ColorRes int colorId) {
        // Resolved through the context, so a themed colour follows the context's theme.
        return ContextCompat.getColor(context, colorId);
    }
}
