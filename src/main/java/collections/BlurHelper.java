/*
 * Blurs a whole bitmap on the calling thread. blur works out a box radius and copies the pixels
 * into an int array. It then runs blurRows twice per pass: once over the rows, and once over the
 * columns through the transposed buffer. Two arrays the size of the image are allocated on every
 * call.
 */
package collections;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a bitmap in plain Java: three box-blur passes over the rows and the columns, which come
 * close to a Gaussian blur.
 */
public class BlurHelper {
    private static final int PASSES = 3;

    /**
     * Returns the bitmap blurred by the given radius in pixels (1 to 25, as the platform's
     * Gaussian blur takes it, whose sigma is about 0.4 radius + 0.6). With copy set, the source is
     * left as it is and a blurred copy returns; otherwise the (mutable) source is blurred in place.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, int radius, boolean copy) {
        Bitmap out = copy ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : bitmap;
        // Three box passes of radius r have a sigma of about r + 0.5.
        int boxRadius = Math.round(0.4f * radius + 0.1f);
        if (boxRadius < 1) {
            return out;
        }
        int width = out.getWidth();
        int height = out.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        out.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < PASSES; i++) {
            blurRows(pixels, buffer, width, height, boxRadius);
            // The first call leaves buffer transposed, as height rows of width pixels. Swapping
            // width and height for the second call blurs the columns and transposes back, so
            // pixels has its original layout after each pass.
            blurRows(buffer, pixels, height, width, boxRadius);
        }
        out.setPixels(pixels, 0, width, 0, 0, width, height);
        return out;
    }

    /**
     * Averages each pixel of every row of src with its radius neighbours on both sides (edges
     * repeated) and writes the result transposed into dst, so a second call blurs the columns and
     * restores the layout.
     */
    private static void blurRows(int[] src, int[] dst, int width, int height, int radius) {
        int size = 2 * radius + 1;
        int half = size / 2;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            // Channel sums of the first window, centred on x = 0. Indices below 0 clamp to the
            // first pixel, so with radius 2 the window holds pixel 0 three times plus pixels 1 and
            // 2.
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[row + Math.min(Math.max(i, 0), width - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int x = 0; x < width; x++) {
                // Rounded, so repeated passes do not darken the picture.
                dst[x * height + y] = (a + half) / size << 24 | (r + half) / size << 16
                        | (g + half) / size << 8 | (b + half) / size;
                // Slides the window one step: adds the pixel entering at x + radius + 1 and
                // removes the one leaving at x - radius, both clamped to the row. Each pixel
                // therefore costs constant time whatever the radius.
                int in = src[row + Math.min(x + radius + 1, width - 1)];
                int out = src[row + Math.max(x - radius, 0)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                b += (in & 0xFF) - (out & 0xFF);
            }
        }
    }
}
