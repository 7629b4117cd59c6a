package ru.pelvaFen.helpers;

import android.content.Context;

import ru.pelvaFen.ui.utils.NetworkUtils;

/**
 * Process-wide singleton; the first caller's context is the one kept for every later connectivity
 * check.
 */
public class DomainReserveHelper {

    private static final int LIMIT = 3;

    private static DomainReserveHelper mInstance;
    private Context mContext;
    private int tryCount;

    private DomainReserveHelper(Context context) {
        mContext = context;
    }

    public static DomainReserveHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DomainReserveHelper(context);
        }
        return mInstance;
    }

    /**
     * Counts a failure only while there is a connection, so a failing domain, not the device
     * being offline, leads to the reserve domain.
     */
    public void trackError() {
        if (NetworkUtils.isInternetConnection(mContext)) {
            ++tryCount;
        }
    }

    public void reset() {
        tryCount = 0;
    }

    public boolean needSupportDomain() {
        return tryCount >= LIMIT;
    }

    public int getNextDomainIndex() {
        // Every LIMIT failures advance one index: 3-5 give 0, 6-8 give 1; below 3 it returns -1,
        // so check needSupportDomain first.
        return tryCount / LIMIT - 1;
    }

}
