package ru.pelvaFen.utils;

import ru.pelvaFen.net.HttpHelper;

/**
 * Server addresses of the image files. All of them are built from {@link HttpHelper#BASE_URL}
 * when this class is first loaded, so the base address must be set before that.
 */
public class Constants {

    /**
     * Full-size download endpoint. Used as a Retrofit endpoint and as a plain GET base ("?" is
     * appended). A reserve domain replaces the host "d.7fon.org" when it occurs in this URL.
     */
    public static String IMAGE_DOWN_URL = HttpHelper.BASE_URL + "down/";

    /**
     * Big preview templates: one %s takes the image sid; the path names the preview size in
     * pixels (width x height).
     */
    public static String PREVIEW_BIG_HORIZONTAL_URL = previewUrl(960, 540);
    /**
     * Width comes first, so this tablet size is landscape (1280 wide, 800 high); the 1400 to 1800
     * variants below are portrait.
     */
    public static String PREVIEW_BIG_TABLET_URL = previewUrl(1280, 800);
    public static String PREVIEW_BIG_VERTICAL_URL = previewUrl(540, 960);
    public static String PREVIEW_BIG_VERTICAL_URL_1400 = previewUrl(788, 1400);
    public static String PREVIEW_BIG_VERTICAL_URL_1500 = previewUrl(750, 1500);
    public static String PREVIEW_BIG_VERTICAL_URL_1800 = previewUrl(900, 1800);

    /**
     * Package the app presents itself as; the image list response may replace it ("app").
     */
    public static String PACKAGE = "ru.pelvaFen";

    /**
     * Returns a format template, not a usable address: previewUrl(960, 540) gives BASE_URL +
     * "prev/960x540/%s.jpg", and the %s still has to be filled with the sid.
     */
    private static String previewUrl(int width, int height) {
        return HttpHelper.BASE_URL + "prev/" + width + "x" + height + "/%s.jpg";
    }
}
