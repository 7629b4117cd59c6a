package ru.pelvaFen.ui.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * Drawable colouring for buttons.
 */
public class DrawableUtils {

    /**
     * Colours the button's compound drawables and its text with a colour resource, e.g. to mark
     * the active sort button. Each drawable is mutated first so other views sharing it keep their
     * colour.
     */
    public static void setTint(Context context, @ColorRes int colorRes, Button button) {
        if (context == null || button == null) return;
        int color = ContextCompat.getColor(context, colorRes);
        // Relative order is start, top, end, bottom; the array always has four entries.
        Drawable[] drawables = button.getCompoundDrawablesRelative();
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null) {
                drawables[i] = drawables[i].mutate();
                drawables[i].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        // The drawables must be set again, because mutate() may return a new instance.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
        button.setTextColor(color);
    }
}
