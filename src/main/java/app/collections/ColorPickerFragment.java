/*
 * Two swatch rows forward colours to the Listener. Only the text colour row also stores the colour
 * in textColor, which the opacity button later hands to onOpacityTabRequested.
 */
package app.collections;

import android.graphics.Color;
import android.widget.LinearLayout;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The colour tab of the tools panel: the text colour, the background colour and a button to the
 * opacity page.
 */
public class ColorPickerFragment extends ToolFragment {
    private Listener listener;
    /** The text colour picked last; new text is blue. */
    private int textColor = Color.BLUE;

    public ColorPickerFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void addViews(LinearLayout panel) {
        addSwatches(panel, R.string.editor_text_color, color -> {
            textColor = color;
            listener.onColorSelected(color);
        });
        addSwatches(panel, R.string.editor_background, listener::onBackgroundColorSelected);
        // textColor is read when the button is tapped, not when it is built, so the latest pick
        // goes with it, or blue if nothing was picked.
        addButton(addRow(panel), getString(R.string.editor_opacity), v -> listener.onOpacityTabRequested(textColor));
    }

    public interface Listener {
        void onColorSelected(int color);

        void onBackgroundColorSelected(int color);

        /** Asks for the opacity page, given the text colour picked last. */
        void onOpacityTabRequested(int textColor);
    }
}
