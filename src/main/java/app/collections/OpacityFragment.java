/*
 * Builds two seek bars, 0 to 255, that report the text opacity and the background opacity to a
 * listener. setOpacityLevel may be called before or after the views exist.
 */
package app.collections;

import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The opacity page of the tools panel, reached from the colour tab: the opacity of the text and of
 * its background, 0 to 255.
 */
public class OpacityFragment extends ToolFragment {
    private Listener listener;
    /**
     * Holds a level set before addViews has built the bar; it starts fully opaque.
     */
    private int opacityLevel = 255;
    private SeekBar opacityBar;

    public OpacityFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the text's opacity. */
    public void setOpacityLevel(int level) {
        opacityLevel = level;
        // Before addViews the bar is null, so the level waits in opacityLevel until the bar is
        // built.
        if (opacityBar != null) {
            opacityBar.setProgress(level);
        }
    }

    @Override
    protected void addViews(LinearLayout panel) {
        // The bound reference listener::onOpacityChanged reads listener now, so setListener must
        // come first or this line throws.
        opacityBar = addSeekBar(panel, R.string.editor_opacity, 255, listener::onOpacityChanged);
        opacityBar.setProgress(opacityLevel);
        // The background bar's value is not remembered, so it always opens at 255.
        addSeekBar(panel, R.string.editor_background_opacity, 255, listener::onBackgroundOpacityChanged).setProgress(255);
    }

    public interface Listener {
        void onOpacityChanged(int opacity);

        void onBackgroundOpacityChanged(int opacity);
    }
}
