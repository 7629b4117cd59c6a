/*
 * Stand-in for the Google Play billing client (in-app billing v3 helper, IabResult).
 * The real client is not available in this build; see IabHelper.
 */
package ru.pelvaFen.util;

/**
 * Outcome of a billing operation: a response code (IabHelper.BILLING_RESPONSE_RESULT_OK means
 * success) and a readable message.
 */
public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The message is kept as given; the sample helper appends the response description.
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
