/*
 * Stand-in for the wallpaper backend: picture rendering. The real server sends photos; the
 * stand-in draws every wallpaper as a plain solid-colour JPEG of the asked size, and the captcha
 * as a PNG with the code in seven-segment digits (no fonts needed, works headless).
 */
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

final class Images {

    /** Largest side the stand-in renders; bigger requests are scaled down keeping the aspect. */
    static final int MAX_SIDE = 4096;

    private static final int CACHE_SIZE = 48;

    /** Recently rendered pictures by colour and size; rendering big JPEGs is the slow part. */
    private static final Map<String, byte[]> CACHE = new LinkedHashMap<String, byte[]>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private Images() {
    }

    /** Width and height clamped to 1..MAX_SIDE, keeping the aspect ratio when scaling down. */
    static int[] clamp(int width, int height) {
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        int max = Math.max(w, h);
        if (max > MAX_SIDE) {
            w = Math.max(1, (int) ((long) w * MAX_SIDE / max));
            h = Math.max(1, (int) ((long) h * MAX_SIDE / max));
        }
        return new int[]{w, h};
    }

    /** A solid-colour JPEG of the given size (clamped, see {@link #clamp}). */
    static byte[] solidJpeg(int rgb, int width, int height) throws IOException {
        int[] size = clamp(width, height);
        String key = Integer.toHexString(rgb & 0xFFFFFF) + ":" + size[0] + "x" + size[1];
        synchronized (CACHE) {
            byte[] cached = CACHE.get(key);
            if (cached != null) {
                return cached;
            }
        }
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(new Color(rgb & 0xFFFFFF));
            g.fillRect(0, 0, size[0], size[1]);
        } finally {
            g.dispose();
        }
        byte[] bytes = encode(image, "jpg");
        synchronized (CACHE) {
            CACHE.put(key, bytes);
        }
        return bytes;
    }

    // Segments a..g of each digit: a top, b upper right, c lower right, d bottom, e lower left,
    // f upper left, g middle.
    private static final String[] DIGIT_SEGMENTS = {
            "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"
    };

    /** The captcha picture: the decimal code in seven-segment digits over a few noise lines. */
    static byte[] captchaPng(int code) throws IOException {
        String digits = String.valueOf(code);
        int digitW = 30;
        int digitH = 50;
        int gap = 14;
        int pad = 16;
        int width = pad * 2 + digits.length() * digitW + (digits.length() - 1) * gap;
        int height = pad * 2 + digitH;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setColor(new Color(0xF2F2E6));
            g.fillRect(0, 0, width, height);
            Random random = new Random(code);
            g.setColor(new Color(0xB0B0C8));
            for (int i = 0; i < 6; i++) {
                g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
            }
            g.setColor(new Color(0x20305A));
            int t = 5;
            for (int i = 0; i < digits.length(); i++) {
                int x = pad + i * (digitW + gap);
                int y = pad + (random.nextInt(5) - 2);
                int half = digitH / 2;
                String seg = DIGIT_SEGMENTS[digits.charAt(i) - '0'];
                if (seg.indexOf('a') >= 0) g.fillRect(x, y, digitW, t);
                if (seg.indexOf('b') >= 0) g.fillRect(x + digitW - t, y, t, half);
                if (seg.indexOf('c') >= 0) g.fillRect(x + digitW - t, y + half, t, half);
                if (seg.indexOf('d') >= 0) g.fillRect(x, y + digitH - t, digitW, t);
                if (seg.indexOf('e') >= 0) g.fillRect(x, y + half, t, half);
                if (seg.indexOf('f') >= 0) g.fillRect(x, y, t, half);
                if (seg.indexOf('g') >= 0) g.fillRect(x, y + half - t / 2, digitW, t);
            }
        } finally {
            g.dispose();
        }
        return encode(image, "png");
    }

    private static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(image, format, out)) {
            throw new IOException("no ImageIO writer for " + format);
        }
        return out.toByteArray();
    }
}
