package app.collections;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

/**
 * The blur panel: each level halves the photo two to four times with filtering, which averages
 * neighbouring pixels, and scales it back to its size.
 */
public class BlurFragment extends PhotoToolFragment<BlurFragment.BlurListener> {

    public static BlurFragment newInstance(BlurListener listener, Bitmap source) {
        return init(new BlurFragment(), null, listener, source);
    }

    @Override
    protected void addViews(LinearLayout panel) {
        addLevelButtons(panel, level -> listener.onImageReplaced(blur(source, level + 1)));
    }

    private static Bitmap blur(Bitmap source, int halvings) {
        Bitmap small = source;
        for (int i = 0; i < halvings; i++) {
            small = Bitmap.createScaledBitmap(small, Math.max(1, small.getWidth() / 2), Math.max(1, small.getHeight() / 2), true);
        }
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }

    public interface BlurListener {
        void onImageReplaced(Bitmap newImage);
    }
}
