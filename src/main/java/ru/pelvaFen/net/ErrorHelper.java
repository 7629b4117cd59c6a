/*
 * Turns a request error into a localized message string for display.
 */
package ru.pelvaFen.net;

import android.content.Context;

import retrofit.RetrofitError;

import ru.pelvaFen.R;

public class ErrorHelper {

    /**
     * Returns "" for a null context and the generic error text for a null error. A RetrofitError
     * maps by kind: NETWORK gives the no-internet text, CONVERSION and HTTP the server-problem
     * text, and UNEXPECTED the generic text. Any other object, or a throw while mapping, gives
     * null.
     */
    public static String handle(Context context, Object error) {
        if (context == null) {
            return "";
        }
        if (error == null) {
            return context.getString(R.string.error_occur_error);
        }

        String resultErrorMessage = null;

        try {
            if (error instanceof RetrofitError) {
                RetrofitError retrofitError = (RetrofitError) error;
                RetrofitError.Kind retrofitErrorKind = retrofitError.getKind();
                if (retrofitErrorKind == RetrofitError.Kind.NETWORK) {
                    resultErrorMessage = context.getString(R.string.error_no_internet);
                } else if (retrofitErrorKind == RetrofitError.Kind.CONVERSION) {
                    resultErrorMessage = context.getString(R.string.error_server_problem);
                } else if (retrofitErrorKind == RetrofitError.Kind.HTTP) {
                    resultErrorMessage = context.getString(R.string.error_server_problem);
                } else if (retrofitErrorKind == RetrofitError.Kind.UNEXPECTED) {
                    resultErrorMessage = context.getString(R.string.error_occur_error);
                }
            }
        } catch (Throwable th) {
            resultErrorMessage = null;
        }
        return resultErrorMessage;
    }
}
