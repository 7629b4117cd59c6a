/*
 * Stand-in for the Google Play billing client (the in-app billing v3 helper IabHelper and its
 * listeners). Google Play billing is not available in this build, so this class talks to no
 * service: setup always succeeds and every purchase flow finishes at once with a failure
 * (billing unavailable) and no purchase, so the app always stays unpaid. Only a test may make it
 * report a purchase, by calling setTestPurchase(sku) before the flow starts.
 */
package ru.pelvaFen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.VisibleForTesting;

public class IabHelper {

    private static final String TAG = "IabHelper";

    // Response codes, same values as the Play billing API
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // Helper-side error code, as in the sample helper
    public static final int IABHELPER_BAD_STATE = -1011;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /** Called when setup finishes. */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /** Called when a purchase flow finishes; info is null unless the purchase went through. */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Called when an inventory query finishes. */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * SKU a test has asked to be bought by the next purchase flow for it; null = none. Used once,
     * then cleared.
     */
    private static String sTestPurchaseSku;

    private boolean mSetupDone;
    private boolean mDisposed;

    /**
     * The public key would verify purchase signatures; no purchase data ever comes back from the
     * stand-in, so the key is not kept.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * Test hook: the next purchase flow for this SKU reports a successful purchase. Only tests
     * call this; the app itself never does.
     */
    @VisibleForTesting
    public static void setTestPurchase(String sku) {
        sTestPurchaseSku = sku;
    }

    /** Test hook: forget a purchase set by setTestPurchase that was not used. */
    @VisibleForTesting
    public static void clearTestPurchase() {
        sTestPurchaseSku = null;
    }

    /**
     * Reports setup to the listener at once. Setup succeeds, also when it is asked for again
     * (SettingsActivity connects on every switch-on); after dispose it reports a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        IabResult result;
        // A disposed helper reports IABHELPER_BAD_STATE here; the sample helper throws
        // IllegalStateException instead, and also throws on a second setup, which this stub
        // allows.
        if (mDisposed) {
            result = new IabResult(IABHELPER_BAD_STATE, "IAB helper was disposed of.");
        } else {
            mSetupDone = true;
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        }
        Log.d(TAG, "startSetup: " + result);
        if (listener != null) listener.onIabSetupFinished(result);
    }

    /**
     * Finishes a subscription purchase at once. With no billing service there is nothing to buy:
     * the listener gets a failure (billing unavailable) and no purchase, unless a test has set
     * this SKU with setTestPurchase.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener) {
        IabResult result;
        Purchase purchase = null;
        // An unready helper reports IABHELPER_BAD_STATE to the listener; the sample helper throws
        // IllegalStateException.
        if (mDisposed || !mSetupDone) {
            result = new IabResult(IABHELPER_BAD_STATE, "IAB helper is not set up.");
        } else if (sku != null && sku.equals(sTestPurchaseSku)) {
            sTestPurchaseSku = null;
            purchase = new Purchase(itemType, sku);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success (test purchase).");
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing is not available: nothing was bought.");
        }
        Log.d(TAG, "purchase flow " + sku + " (request " + requestCode + "): " + result);
        if (listener != null) listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * The stand-in never starts a purchase activity, so no activity result belongs to it: always
     * false, and the caller handles the result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Releases the helper; later setup or purchase calls report a failure. */
    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
    }
}
