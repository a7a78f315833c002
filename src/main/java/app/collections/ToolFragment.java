/*
 * Gives the editor's tool panels one way to build their view in code: onCreateView makes a
 * vertical panel and calls the subclass's addViews, which calls the add helpers to stack rows onto
 * it. Each helper creates its widgets with requireContext, so it may only run while the fragment
 * is attached. None of them keeps state; each hands the user's choice to a callback the subclass
 * passes in. Rows that can be wider than the screen are wrapped in a horizontal scroll view.
 */
package app.collections;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.List;

/**
 * Base of the editor's tool panels. Each builds its plain view from rows of buttons, colour
 * swatches, asset images and labelled seek bars that hand on what the user picks.
 */
public abstract class ToolFragment extends Fragment {
    /** The colours that swatch rows offer. */
    private static final int[] PALETTE = {Color.WHITE, Color.BLACK, Color.RED, 0xFFFF9800,
            Color.YELLOW, Color.GREEN, Color.BLUE, 0xFF9C27B0};

    /** The view: a vertical panel on a light grey background, filled by addViews. */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The panel is filled by addViews before it is returned, so subclasses add to a view that
        // has no parent yet.
        LinearLayout panel = new LinearLayout(requireContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFFE0E0E0);
        addViews(panel);
        return panel;
    }

    /** Adds the panel's rows. */
    protected abstract void addViews(LinearLayout panel);

    /** A horizontally scrolling row, added to the panel. */
    protected LinearLayout addRow(LinearLayout panel) {
        // The scroll view goes into the panel, and the row goes into the scroll view. Callers get
        // the inner row, so the widgets they add sit side by side and scroll together.
        HorizontalScrollView scroll = new HorizontalScrollView(requireContext());
        LinearLayout row = new LinearLayout(requireContext());
        scroll.addView(row);
        panel.addView(scroll);
        return row;
    }

    /**
     * Returns the button so the caller can change it afterwards.
     */
    protected Button addButton(LinearLayout row, CharSequence label, View.OnClickListener listener) {
        Button button = new Button(requireContext());
        button.setText(label);
        button.setOnClickListener(listener);
        row.addView(button);
        return button;
    }

    /** Three buttons, light, medium and strong, that hand on the level 1, 2 or 3. */
    protected void addLevelButtons(LinearLayout panel, Consumer<Integer> onLevel) {
        LinearLayout row = addRow(panel);
        int[] labels = {R.string.editor_light, R.string.editor_medium, R.string.editor_strong};
        for (int i = 0; i < labels.length; i++) {
            // Copied into a final local on each pass, so each lambda captures its own level: the
            // first button hands on 1 and the third hands on 3.
            final int level = i + 1;
            addButton(row, getString(labels[i]), v -> onLevel.accept(level));
        }
    }

    private void addLabel(LinearLayout panel, int label) {
        TextView text = new TextView(requireContext());
        text.setText(label);
        text.setTextColor(Color.BLACK);
        panel.addView(text);
    }

    /** A labelled seek bar from 0 to max that hands on each value the user sets. */
    protected SeekBar addSeekBar(LinearLayout panel, int label, int max, Consumer<Integer> onChange) {
        addLabel(panel, label);
        SeekBar bar = new SeekBar(requireContext());
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are passed on. A setProgress call on the returned bar moves the
                // thumb without calling onChange, so a panel can show a stored value without
                // applying it again.
                if (fromUser) {
                    onChange.accept(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        panel.addView(bar);
        return bar;
    }

    /** A labelled row of colour swatches; a tap hands on the colour. */
    protected void addSwatches(LinearLayout panel, int label, Consumer<Integer> onColor) {
        addLabel(panel, label);
        LinearLayout row = addRow(panel);
        // 32 dp in pixels, e.g. 96 px at density 3.0. The swatches are square and get a margin of
        // an eighth of that on every side, 12 px at that density.
        int size = Math.round(32 * getResources().getDisplayMetrics().density);
        for (int color : PALETTE) {
            View swatch = new View(requireContext());
            swatch.setBackgroundColor(color);
            // color is the enhanced-for variable, so each lambda captures its own swatch's palette
            // entry.
            swatch.setOnClickListener(v -> onColor.accept(color));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 8, size / 8, size / 8, size / 8);
            row.addView(swatch, params);
        }
    }

    /** A row of asset images, shown by Universal Image Loader; a tap hands on the asset path. */
    protected void addImageRow(LinearLayout panel, List<String> paths, Consumer<String> onPick) {
        LinearLayout row = addRow(panel);
        // 64 dp square cells, e.g. 128 px at density 2.0. Each image view has these params before
        // the loader is asked to fill it.
        int size = Math.round(64 * getResources().getDisplayMetrics().density);
        for (String path : paths) {
            ImageView image = new ImageView(requireContext());
            image.setOnClickListener(v -> onPick.accept(path));
            row.addView(image, new LinearLayout.LayoutParams(size, size));
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("assets://" + path, image);
        }
    }
}
