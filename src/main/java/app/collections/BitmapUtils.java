package app.collections;

import android.graphics.Bitmap;

/**
 * Checks and recycling of bitmaps.
 */
public class BitmapUtils {

    /** True when bitmap is not null and not recycled. */
    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    /** Recycles bitmap when it is valid, and returns null for the caller to store. */
    public static Bitmap recycle(Bitmap bitmap) {
        if (isValid(bitmap)) {
            bitmap.recycle();
        }
        return null;
    }

    /** Recycles each valid bitmap. */
    public static void recycleAll(Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            recycle(bitmap);
        }
    }
}
