/*
 * Compresses the bitmap off the main thread into a new file named with the current time in
 * milliseconds. Back on the main thread, it either shows a failure toast or sets the activity's
 * result to the file path and title and finishes the activity.
 */
package app.collections;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.soltara.editimage.activity.EditImageActivity;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the edited image as a JPEG into the output folder, then ends the editor with result 412
 * and the image's path and title.
 */
public class SaveImageTask extends AsyncTask<Void, Void, File> {
    private final Activity activity;
    private final Bitmap bitmap;
    private final String outputFolder;

    public SaveImageTask(Activity activity, Bitmap bitmap, String outputFolder) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.outputFolder = outputFolder;
    }

    @Override
    protected File doInBackground(Void... voids) {
        // The millisecond stamp gives each save its own name. If outputFolder does not exist,
        // opening the stream throws and the save counts as failed.
        File file = new File(outputFolder, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // A false from compress counts as failure just like an IOException, and both yield
            // null. The try-with-resources closes the stream either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            // On failure the activity stays open.
            Toast.makeText(activity, R.string.editor_save_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        String name = file.getName();
        activity.setResult(EditImageActivity.REQUEST_EDIT_IMAGE, new Intent()
                .putExtra(EditImageActivity.EXTRA_IMAGE_OUTPUT_PATH, file.getAbsolutePath())
                .putExtra(EditImageActivity.EXTRA_OUTPUT_TITLE, name.substring(0, name.lastIndexOf('.'))));
        activity.finish();
    }
}
