/*
 * Holds the listener and the source photo that each photo-editing panel uses. Subclasses create
 * their instances through init and build derived bitmaps with copyOf.
 */
package app.collections;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

/**
 * Base of the panels that edit the photo: the photo they start from and the listener that takes
 * each result.
 */
public abstract class PhotoToolFragment<L> extends ToolFragment {
    protected L listener;
    protected Bitmap source;

    /** Gives fragment its arguments (which may be null), listener and photo. */
    protected static <F extends PhotoToolFragment<L>, L> F init(F fragment, Bundle args, L listener, Bitmap source) {
        // listener and source live only in fields, not in the arguments Bundle.
        fragment.setArguments(args);
        fragment.listener = listener;
        fragment.source = source;
        return fragment;
    }

    /** A mutable ARGB_8888 copy of source, drawn with paint (null for a plain copy). */
    protected static Bitmap copyOf(Bitmap source, Paint paint) {
        // The copy is always ARGB_8888, whatever the source's config, so filters can draw on it
        // with alpha.
        Bitmap copy = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(copy).drawBitmap(source, 0, 0, paint);
        return copy;
    }
}
