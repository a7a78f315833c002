package com.mivitro.core.bmp;

import android.graphics.Bitmap;

/**
 * Stand-in for the maker's native bitmap store (a JNI library that is not available): holds a
 * bitmap in Java and recycles it on release. A null bitmap is allowed.
 */
public class JniBitmapHolder {
    private Bitmap bitmap;

    public JniBitmapHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The same as release. */
    public void recycle() {
        release();
    }

    public void release() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
