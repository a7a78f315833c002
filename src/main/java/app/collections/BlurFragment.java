/*
 * Each level button blurs the untouched source, not the last result, and passes the new bitmap to
 * onImageReplaced. So choosing light after strong gives a light blur, not a stronger one.
 */
package app.collections;

import android.graphics.Bitmap;
import android.widget.LinearLayout;

import collections.BlurHelper;

/**
 * The blur panel: light, medium and strong blur the photo with radius 8, 16 and 24.
 */
public class BlurFragment extends PhotoToolFragment<BlurFragment.BlurListener> {

    public static BlurFragment newInstance(BlurListener listener, Bitmap source) {
        return init(new BlurFragment(), null, listener, source);
    }

    @Override
    protected void addViews(LinearLayout panel) {
        addLevelButtons(panel, level -> listener.onImageReplaced(BlurHelper.blur(requireContext(), source, 8 * level, true)));
    }

    public interface BlurListener {
        void onImageReplaced(Bitmap newImage);
    }
}
