/*
 * Runs the slideshow job through the real screens. It puts two images in the fake media store,
 * starts at Home, opens the folder list, picks both images and taps Next. It then checks that the
 * preview was started and that the render repository holds the paths in the order they were
 * picked. Finally it builds that preview from the same intent, with the default music given a
 * known length, and waits for the timeline.
 */
package com.media.soltara.slideshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's jobs, run from the launcher through real views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {

    @Test
    public void slideshowOfTwoPickedImagesOpensPreview() throws Exception {
        TestHost.installMediaStore();
        String first = TestHost.addImage("a.jpg", Color.RED);
        String second = TestHost.addImage("b.jpg", Color.BLUE);
        FragmentActivity main = AppStart.startHome();

        main.findViewById(R.id.iv_slide_show).performClick();
        // The folder list loads asynchronously after the click, so the wait needs the view to
        // exist and to hold exactly one folder row before the first row is tapped.
        AppStart.runUntil(() -> main.findViewById(R.id.rv_folders) != null
                && ((RecyclerView) main.findViewById(R.id.rv_folders)).getChildCount() == 1);
        ((RecyclerView) main.findViewById(R.id.rv_folders)).getChildAt(0).performClick();
        RecyclerView images = main.findViewById(R.id.rv_images);
        AppStart.runUntil(() -> images.getChildCount() == 2);
        // Newest first: b.jpg is the first cell.
        images.getChildAt(1).performClick();
        images.getChildAt(0).performClick();
        main.findViewById(R.id.btn_next).performClick();

        // getNextStartedActivity consumes the recorded intent; the same intent then builds the
        // preview, so the preview gets its extras.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), started.getComponent().getClassName());
        List<String> paths = new ArrayList<>();
        for (RenderItem item : RenderRepository.getInstance().getItems()) {
            paths.add(item.path);
        }
        assertEquals(Arrays.asList(first, second), paths);
        // The device plays the default music that the picker copied.
        File music = new File(MediaUtils.getMusicDir(main), "Default music_1.mp3");
        // Gives the shadow media player a 5000 ms duration with no preparation delay for that
        // file, so the preview can play the music.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, started).setup().get();
        RecyclerView timeline = preview.findViewById(R.id.rv_images);
        // The timeline shows three rows for the two pictures; the adapter count confirms that no
        // rows are hidden off screen.
        AppStart.runUntil(() -> timeline.getChildCount() == 3);
        assertEquals(3, timeline.getAdapter().getItemCount());
    }
}
