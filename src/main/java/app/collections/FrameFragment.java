package app.collections;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The frame panel: a tap on a colour draws a border of that colour, a twentieth of the shorter
 * side wide, round the photo.
 */
public class FrameFragment extends PhotoToolFragment<FrameFragment.FrameListener> {

    /** args may be null. */
    public static FrameFragment newInstance(Bundle args, FrameListener listener, Bitmap source) {
        return init(new FrameFragment(), args, listener, source);
    }

    @Override
    protected void addViews(LinearLayout panel) {
        addSwatches(panel, R.string.editor_frame, color -> listener.onPhotoApplied(frame(source, color)));
    }

    private static Bitmap frame(Bitmap source, int color) {
        Bitmap framed = copyOf(source, null);
        float width = Math.min(source.getWidth(), source.getHeight()) / 20f;
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        new Canvas(framed).drawRect(width / 2, width / 2, source.getWidth() - width / 2, source.getHeight() - width / 2, paint);
        return framed;
    }

    public interface FrameListener {
        void onPhotoApplied(Bitmap photoBitmap);
    }
}
