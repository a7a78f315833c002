package app.collections;

import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The effect tab of the tools panel: the text's shadow (radius, offset, opacity), its outline
 * width, the colour of both, and a button that clears them. The shadow and outline go up to the
 * text size.
 */
public class EffectFragment extends ToolFragment {
    private Listener listener;
    private int brushSize;
    private int effectLevel;
    private SeekBar radiusBar;
    private SeekBar offsetBar;
    private SeekBar strokeBar;

    /** textSize is in px. */
    public static EffectFragment newInstance(int textSize) {
        EffectFragment fragment = new EffectFragment();
        fragment.brushSize = textSize;
        return fragment;
    }

    public EffectFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the text's shadow radius. */
    public void setEffectLevel(int level) {
        effectLevel = level;
        if (radiusBar != null) {
            radiusBar.setProgress(level);
        }
    }

    /** Sets the text size in px, the largest shadow and outline offered. */
    public void setBrushSize(int size) {
        brushSize = size;
        if (radiusBar != null) {
            radiusBar.setMax(size);
            offsetBar.setMax(size);
            strokeBar.setMax(size);
        }
    }

    @Override
    protected void addViews(LinearLayout panel) {
        radiusBar = addSeekBar(panel, R.string.editor_shadow, brushSize, listener::onShadowRadiusChanged);
        radiusBar.setProgress(effectLevel);
        offsetBar = addSeekBar(panel, R.string.editor_shadow_offset, brushSize, listener::onShadowOffsetChanged);
        addSeekBar(panel, R.string.editor_shadow_opacity, 255, listener::onShadowOpacityChanged).setProgress(255);
        strokeBar = addSeekBar(panel, R.string.editor_outline, brushSize, listener::onStrokeWidthChanged);
        addSwatches(panel, R.string.editor_effect_color, listener::onShadowColorSelected);
        addButton(addRow(panel), getString(R.string.editor_clear), v -> {
            radiusBar.setProgress(0);
            offsetBar.setProgress(0);
            strokeBar.setProgress(0);
            listener.onEffectCleared();
        });
    }

    public interface Listener {
        void onShadowRadiusChanged(int radius);

        void onShadowOffsetChanged(int offset);

        void onShadowOpacityChanged(int opacity);

        /** The colour of the shadow and the outline. */
        void onShadowColorSelected(int color);

        void onStrokeWidthChanged(int width);

        /** Removes the shadow and the outline. */
        void onEffectCleared();
    }
}
