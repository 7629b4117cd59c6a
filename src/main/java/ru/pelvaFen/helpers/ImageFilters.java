package ru.pelvaFen.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Colour filters for the lock-screen copy of a wallpaper. Each takes a bitmap and returns a new
 * ARGB_8888 bitmap of the same size; the source is left untouched (not recycled). A null source
 * gives null.
 */
public class ImageFilters {

    /**
     * Brown-toned old-photo look (standard sepia matrix).
     */
    public static Bitmap setSepiaFilter(Bitmap src) {
        if (src == null) return null;
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = Color.red(c);
            int g = Color.green(c);
            int b = Color.blue(c);
            // Row sums exceed 1 (red 1.351), so bright pixels need the clamp. White (255,255,255)
            // gives 344, 306, 238, which becomes 255, 255, 238.
            int nr = clamp((int) (0.393 * r + 0.769 * g + 0.189 * b));
            int ng = clamp((int) (0.349 * r + 0.686 * g + 0.168 * b));
            int nb = clamp((int) (0.272 * r + 0.534 * g + 0.131 * b));
            pixels[i] = Color.argb(Color.alpha(c), nr, ng, nb);
        }
        return toBitmap(pixels, width, height);
    }

    /**
     * Pencil-sketch look: edges of the grey image (Sobel operator) drawn dark on white.
     */
    public static Bitmap setSketchFilter(Bitmap src) {
        if (src == null) return null;
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = getPixels(src);
        int[] grey = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            grey[i] = luminance(pixels[i]);
        }
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // At the border the missing neighbour is replaced by the edge pixel itself, so
                // indexes stay inside the image.
                int xl = Math.max(x - 1, 0), xr = Math.min(x + 1, width - 1);
                int yt = Math.max(y - 1, 0), yb = Math.min(y + 1, height - 1);
                int tl = grey[yt * width + xl], t = grey[yt * width + x], tr = grey[yt * width + xr];
                int l = grey[y * width + xl], r = grey[y * width + xr];
                int bl = grey[yb * width + xl], b = grey[yb * width + x], br = grey[yb * width + xr];
                // Sobel kernels: gx compares the right column with the left, gy the bottom row
                // with the top, with the middle weighted 2.
                int gx = (tr + 2 * r + br) - (tl + 2 * l + bl);
                int gy = (bl + 2 * b + br) - (tl + 2 * t + tr);
                // The magnitude can reach about 1442 (gx = gy = 1020 at a black/white corner), so
                // it is clamped to 255.
                int edge = clamp((int) Math.sqrt(gx * gx + gy * gy));
                // Inverted so that strong edges come out dark and flat areas white.
                int v = 255 - edge;
                out[y * width + x] = Color.argb(Color.alpha(pixels[y * width + x]), v, v, v);
            }
        }
        return toBitmap(out, width, height);
    }

    /**
     * Photographic negative: every colour channel inverted, alpha kept.
     */
    public static Bitmap setNegativeFilter(Bitmap src) {
        if (src == null) return null;
        int[] pixels = getPixels(src);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            pixels[i] = Color.argb(Color.alpha(c), 255 - Color.red(c), 255 - Color.green(c), 255 - Color.blue(c));
        }
        return toBitmap(pixels, src.getWidth(), src.getHeight());
    }

    /**
     * Split along the diagonal from the top-right to the bottom-left corner: the upper-left part
     * keeps its colours, the lower-right part turns grey.
     */
    public static Bitmap setGreyDiagonalFilter(Bitmap src) {
        if (src == null) return null;
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = getPixels(src);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // x/width + y/height > 1, kept in integers
                if ((long) x * height + (long) y * width > (long) width * height) {
                    int i = y * width + x;
                    pixels[i] = toGrey(pixels[i]);
                }
            }
        }
        return toBitmap(pixels, width, height);
    }

    /**
     * Grey outer bars: the top and bottom quarters turn grey, the middle band keeps its colours.
     */
    public static Bitmap setGreyOutBarsFilter(Bitmap src) {
        if (src == null) return null;
        int width = src.getWidth();
        int height = src.getHeight();
        // Floor division: height 10 gives bar 2, so rows 0–1 and 8–9 turn grey. Below height 4,
        // bar is 0 and nothing changes.
        int bar = height / 4;
        int[] pixels = getPixels(src);
        for (int y = 0; y < height; y++) {
            if (y >= bar && y < height - bar) continue;
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                pixels[i] = toGrey(pixels[i]);
            }
        }
        return toBitmap(pixels, width, height);
    }

    private static int[] getPixels(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();
        // One int per pixel, row by row; index = y * width + x in every filter.
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }

    private static Bitmap toBitmap(int[] pixels, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static int luminance(int color) {
        // The weights sum to 1, so the result stays within 0..255 and needs no clamp.
        return (int) (0.3 * Color.red(color) + 0.59 * Color.green(color) + 0.11 * Color.blue(color));
    }

    private static int toGrey(int color) {
        int v = luminance(color);
        return Color.argb(Color.alpha(color), v, v, v);
    }

    /**
     * Keeps a channel within 0..255 before it goes into Color.argb.
     */
    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
