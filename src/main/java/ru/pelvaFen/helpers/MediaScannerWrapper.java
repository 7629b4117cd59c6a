package ru.pelvaFen.helpers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

/**
 * Asks the media scanner to (re)scan one file, so galleries pick up a new, changed or removed
 * file. scan() returns at once; the scan runs in the background.
 */
public class MediaScannerWrapper {

    private static final String TAG = "MediaScannerWrapper";

    private final Context mContext;
    private final String mPath;
    private final String mMimeType;

    public MediaScannerWrapper(Context context, String path, String mimeType) {
        // The application context is kept so a pending scan holds no Activity; the given context
        // is used only if none is available.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPath = path;
        mMimeType = mimeType;
    }

    public void scan() {
        // The callback only logs, so callers never learn whether the scan succeeded.
        MediaScannerConnection.scanFile(mContext, new String[]{mPath}, new String[]{mMimeType},
                (path, uri) -> Log.d(TAG, "scanned " + path + " -> " + uri));
    }
}
