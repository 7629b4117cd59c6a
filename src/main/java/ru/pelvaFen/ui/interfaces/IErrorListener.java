package ru.pelvaFen.ui.interfaces;

/**
 * Receives an error message to show to the user (see ErrorBaseActivity).
 */
public interface IErrorListener {
    /**
     * The message comes as a ready text; this interface sets no rule for how it is shown.
     */
    void onError(String msg);
}
