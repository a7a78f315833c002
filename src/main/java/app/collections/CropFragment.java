/*
 * rotate and cropSquare each store their new bitmap back into source before calling the listener.
 * So the listener receives the same bitmap that the panel goes on working from.
 */
package app.collections;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.LinearLayout;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The crop and rotate panel: turns the photo a quarter turn either way, or crops it to a centred
 * square. Each step works on the result of the one before; a crop is handed on as a turn of 0
 * degrees.
 */
public class CropFragment extends PhotoToolFragment<CropFragment.CropListener> {

    public static CropFragment newInstance(CropListener listener, Bitmap source) {
        return init(new CropFragment(), null, listener, source);
    }

    @Override
    protected void addViews(LinearLayout panel) {
        LinearLayout row = addRow(panel);
        addButton(row, getString(R.string.editor_rotate_left), v -> rotate(-90));
        addButton(row, getString(R.string.editor_rotate_right), v -> rotate(90));
        addButton(row, getString(R.string.editor_square), v -> cropSquare());
    }

    private void rotate(float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A quarter turn swaps the sides, so 1200x800 becomes 800x1200. Passing true filters the
        // resampling.
        source = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        listener.applyRotation(source, degrees);
    }

    private void cropSquare() {
        // Takes the shorter side, centred on the longer one. For example, 1200x800 gives side 800
        // starting at x = 200, y = 0.
        int side = Math.min(source.getWidth(), source.getHeight());
        source = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
        listener.applyRotation(source, 0);
    }

    public interface CropListener {
        /** The photo turned by rotationDegrees (a multiple of 90) or cropped (0). */
        void applyRotation(Bitmap rotatedBitmap, float rotationDegrees);
    }
}
