package ru.pelvaFen.ui.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One modal "please wait" dialog at a time. show() replaces a dialog still held from an older
 * activity; dismiss() is safe when nothing is shown and from any thread.
 */
public class ProgressDialogHelper {

    private ProgressDialog mDialog;

    public void show(Context context, String message, boolean cancelable) {
        // The previous dialog is closed first, even when nothing new can be shown.
        dismissNow();
        if (context == null) return;
        // A finishing or destroyed activity has no window the dialog could attach to.
        if (context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
            // The dialog is kept only once show() has succeeded.
            mDialog = dialog;
        } catch (RuntimeException e) {
            // the window is already gone (BadTokenException)
            mDialog = null;
        }
    }

    public void dismiss() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissNow();
        } else {
            // Dialogs must be dismissed on the main thread.
            new Handler(Looper.getMainLooper()).post(this::dismissNow);
        }
    }

    private void dismissNow() {
        ProgressDialog dialog = mDialog;
        // The field is cleared before dismissing, so a repeated call finds nothing to close.
        mDialog = null;
        if (dialog == null) return;
        try {
            if (dialog.isShowing()) dialog.dismiss();
        } catch (RuntimeException e) {
            // the dialog's window was already removed with its activity
        }
    }
}
