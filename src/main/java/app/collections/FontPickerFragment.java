package app.collections;

import android.graphics.Typeface;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The font tab of the tools panel: one button per font name, written in that font.
 */
public class FontPickerFragment extends ToolFragment {
    private Listener listener;
    private ArrayList<String> fontNames = new ArrayList<>();

    public FontPickerFragment setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void setFontNames(ArrayList<String> fontNames) {
        this.fontNames = fontNames;
    }

    @Override
    protected void addViews(LinearLayout panel) {
        LinearLayout row = addRow(panel);
        for (String name : fontNames) {
            addButton(row, name, v -> listener.onFontSelected(name)).setTypeface(FontRepository.getTypeface(name));
        }
    }

    public interface Listener {
        /** A font family by name. */
        void onFontSelected(String fontName);

        void onTypefaceSelected(Typeface typeface);
    }
}
