package ru.pelvaFen.utils;

import android.content.res.ColorStateList;
import android.widget.CompoundButton;

import androidx.core.widget.CompoundButtonCompat;

/**
 * Tinting of view drawables.
 */
public class DrawableHelper {

    /**
     * Tints the check mark / switch button of a check box or radio button with a colour value
     * (not a resource id).
     */
    public static void setTint(CompoundButton button, int color) {
        // A null button is ignored instead of failing.
        if (button == null) return;
        // valueOf gives one tint for every state (checked, pressed, disabled).
        CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(color));
    }
}
