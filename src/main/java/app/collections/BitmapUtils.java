/*
 * Static helpers for the editor's photo. decodeSampled reads a file at a reduced size, fitBitmap
 * scales a bitmap into an area, and isValid, recycle and recycleAll guard and free bitmaps.
 * Because recycle returns null, a caller can free and clear a field in one step with field =
 * recycle(field).
 */
package app.collections;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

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
        // isValid skips null entries.
        for (Bitmap bitmap : bitmaps) {
            recycle(bitmap);
        }
    }

    // Decoding and fitting of the editor's photo.

    /**
     * The file at path, decoded at the largest power-of-two reduction that keeps it at least
     * reqWidth x reqHeight; null when it cannot be decoded.
     */
    public static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills outWidth and outHeight without decoding any pixels.
        options.inJustDecodeBounds = true;
        decode(path, options);
        int sampleSize = 1;
        // The size doubles while the next halving still meets both requested sides. For example,
        // 4000x3000 asked at 1000x1000 stops at 2 and decodes 2000x1500, since 3000/4 = 750 is too
        // small. A requested side of 0 counts as 1, and an unreadable file leaves the size at 1.
        while (options.outWidth / (sampleSize * 2) >= Math.max(reqWidth, 1)
                && options.outHeight / (sampleSize * 2) >= Math.max(reqHeight, 1)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // A missing or unreadable file gives null, and so does data that BitmapFactory cannot
            // decode.
            return null;
        }
    }

    /** bitmap scaled, its aspect kept, to fit maxWidth x maxHeight; as it is when that area is empty. */
    public static Bitmap fitBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio makes both sides fit. For example, 2000x1000 into 500x500 gives
        // min(0.25, 0.5) = 0.25, so the result is 500x250. A larger area scales the bitmap up.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale <= 0) {
            return bitmap;
        }
        // Each side is kept at least 1 px, because createScaledBitmap needs a positive size.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
