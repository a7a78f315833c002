/*
 * Loads drawable resources at their raw pixel size and rescales them to a target size, either
 * exactly or fitted to one side with the other side derived from the aspect ratio. Pictures on
 * disk go to BitmapUtils.decodeSampled instead. Every scaling path recycles the intermediate
 * bitmap it replaces.
 */
package app.collections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes frame drawables and pictures at the size they are drawn.
 */
public class OverlayBitmaps {

    /** The drawable stretched to width x height. */
    public static Bitmap decodeFullSize(Context context, int resId, int width, int height) {
        return scale(decode(context, resId), width, height);
    }

    /** The drawable scaled to the width, its aspect ratio kept. */
    public static Bitmap decodeWidthFit(Context context, int resId, int width) {
        Bitmap bitmap = decode(context, resId);
        // Example: a 400x300 drawable fitted to width 200 gives height round(300 * 200 / 400) =
        // 150. The floor of 1 keeps a very wide drawable from reaching height 0.
        return scale(bitmap, width, Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth())));
    }

    /** The drawable scaled to the height, its aspect ratio kept. */
    public static Bitmap decodeHeightFit(Context context, int resId, int height) {
        Bitmap bitmap = decode(context, resId);
        return scale(bitmap, Math.max(1, Math.round(bitmap.getWidth() * (float) height / bitmap.getHeight())), height);
    }

    /**
     * The picture at path, sampled down by the largest power of two that keeps it at least
     * reqWidth x reqHeight; null when it cannot be decoded.
     */
    public static Bitmap decodeScaled(String path, int reqWidth, int reqHeight) {
        return BitmapUtils.decodeSampled(path, reqWidth, reqHeight);
    }

    /** The drawable at its pixel size, unscaled by the screen density. */
    private static Bitmap decode(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this, a drawable from a lower-density folder would come back enlarged for the
        // screen, and the later scale would start from the wrong size.
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    private static Bitmap scale(Bitmap bitmap, int width, int height) {
        // When the bitmap is already the right size, the same bitmap comes back and is not
        // recycled.
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // The input is recycled, so callers must not use the bitmap they passed. decode's result
        // is never handed out anywhere else.
        bitmap.recycle();
        return scaled;
    }
}
