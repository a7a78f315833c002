/*
 * Builds three colour matrices each time the panel is made and binds each one to a button. A click
 * draws a copy of the source through a Paint carrying that matrix and hands the copy to the
 * listener.
 */
package com.soltara.filter;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.LinearLayout;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

import app.collections.PhotoToolFragment;

/**
 * The filter panel: each button draws the photo through a colour matrix, grey, sepia or
 * inverted.
 */
public class FilterFragment extends PhotoToolFragment<FilterFragment.FilterListener> {

    public static FilterFragment newInstance(Bitmap source, FilterListener listener) {
        return init(new FilterFragment(), null, listener, source);
    }

    @Override
    protected void addViews(LinearLayout panel) {
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0);
        ColorMatrix sepia = new ColorMatrix();
        // Sepia applies grey first, then scales red by 1, green by 0.85 and blue by 0.65, so a mid
        // grey of 200 becomes 200, 170, 130.
        sepia.setScale(1f, 0.85f, 0.65f, 1f);
        sepia.preConcat(gray);
        // Each colour channel becomes 255 minus itself and alpha is kept, so red 30 becomes 225.
        ColorMatrix invert = new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0});
        LinearLayout row = addRow(panel);
        addButton(row, getString(R.string.editor_gray), v -> apply(gray));
        addButton(row, getString(R.string.editor_sepia), v -> apply(sepia));
        addButton(row, getString(R.string.editor_invert), v -> apply(invert));
    }

    private void apply(ColorMatrix matrix) {
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        listener.onFilterApplied(copyOf(source, paint));
    }

    public interface FilterListener {
        void onFilterApplied(Bitmap filteredBitmap);
    }
}
