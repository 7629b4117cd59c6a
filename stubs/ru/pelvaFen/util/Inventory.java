/*
 * Stand-in for the Google Play billing client (in-app billing v3 helper, Inventory).
 * The real client is not available in this build; see IabHelper.
 */
package ru.pelvaFen.util;

/**
 * Owned items and item details as delivered to QueryInventoryFinishedListener. The stand-in never
 * runs an inventory query, and nothing in the project reads an inventory, so it holds nothing:
 * an empty inventory means nothing is owned.
 */
public class Inventory {

    public Inventory() {
    }
}
