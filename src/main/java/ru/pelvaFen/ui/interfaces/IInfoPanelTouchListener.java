package ru.pelvaFen.ui.interfaces;

/**
 * Host of a preview page: a vertical swipe on the image opens or closes the info panel.
 */
public interface IInfoPanelTouchListener {
    /**
     * Both come from a vertical swipe on the image; its direction picks which.
     */
    void openPanel();

    void closePanel();
}
