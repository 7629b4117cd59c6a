/*
 * Empties the given Picasso instance's cache through its directly accessed cache field.
 */
package com.squareup.picasso;

public class PicassoTool {
    public static void clearCache(Picasso p) {
        p.cache.clear();
    }
}
