/*
 * Builds three seek bars and a row of two buttons, and forwards each change straight to the
 * Listener, which keeps the text's state. The fragment itself stores none of these values.
 */
package app.collections;

import android.widget.LinearLayout;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The text tab of the tools panel: text size, letter and line spacing, bold and italic.
 */
public class BrushFragment extends ToolFragment {
    /** The largest text size offered, in px. */
    private static final int MAX_TEXT_SIZE = 200;
    private Listener listener;

    public BrushFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void addViews(LinearLayout panel) {
        // Method references evaluate listener here, so setListener must be called before the views
        // are built, or this throws. The size bar goes up to MAX_TEXT_SIZE and the spacing bars up
        // to 100.
        addSeekBar(panel, R.string.editor_size, MAX_TEXT_SIZE, listener::onTextSizeChanged);
        addSeekBar(panel, R.string.editor_letter_spacing, 100, listener::onLetterSpacingChanged);
        addSeekBar(panel, R.string.editor_line_spacing, 100, listener::onLineSpacingChanged);
        LinearLayout row = addRow(panel);
        addButton(row, getString(R.string.editor_bold), v -> listener.onBoldToggled());
        addButton(row, getString(R.string.editor_italic), v -> listener.onItalicToggled());
    }

    public interface Listener {
        /** The largest text size, in px. */
        void onTextSizeChanged(int size);

        /** Letter spacing in hundredths of an em. */
        void onLetterSpacingChanged(int spacing);

        /** Extra space between lines, in px. */
        void onLineSpacingChanged(int spacing);

        void onBoldToggled();

        void onItalicToggled();
    }
}
