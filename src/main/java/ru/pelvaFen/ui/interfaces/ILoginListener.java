package ru.pelvaFen.ui.interfaces;

/**
 * Host of LoginFragment: told when the user is logged in and stored.
 */
public interface ILoginListener {
    /**
     * Called only after the user is stored, so the host can read it.
     */
    void onLoginSuccess();
}
