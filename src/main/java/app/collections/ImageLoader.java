/*
 * Reads the EXIF orientation tag of the file at path and rotates the already decoded bitmap
 * clockwise by 90, 180 or 270 degrees to match. Any other tag value, or a file whose EXIF cannot
 * be read, leaves the bitmap as it is.
 */
package app.collections;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Turns a decoded photo upright by the orientation that its file's EXIF data records.
 */
public class ImageLoader {

    /** decoded, the photo of the file at path, turned upright; null stays null. */
    public static Bitmap load(String path, Bitmap decoded) {
        if (decoded == null) {
            return null;
        }
        int orientation;
        try {
            // A missing tag reads as ORIENTATION_NORMAL, which maps to 0 degrees below.
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return decoded;
        }
        // Mirrored and transposed orientations also map to 0, so the bitmap comes back unrotated
        // for them.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        if (degrees == 0) {
            return decoded;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The filter flag smooths the rotated pixels. The result is a new bitmap, and decoded is
        // not recycled here.
        return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
    }
}
