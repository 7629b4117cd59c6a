package ru.pelvaFen.ui.interfaces;

/**
 * Host of the preview pages during a slideshow.
 */
public interface ISlideShowListener {
    /** The page at position starts loading its image. */
    void startLoadNextImage(int position);

    /** The page at position has shown its image; loadMillis is how long the load took. */
    void imageLoaded(int position, long loadMillis);
}
