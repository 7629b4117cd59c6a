package ru.pelvaFen.ui.interfaces;

import android.content.Intent;

/**
 * Host of a wallpaper grid: opens the preview screen described by the intent.
 */
public interface IImagePreviewListener {
    /**
     * The intent arrives complete; the host only has to start it.
     */
    void showImagePreview(Intent intent);
}
