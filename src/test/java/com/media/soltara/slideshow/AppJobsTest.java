package com.media.soltara.slideshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.ui.PreviewActivity;
import com.media.soltara.slideshow.util.MediaUtils;
import com.mivitro.core.RenderItem;
import com.mivitro.core.RenderRepository;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The app's jobs, run from the launcher through real views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {

    /** The host's MediaStore: answers image queries with the rows a test put in. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<Map<String, Object>> images = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                for (Map<String, Object> row : images) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Writes a small JPEG into a camera folder and lists it in the MediaStore. */
    private static String addImage(String name, int color) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.Images.Media._ID, MediaStoreProvider.images.size() + 1);
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Trip");
        row.put(MediaStore.Images.Media.BUCKET_ID, 7L);
        row.put(MediaStore.Images.Media.DATE_MODIFIED, 1600000000L + MediaStoreProvider.images.size());
        MediaStoreProvider.images.add(row);
        return file.getPath();
    }

    @Test
    public void slideshowOfTwoPickedImagesOpensPreview() throws Exception {
        MediaStoreProvider.images.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        String first = addImage("a.jpg", Color.RED);
        String second = addImage("b.jpg", Color.BLUE);
        FragmentActivity main = AppStart.startHome();

        main.findViewById(R.id.iv_slide_show).performClick();
        AppStart.runUntil(() -> main.findViewById(R.id.rv_folders) != null
                && ((RecyclerView) main.findViewById(R.id.rv_folders)).getChildCount() == 1);
        ((RecyclerView) main.findViewById(R.id.rv_folders)).getChildAt(0).performClick();
        RecyclerView images = main.findViewById(R.id.rv_images);
        AppStart.runUntil(() -> images.getChildCount() == 2);
        // Newest first: b.jpg is the first cell.
        images.getChildAt(1).performClick();
        images.getChildAt(0).performClick();
        main.findViewById(R.id.btn_next).performClick();

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        List<String> paths = new ArrayList<>();
        for (RenderItem item : RenderRepository.getInstance().getItems()) {
            paths.add(item.path);
        }
        assertEquals(Arrays.asList(first, second), paths);
        // The device plays the default music that the picker copied.
        File music = new File(MediaUtils.getMusicDir(main), "Default music_1.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(105000, 0));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
        RecyclerView timeline = preview.findViewById(R.id.rv_images);
        AppStart.runUntil(() -> timeline.getChildCount() == 3);
        assertEquals(3, timeline.getAdapter().getItemCount());
    }
}
