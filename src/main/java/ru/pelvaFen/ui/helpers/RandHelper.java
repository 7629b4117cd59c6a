package ru.pelvaFen.ui.helpers;

import java.util.ArrayList;
import java.util.List;

import ru.pelvaFen.db.entities.ImgObj;

/**
 * Shared state of the random-images preview (type 3): the images already picked, in the order
 * they were shown, and the highest position reached. PreviewImageFragment clears both when a
 * new random preview starts.
 */
public class RandHelper {

    /**
     * Final, so callers clear and refill this same list instead of replacing it.
     */
    public static final List<ImgObj> mItems = new ArrayList<>();

    public static int max;
}
