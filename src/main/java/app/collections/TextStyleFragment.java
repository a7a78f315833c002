/*
 * Builds two rows of buttons and an opacity bar for the chosen sticker. Each button calls one step
 * on TextStyleListener. The bar starts at the sticker's current alpha and reports each change to
 * setStickerAlpha.
 */
package app.collections;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.videomaker.slideshow.videoeditor.photoeditor.R;
import com.xiaopo.flying.sticker.Sticker;

/**
 * The panel of a selected image sticker: moves it by steps, turns it and sets its opacity.
 */
public class TextStyleFragment extends ToolFragment {
    private Sticker sticker;
    private TextStyleListener listener;

    /** args may be null; the panel opens nothing in containerId. */
    public static TextStyleFragment newInstance(Bundle args, int containerId, Sticker sticker) {
        // The listener is not set here. Call setListener before the panel builds its views,
        // because addViews binds it.
        TextStyleFragment fragment = new TextStyleFragment();
        fragment.setArguments(args);
        fragment.sticker = sticker;
        return fragment;
    }

    public TextStyleFragment setListener(TextStyleListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void addViews(LinearLayout panel) {
        // The button lambdas read listener at click time, but the bound reference to
        // setStickerAlpha below reads it as soon as addViews runs.
        LinearLayout row = addRow(panel);
        addButton(row, getString(R.string.editor_left), v -> listener.moveStickerLeft());
        addButton(row, getString(R.string.editor_up), v -> listener.moveStickerUp());
        addButton(row, getString(R.string.editor_down), v -> listener.moveStickerDown());
        addButton(row, getString(R.string.editor_right), v -> listener.moveStickerRight());
        row = addRow(panel);
        addButton(row, getString(R.string.editor_rotate_left), v -> listener.rotateStickerLeft());
        addButton(row, getString(R.string.editor_rotate_right), v -> listener.rotateStickerRight());
        // sticker must be non-null here. The bar runs from 0 to 255, matching the alpha range.
        addSeekBar(panel, R.string.editor_opacity, 255, listener::setStickerAlpha).setProgress(sticker.getAlpha());
    }

    /** Steps on the selected sticker, whatever its kind. */
    public interface TextStyleListener {
        void moveStickerLeft();

        void moveStickerDown();

        void moveStickerUp();

        void moveStickerRight();

        void rotateStickerLeft();

        void rotateStickerRight();

        void setStickerAlpha(int alpha);
    }
}
