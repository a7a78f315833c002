/*
 * Static helpers for views: one reads the screen size from the display metrics, and the other
 * returns drawing objects to their empty state so they can be reused.
 */
package app.collections;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * Screen size and clearing of drawing state for views.
 */
public class ViewUtils {

    /** The screen size in pixels: {width, height}. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // widthPixels and heightPixels follow the current orientation, so the two values swap when
        // the screen rotates.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * Resets each matrix, rect, paint and point in place; nulls and other objects are skipped.
     */
    public static void clearAll(Object... objects) {
        for (Object object : objects) {
            // instanceof is false for null, so a null argument falls through every branch without
            // a separate check.
            if (object instanceof Matrix) {
                ((Matrix) object).reset();
            } else if (object instanceof RectF) {
                ((RectF) object).setEmpty();
            } else if (object instanceof Paint) {
                ((Paint) object).reset();
            } else if (object instanceof PointF) {
                ((PointF) object).set(0, 0);
            }
        }
    }
}
