package ru.pelvaFen.ui.interfaces;

/**
 * Host of RegisterFragment: told when the server accepted the registration.
 */
public interface IRegisterListener {
    /**
     * Only success arrives through this method; a refused registration does not call it.
     */
    void onRegisterSuccess();
}
