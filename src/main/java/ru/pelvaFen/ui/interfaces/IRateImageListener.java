package ru.pelvaFen.ui.interfaces;

import ru.pelvaFen.db.entities.ImgObj;

/**
 * Opens the rating dialog for a wallpaper tile.
 */
public interface IRateImageListener {
    /**
     * item is the tapped tile's entity; the dialog rates that wallpaper.
     */
    void openRateDialog(ImgObj item);
}
