/*
 * Stand-in for the Google Play billing client (in-app billing v3 helper, Purchase).
 * The real client is not available in this build; see IabHelper.
 */
package ru.pelvaFen.util;

/**
 * A finished purchase as reported to OnIabPurchaseFinishedListener. The stand-in only creates one
 * when a test has asked for it (IabHelper.setTestPurchase).
 */
public class Purchase {

    private final String mItemType;
    private final String mSku;

    /**
     * Takes the SKU, unlike the sample's JSON purchase data.
     */
    public Purchase(String itemType, String sku) {
        mItemType = itemType;
        mSku = sku;
    }

    /** IabHelper.ITEM_TYPE_INAPP or IabHelper.ITEM_TYPE_SUBS. */
    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "): " + mSku;
    }
}
