package ru.pelvaFen.ui.interfaces;

/**
 * Host of ForgotPasswordFragment: told when the server accepted the password reset.
 */
public interface IForgotPasswordListener {
    /**
     * Only success arrives through this method; a refused reset does not call it.
     */
    void onForgotPasswordSuccess();
}
