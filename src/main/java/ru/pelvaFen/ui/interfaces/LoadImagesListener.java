package ru.pelvaFen.ui.interfaces;

/**
 * Data source behind a paged image adapter.
 */
public interface LoadImagesListener {
    /** The adapter needs the item at this absolute position (its page is not loaded yet). */
    void loadImages(int position);

    /** An item was removed from the adapter's list. */
    void deleteImage();
}
