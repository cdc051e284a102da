// Stand-in for the UI library's blur: a box blur, run once across and once down.
package lib.common.ui.tools;

import android.graphics.Bitmap;

public class BitmapBlur {

    /** A new bitmap; each pixel is the mean of the (2 * radius + 1) pixels around it per axis. */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] across = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            blurLine(pixels, across, y * width, 1, width, radius);
        }
        for (int x = 0; x < width; x++) {
            blurLine(across, pixels, x, width, height, radius);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Blurs the length pixels from start, step apart, with a sliding window; pixels beyond either
     * end repeat the end pixel.
     */
    private static void blurLine(int[] in, int[] out, int start, int step, int length, int radius) {
        int window = 2 * radius + 1;
        long[] sums = new long[4];
        for (int i = -radius; i <= radius; i++) {
            add(sums, in[start + clamp(i, length) * step], 1);
        }
        for (int i = 0; i < length; i++) {
            out[start + i * step] = (int) (sums[0] / window) << 24 | (int) (sums[1] / window) << 16
                    | (int) (sums[2] / window) << 8 | (int) (sums[3] / window);
            add(sums, in[start + clamp(i + radius + 1, length) * step], 1);
            add(sums, in[start + clamp(i - radius, length) * step], -1);
        }
    }

    private static int clamp(int i, int length) {
        return Math.max(0, Math.min(length - 1, i));
    }

    private static void add(long[] sums, int pixel, int sign) {
        for (int c = 0; c < 4; c++) {
            sums[c] += sign * ((pixel >>> (24 - 8 * c)) & 0xff);
        }
    }
}
