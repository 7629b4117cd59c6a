package ru.pelvaFen.net.intercepters;

import android.util.Log;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

import ru.pelvaFen.net.HttpHelper;

/**
 * Logs failed API calls and hands the RetrofitError back unchanged, so callbacks (and
 * ErrorHelper) still see its Kind, and synchronous calls throw it as an unchecked exception.
 */
public class CustomErrorHandler implements ErrorHandler {

    @Override
    public Throwable handleError(RetrofitError cause) {
        if (cause != null) {
            String status = cause.getResponse() != null ? String.valueOf(cause.getResponse().getStatus()) : "-";
            // The URL is not logged: its query may carry credentials
            Log.w(HttpHelper.TAG, "request failed: " + cause.getKind() + " " + status);
        }
        return cause;
    }
}
