// Stands in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which is not
// available: nothing is sent anywhere, recorded exceptions are only written to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Logs a non-fatal exception with its stack trace.
     */
    public void recordException(Throwable throwable) {
        if (throwable == null) return;
        Log.w(TAG, "recordException", throwable);
    }
}
