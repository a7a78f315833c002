/*
 * Drives the slideshow app end to end under Robolectric with native graphics. Images are added to
 * a fake media store and picked on Home, and Home's intent opens PreviewActivity, whose renderer
 * then gets GL callbacks and frames from the test thread. The tests reach private state (renderer,
 * musicPlayer, renderThread, frameQueue) by reflection through field. They check both the views
 * and the singletons RenderRepository, PlaylistManager and SlideshowDatabase. Most tests call
 * openPreview first because the helpers read preview and renderer. The database is reset before
 * each test, and the renderer and socket are released after it.
 */
package com.media.soltara.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.media.soltara.slideshow.model.Clip;
import com.media.soltara.slideshow.model.MediaRecord;
import com.media.soltara.slideshow.model.Thumbnail;
import com.media.soltara.slideshow.ui.PreviewActivity;
import com.media.soltara.slideshow.ui.SelectBackgroundActivity;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.MusicPrefs;
import com.mivitro.core.RenderItem;
import com.mivitro.core.RenderRepository;
import com.mivitro.core.Segment;
import com.mivitro.core.Transition;
import com.mivitro.core.VideoRenderer;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.collections.SlideshowDatabase;

/** The preview's jobs, from Home through the real views, with the GL frames driven by the test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewJobsTest {
    /**
     * Colours for p0 to p3 in order. openPreview indexes this by image number, so it supports at
     * most four images.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    /**
     * Paths of the images openPreview added, p0 first. Tests compare RenderRepository's paths
     * against these.
     */
    private final List<String> picked = new ArrayList<>();
    private FragmentActivity home;
    /**
     * The intent Home started for the preview, kept so the draft test can hand Home its result.
     */
    private Intent previewIntent;
    private PreviewActivity preview;
    /**
     * Taken from the preview by reflection and replaced when a draft is reopened, so stopRenderer
     * releases the last one in use.
     */
    private VideoRenderer renderer;
    /**
     * A local listening socket, used only by the download test. Its address goes into the system
     * property named by MediaUtils.INTERNET_CHECK_ADDRESS.
     */
    private ServerSocket internet;

    @Before
    public void freshDatabase() {
        // The draft counts asserted below assume no drafts carried over from another test.
        SlideshowDatabase.resetInstance();
    }

    @After
    public void stopRenderer() throws Exception {
        if (renderer != null) {
            renderer.release();
        }
        if (internet != null) {
            internet.close();
            // Cleared so later tests see no address left over from this one.
            System.clearProperty(MediaUtils.INTERNET_CHECK_ADDRESS);
        }
    }

    @Test
    public void playPauseAndSeekMoveSlideshowAndMusicTogether() throws Exception {
        openPreview(3);
        ImageView play = preview.findViewById(R.id.btn_play_pause);
        TextView time = preview.findViewById(R.id.duration);
        assertEquals("00:06", ((TextView) preview.findViewById(R.id.total_duration)).getText().toString());
        // Prepared, the preview plays by itself, music included.
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Reaching 400 ms of slideshow shows that frames are advancing before the music is
        // checked.
        drawUntil(() -> renderer.getPosition() >= 400);
        assertTrue(music().getCurrentPosition() > 0);

        play.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        // Both positions are captured while paused, and 300 ms of further drawing must move
        // neither one.
        long paused = renderer.getPosition();
        int musicPaused = music().getCurrentPosition();
        drawFor(300);
        assertEquals(paused, renderer.getPosition());
        assertEquals(musicPaused, music().getCurrentPosition());
        play.performClick();
        // Resuming must move the slideshow and the music past their paused positions together.
        drawUntil(() -> renderer.getPosition() > paused && music().getCurrentPosition() > musicPaused);
        // Paused again, so the seek starts from a paused preview. The later ic_pause check then
        // shows that seeking restarts playback.
        play.performClick();

        // The thumb dropped at the middle: 3 s, the start of the second image.
        SeekBar seekBar = preview.findViewById(R.id.seek_bar);
        touch(seekBar, 0.5f);
        // Half the track gives progress 50. Half of the 6 s total is 3000 ms, which both the time
        // label and the music must show.
        assertEquals(50, seekBar.getProgress());
        assertEquals("00:03", time.getText().toString());
        assertEquals(3000, music().getCurrentPosition());
        drawUntilRestarted();
        // The 199 ms tolerance allows for the frames drawn between the restart and this check.
        assertEquals(3000, renderer.getPosition(), 199);
        assertEquals(R.drawable.ic_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void insertAfterTheLastAndRemoveKeepingTwo() throws Exception {
        openPreview(2);
        // These two are newer than p0 and p1, so the picker lists them first.
        String p2 = TestHost.addImage("p2.jpg", Color.BLUE);
        String p3 = TestHost.addImage("p3.jpg", Color.YELLOW);
        RecyclerView timeline = preview.findViewById(R.id.rv_images);
        // Position 2 is one past the two images. After inserting, four images give the adapter
        // five rows, so the timeline always has one extra row.
        row(timeline, 2).performClick();
        // Newest first: p3, p2, p1, p0; p2 is picked first.
        RecyclerView images = openFolder(preview, 4);
        images.getChildAt(1).performClick();
        images.getChildAt(0).performClick();
        top(preview).findViewById(R.id.btn_next).performClick();
        // The picks land after p1 in the order clicked: p2, then p3.
        assertEquals(Arrays.asList(picked.get(0), picked.get(1), p2, p3), paths());
        assertEquals(5, timeline.getAdapter().getItemCount());
        // The preview starts again at the image the new ones follow.
        drawUntilRestarted();
        // The images here last 3 s each, so p1, the image the new ones follow, starts at 3000.
        assertEquals(3000, renderer.getPosition(), 199);

        // A removed image's place goes to the one before it; the first's to the start.
        row(timeline, 2).findViewById(R.id.btn_remove).performClick();
        assertEquals(Arrays.asList(picked.get(0), picked.get(1), p3), paths());
        // Removing p2 at row 2 hands its place to p1, which starts at 3000.
        drawUntilRestarted();
        assertEquals(3000, renderer.getPosition(), 199);
        row(timeline, 0).findViewById(R.id.btn_remove).performClick();
        drawUntilRestarted();
        // Row 0 had no image before it, so the restart is at 0.
        assertEquals(0, renderer.getPosition(), 199);
        // Two images are the least a slideshow keeps.
        row(timeline, 0).findViewById(R.id.btn_remove).performClick();
        assertEquals(preview.getString(R.string.msg_not_enough_image), ShadowToast.getTextOfLatestToast());
        // The refused removal leaves p1 and p3 in place.
        assertEquals(Arrays.asList(picked.get(1), p3), paths());
    }

    @Test
    public void transitionAppliedToAllButALockedOneStaysLocked() throws Exception {
        openPreview(3);
        // The preview is already playing when the transition screen opens.
        drawUntil(() -> renderer.getPosition() >= 400);
        RecyclerView timeline = preview.findViewById(R.id.rv_images);
        row(timeline, 1).findViewById(R.id.btn_transition).performClick();
        AppStart.runUntil(() -> top(preview) != null);
        RecyclerView list = top(preview).findViewById(R.id.rv_transitions);
        List<Transition> all = TransitionList.getTransitions();

        // A locked transition asks for a rewarded ad; none loads, so nothing changes.
        int locked = 0;
        // Scans for the first locked transition. The loop assumes the list has at least one.
        while (!all.get(locked).locked) {
            locked++;
        }
        Transition before = RenderRepository.getInstance().getItem(1).transition;
        row(list, locked).performClick();
        top(preview).findViewById(R.id.btn_apply_transitions).performClick();
        // The locked pick changed nothing, and the screen stays open.
        assertEquals(before, RenderRepository.getInstance().getItem(1).transition);
        assertTrue(top(preview) != null);

        // Uses index 0 unless the first item already has it, then index 1, so applying always
        // changes the first item.
        int chosen = all.get(0) != RenderRepository.getInstance().getItem(0).transition ? 0 : 1;
        row(list, chosen).performClick();
        top(preview).findViewById(R.id.btn_apply_transitions).performClick();
        AppStart.runUntil(() -> top(preview) == null);
        // Apply goes to every image, not only to the row that was opened.
        for (RenderItem item : RenderRepository.getInstance().getItems()) {
            assertEquals(all.get(chosen), item.transition);
        }
        ImageView first = row(timeline, 0).findViewById(R.id.btn_transition);
        // The timeline's transition button shows the chosen transition's thumbnail resource.
        assertEquals(all.get(chosen).thumbnail, shadowOf(first.getDrawable()).getCreatedFromResId());
        // The preview restarts at the edited image.
        drawUntilRestarted();
        // Row 1 was edited, and it starts at 3000.
        assertEquals(3000, renderer.getPosition(), 199);
    }

    @Test
    public void reorderByDragRestartsFromTheFirstImage() throws Exception {
        openPreview(3);
        preview.findViewById(R.id.btn_sort).performClick();
        AppStart.runUntil(() -> top(preview) != null);
        RecyclerView grid = top(preview).findViewById(R.id.rv_images);
        AppStart.runUntil(() -> grid.getChildCount() == 3);
        // Dragging the first cell just past the third moves it to the end, giving p1, p2, p0.
        drag(grid, grid.getChildAt(0), grid.getChildAt(2));
        top(preview).findViewById(R.id.btn_done).performClick();
        AppStart.runUntil(() -> top(preview) == null);
        assertEquals(Arrays.asList(picked.get(1), picked.get(2), picked.get(0)), paths());
        drawUntilRestarted();
        // The check uses no tolerance: a reorder restarts at exactly 0.
        assertEquals(0, renderer.getPosition());
    }

    @Test
    public void ratioResizesThePreviewAndSavesTheDraftOnce() throws Exception {
        openPreview(2);
        preview.findViewById(R.id.btn_ratio).performClick();
        preview.findViewById(R.id.ratio_16_9).performClick();
        View box = preview.findViewById(R.id.preview);
        // Width over height of the preview box's layout parameters must match the chosen ratio
        // within 0.01.
        assertEquals(16f / 9f, box.getLayoutParams().width / (float) box.getLayoutParams().height, 0.01f);
        assertEquals("16:9", ((TextView) preview.findViewById(R.id.tv_ratio)).getText().toString());
        // Changing the ratio stores a draft right away.
        assertEquals(1, SlideshowDatabase.getInstance(preview).getAllDrafts().size());
        drawUntilRestarted();
        assertEquals(0, renderer.getPosition());
        preview.findViewById(R.id.ratio_4_3).performClick();
        assertEquals(4f / 3f, box.getLayoutParams().width / (float) box.getLayoutParams().height, 0.01f);
        // The second change updates that draft instead of adding another.
        assertEquals(1, SlideshowDatabase.getInstance(preview).getAllDrafts().size());
    }

    @Test
    public void deviceSongTrimmedIsAddedAndRemoved() throws Exception {
        openPreview(2);
        // A 4000 ms song. The default music is already the only track in the playlist.
        String song = song("Song", 4000);
        View screen = chooseSong(0);
        assertEquals("Song", ((TextView) screen.findViewById(R.id.music_title)).getText().toString());
        // The start never goes below 0 nor past the end; the end moves one second earlier.
        click(screen, R.id.btn_minus_start, R.id.btn_plus_end, R.id.btn_plus_start, R.id.btn_plus_start,
                R.id.btn_plus_start, R.id.btn_plus_start);
        // Nothing is left between start and end: Select refuses.
        click(screen, R.id.btn_select_music);
        // Trace of the clicks: start 0 stays 0, and end 4000 becomes 3000. Start then goes to
        // 1000, 2000 and 3000, and stops at 3000, equal to the end.
        assertEquals(preview.getString(R.string.msg_music_duration_equal_0), ShadowToast.getTextOfLatestToast());
        // The refusal leaves only the default track in the playlist.
        assertEquals(1, PlaylistManager.getInstance().size());
        click(screen, R.id.btn_minus_start);
        // One step back puts the start at 2000, leaving 1 s.
        assertEquals("00:01", ((TextView) screen.findViewById(R.id.text_duration)).getText().toString());
        click(screen, R.id.btn_select_music);
        AppStart.runUntil(() -> top(preview) == null);

        Clip clip = PlaylistManager.getInstance().get(1);
        // The new clip goes after the default track, at index 1, with the trimmed range 2000 to
        // 3000.
        assertEquals(Arrays.asList("Song", song, 2000L, 3000L), Arrays.asList(clip.title, clip.path, clip.startTime, clip.endTime));
        // Selecting also puts the song first in the recent-music preferences.
        assertEquals("Song", MusicPrefs.getRecentMusic(preview).get(0).title);
        RecyclerView tracks = preview.findViewById(R.id.rv_musics);
        assertEquals("00:02 - 00:03", ((TextView) row(tracks, 1).findViewById(R.id.text_music_duration)).getText().toString());

        row(tracks, 1).findViewById(R.id.btn_remove).performClick();
        // Removing row 1 leaves only the default track.
        assertEquals(Arrays.asList("Default music"), titles());
        // Without tracks the music stops.
        row(tracks, 0).findViewById(R.id.btn_remove).performClick();
        assertEquals(0, PlaylistManager.getInstance().size());
        // With no tracks, the test expects -1 as the music position.
        assertEquals(-1, music().getCurrentPosition());
    }

    @Test
    public void aSongPlayedAfterAnotherReachedItsEndResumesWhereItWasPaused() throws Exception {
        openPreview(2);
        song("A", 4000);
        song("B", 4000);
        View screen = chooseSong(0);
        // A, cut to its first second, plays to that end and stops there.
        click(screen, R.id.btn_plus_end, R.id.btn_plus_end, R.id.btn_plus_end, R.id.btn_play_pause);
        // 1.5 s of main-looper time is more than the 1 s that A may play.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        Fragment select = preview.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        // The music screen's own player, read by reflection, is the one checked for both songs.
        MediaPlayer player = field(select, "mediaPlayer");
        assertEquals(1000, player.getCurrentPosition());
        // B, paused after 300 ms and played again, goes on from there.
        Fragment myMusic = select.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
        // Row 1 of My music is B, and tapping it switches that same player to B.
        row(myMusic.getView().findViewById(R.id.rv_musics), 1).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        click(screen, R.id.btn_play_pause, R.id.btn_play_pause);
        ShadowLooper.idleMainLooper();
        // After pause and play, B must resume at 300 rather than from its start.
        assertEquals(300, player.getCurrentPosition());
    }

    @Test
    public void seekIntoTheSecondAddedTrackPlaysItAtItsOffset() throws Exception {
        openPreview(3);
        song("A", 4000);
        // From its 1 s start, B's remaining 29 s outlast the 6 s slideshow.
        song("B", 30000);
        preview.findViewById(R.id.btn_music).performClick();
        // The default track is removed first, so A and B are the only tracks.
        row(preview.findViewById(R.id.rv_musics), 0).findViewById(R.id.btn_remove).performClick();
        // A from 2 s to 3 s, then B from 1 s on.
        View screen = chooseSong(0);
        // Two plus_start steps put A's start at 2000, and one plus_end puts its end at 3000,
        // leaving one second to play.
        click(screen, R.id.btn_plus_start, R.id.btn_plus_start, R.id.btn_plus_end, R.id.btn_select_music);
        AppStart.runUntil(() -> top(preview) == null);
        screen = chooseSong(1);
        // One plus_start makes B begin 1000 ms into its file.
        click(screen, R.id.btn_plus_start, R.id.btn_select_music);
        AppStart.runUntil(() -> top(preview) == null);
        assertEquals(Arrays.asList("A", "B"), titles());
        // 3 s into the slideshow is 2 s into B, which starts 1 s into its file.
        touch(preview.findViewById(R.id.seek_bar), 0.5f);
        assertEquals(3000, music().getCurrentPosition());
    }

    @Test
    public void frameShowsOverThePreviewAndNoneRemovesIt() throws Exception {
        openPreview(2);
        preview.findViewById(R.id.btn_frame).performClick();
        RecyclerView frames = preview.findViewById(R.id.rv_frames);
        // Row 2 is a frame whose picture is opaque at the top middle and transparent at the
        // centre.
        row(frames, 2).performClick();
        ImageView overlay = preview.findViewById(R.id.image_frame);
        Bitmap bars = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
        assertEquals(255, Color.alpha(bars.getPixel(bars.getWidth() / 2, 0)));
        assertEquals(0, Color.alpha(bars.getPixel(bars.getWidth() / 2, bars.getHeight() / 2)));
        row(frames, 0).performClick();
        // Row 0 leaves the overlay with no bitmap.
        assertNull(((BitmapDrawable) overlay.getDrawable()).getBitmap());
    }

    @Test
    public void filterGoesToEveryImageAndRestartsThere() throws Exception {
        openPreview(3);
        // Into the second image (3 s to 6 s).
        touch(preview.findViewById(R.id.seek_bar), 0.6f);
        // 0.6 of 6 s is 3.6 s, inside the second image. Waiting for this seek's restart lets the
        // next drawUntilRestarted catch only the restart the filter causes.
        drawUntilRestarted();
        preview.findViewById(R.id.btn_filter).performClick();
        // Filter row 3 becomes effect 3 on every image.
        row(preview.findViewById(R.id.rv_filters), 3).performClick();
        for (RenderItem item : RenderRepository.getInstance().getItems()) {
            assertEquals(3, item.effect);
        }
        drawUntilRestarted();
        // The restart is at the start of the image the playhead was in, 3000, not at 3600.
        assertEquals(3000, renderer.getPosition(), 199);
        // The first segment queued after the restart already carries the filter.
        assertEquals(3, queue().get(0).effectIndex);
    }

    @Test
    public void downloadedBackgroundWithBlurIsDrawnBehindTheImages() throws Exception {
        // Port 0 lets the system pick a free port.
        internet = new ServerSocket(0);
        System.setProperty(MediaUtils.INTERNET_CHECK_ADDRESS, "127.0.0.1:" + internet.getLocalPort());
        openPreview(2);
        Activity screen = openBackgroundScreen();
        RecyclerView list = screen.findViewById(R.id.rv_images);
        // Child 1 is a downloadable picture. The download service must be available before it is
        // tapped.
        AppStart.runUntil(() -> list.getChildCount() > 1
                && ((MyApplication) RuntimeEnvironment.getApplication()).getDownloadService() != null);
        list.getChildAt(1).performClick();
        DownloadManager manager = screen.getSystemService(DownloadManager.class);
        // The tap must queue exactly one request with DownloadManager.
        AppStart.runUntil(() -> shadowOf(manager).getRequestCount() == 1);
        // The host downloads the picture and tells the app.
        long id = 0;
        // The request id isn't handed to the test, so ids are tried from 0 until the queued one is
        // found.
        while (shadowOf(manager).getRequest(id) == null) {
            id++;
        }
        // A magenta PNG is written to the request's destination in place of a real download.
        writePicture(new File(shadowOf(shadowOf(manager).getRequest(id)).getDestination().getPath()), Color.MAGENTA);
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Both the download button and the progress view being hidden shows that the app has
        // handled the completion.
        AppStart.runUntil(() -> list.getChildAt(1).findViewById(R.id.btn_download).getVisibility() == View.GONE
                && list.getChildAt(1).findViewById(R.id.progress_download).getVisibility() == View.GONE);
        // A second tap, now that the picture is downloaded, selects it as the background.
        list.getChildAt(1).performClick();
        SeekBar blur = screen.findViewById(R.id.blur_seek_bar);
        // touch places the finger by the bar's width, so it must be laid out first.
        AppStart.runUntil(() -> blur.getWidth() > 0);
        touch(blur, 0.5f);
        Intent result = save(screen);
        // Half the blur bar gives a radius of 13.
        assertEquals(13, result.getIntExtra("radius_blur", 0));
        assertTrue(result.getStringExtra("background_image_path").endsWith("fractal_tangled_pattern_144125_1920x1080.jpg"));
        backgroundShown(Color.MAGENTA);
    }

    @Test
    public void galleryBackgroundIsDrawnAndRemoveClearsIt() throws Exception {
        openPreview(2);
        // With p0 and p1, the folder holds three images, and bg is the newest, so it is the first
        // cell.
        String gallery = TestHost.addImage("bg.jpg", Color.MAGENTA);
        FragmentActivity screen = openBackgroundScreen();
        RecyclerView list = screen.findViewById(R.id.rv_images);
        AppStart.runUntil(() -> list.getChildCount() > 1);
        // Child 0 opens the gallery picker.
        list.getChildAt(0).performClick();
        RecyclerView images = openFolder(screen, 3);
        images.getChildAt(0).performClick();
        // Picking an image closes the folder picker.
        AppStart.runUntil(() -> top(screen).findViewById(R.id.rv_folders) == null);
        Intent result = save(screen);
        assertEquals(gallery, result.getStringExtra("background_image_path"));
        // The blur bar was never touched, so the radius is 1.
        assertEquals(1, result.getIntExtra("radius_blur", 0));
        backgroundShown(Color.MAGENTA);

        preview.findViewById(R.id.btn_remove_background).performClick();
        // Removing the background hides the remove control.
        assertEquals(View.GONE, preview.findViewById(R.id.remove_background).getVisibility());
        drawUntilRestarted();
        // Without a background, the bands around the picture are black.
        assertNear(Color.BLACK, edge());
    }

    @Test
    public void draftKeptOnExitReopensFromHomeAndMyDrafts() throws Exception {
        openPreview(2);
        preview.findViewById(R.id.btn_ratio).performClick();
        preview.findViewById(R.id.ratio_4_3).performClick();
        // The ratio, filter and background changes each restart the preview, so each restart is
        // waited for before the next change.
        drawUntilRestarted();
        preview.findViewById(R.id.btn_frame).performClick();
        row(preview.findViewById(R.id.rv_frames), 2).performClick();
        preview.findViewById(R.id.btn_filter).performClick();
        row(preview.findViewById(R.id.rv_filters), 4).performClick();
        drawUntilRestarted();
        String background = TestHost.addImage("bg.jpg", Color.MAGENTA);
        // The background screen (tested on its own) answers.
        shadowOf(preview).receiveResult(askForBackground(), Activity.RESULT_OK,
                new Intent().putExtra("background_image_path", background).putExtra("radius_blur", 7));
        drawUntilRestarted();
        // A snapshot of each image's path, duration, transition id and effect, compared again
        // after reopening.
        List<String> items = describe();
        Clip music = PlaylistManager.getInstance().get(0);

        // The positive button keeps the draft and finishes the preview.
        exit(preview, DialogInterface.BUTTON_POSITIVE);
        assertTrue(preview.isFinishing());
        // The ratio change saved it first; the exit updated that same draft.
        assertEquals(1, SlideshowDatabase.getInstance(preview).getAllDrafts().size());
        // Leaving the preview empties the render repository.
        assertTrue(RenderRepository.getInstance().getItems().isEmpty());
        // Released here because renderer is reassigned below, and stopRenderer releases only the
        // latest one.
        renderer.release();
        // Back on Home, its drafts reload.
        shadowOf(home).receiveResult(previewIntent, Activity.RESULT_CANCELED, null);
        AppStart.runUntil(() -> home.findViewById(R.id.iv_draft_1).getVisibility() == View.VISIBLE);

        // The app is opened again: Home shows the draft, and a tap brings it back.
        FragmentActivity main = AppStart.startHome();
        AppStart.runUntil(() -> main.findViewById(R.id.iv_draft_1).getVisibility() == View.VISIBLE);
        assertEquals("00:03", ((TextView) main.findViewById(R.id.tv_duration_draft_1)).getText().toString());
        main.findViewById(R.id.iv_draft_1).performClick();
        // The intent Home starts for the tapped draft.
        Intent fromHome = shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.tv_more_draft).performClick();
        // The more-drafts link opens the drafts list, which must hold exactly the one draft.
        AppStart.runUntil(() -> top(main).findViewById(R.id.rv_drafts) != null
                && ((RecyclerView) top(main).findViewById(R.id.rv_drafts)).getChildCount() == 1);
        ((RecyclerView) top(main).findViewById(R.id.rv_drafts)).getChildAt(0).performClick();
        Intent fromDrafts = shadowOf(main).getNextStartedActivity();
        List<String> keys = Arrays.asList("video_ratio", "frame_res_id", "background_image_path", "radius_blur");
        assertEquals(Arrays.asList(1, 2, background, 7), extras(fromHome, keys));
        assertEquals(extras(fromHome, keys), extras(fromDrafts, keys));
        // The two intents are read with different defaults, 0 and -1, so a draft_id missing from
        // either one fails.
        assertEquals(fromHome.getIntExtra("draft_id", 0), fromDrafts.getIntExtra("draft_id", -1));

        // The reopened preview restores images, music, ratio, background label and frame from the
        // draft.
        PreviewActivity reopened = Robolectric.buildActivity(PreviewActivity.class, fromHome).setup().get();
        assertEquals(items, describe());
        Clip restored = PlaylistManager.getInstance().get(0);
        assertEquals(Arrays.asList(music.title, music.path, music.startTime, music.endTime),
                Arrays.asList(restored.title, restored.path, restored.startTime, restored.endTime));
        assertEquals("4:3", ((TextView) reopened.findViewById(R.id.tv_ratio)).getText().toString());
        assertEquals(reopened.getString(R.string.change), ((TextView) reopened.findViewById(R.id.btn_add_background)).getText().toString());
        // The renderer appears after setup, so the test waits for it before taking it over.
        AppStart.runUntil(() -> field(reopened, "renderer") != null);
        assertTrue(((BitmapDrawable) ((ImageView) reopened.findViewById(R.id.image_frame)).getDrawable()).getBitmap() != null);
        renderer = field(reopened, "renderer");

        // "Exit" drops the draft.
        exit(reopened, DialogInterface.BUTTON_NEGATIVE);
        // The negative button deletes the draft.
        assertTrue(SlideshowDatabase.getInstance(reopened).getAllDrafts().isEmpty());
    }

    @Test
    public void draftWhoseImagesAreGoneShowsAnErrorAndGoesBack() throws Exception {
        TestHost.installMediaStore();
        String kept = TestHost.addImage("a.jpg", Color.RED);
        String gone = TestHost.addImage("b.jpg", Color.BLUE);
        SlideshowDatabase db = SlideshowDatabase.getInstance(RuntimeEnvironment.getApplication());
        // A draft with two images is written straight into the database, and one image file is
        // then deleted.
        int id = (int) db.insertDraft(new MediaRecord(0, 2, 3000, 0, null, 25, kept, 1L));
        for (String path : Arrays.asList(kept, gone)) {
            db.insertEffect(new Thumbnail(0, id, 1, path, 3, 0));
        }
        new File(gone).delete();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class).putExtra("draft_id", id);
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class, open).setup();
        // Opening the draft shows an alert instead of a preview.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.msg_missing_original_video),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
        // Leaving the broken draft neither fails nor touches it.
        controller.pause().stop().destroy();
        // The draft stays in the database.
        assertEquals(1, db.getAllDrafts().size());
    }

    /** Home > Slideshow > the Trip folder > count images in order > Next, then the preview's first frames. */
    private void openPreview(int count) throws Exception {
        // The fake media store must be in place before images are added.
        TestHost.installMediaStore();
        for (int i = 0; i < count; i++) {
            // Each image gets its own colour, so frames can be told apart.
            picked.add(TestHost.addImage("p" + i + ".jpg", COLORS[i]));
        }
        home = AppStart.startHome();
        home.findViewById(R.id.iv_slide_show).performClick();
        // Newest first: p0 is the last cell.
        RecyclerView images = openFolder(home, count);
        // Tapping from the last cell back to the first picks p0 first, so the slideshow order
        // matches picked.
        for (int i = count - 1; i >= 0; i--) {
            images.getChildAt(i).performClick();
        }
        home.findViewById(R.id.btn_next).performClick();
        // Robolectric doesn't start the preview itself, so the intent is taken here and built by
        // hand below.
        previewIntent = shadowOf(home).getNextStartedActivity();
        File music = new File(MediaUtils.getMusicDir(home), "Default music_1.mp3");
        // The default music file appears in the background, so the test waits for it before
        // registering it.
        AppStart.runUntil(music::exists);
        // Registers a 5000 ms length so the shadow player can prepare the default track. This must
        // come before the preview is built.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        preview = Robolectric.buildActivity(PreviewActivity.class, previewIntent).setup().get();
        // The renderer appears after setup, so the test polls for it.
        AppStart.runUntil(() -> field(preview, "renderer") != null);
        renderer = field(preview, "renderer");
        // The host's GL thread: a surface appears and frames are drawn until the preview is ready.
        renderer.onSurfaceCreated(null, null);
        View surface = preview.findViewById(R.id.gl_view);
        renderer.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
        // The preview counts as ready once its seek bar is enabled.
        drawUntil(this::prepared);
    }

    /** In the image picker on top: the one folder, opened, once its images show. */
    private static RecyclerView openFolder(FragmentActivity activity, int images) {
        // Waits until the picker is on top and lists exactly one folder.
        AppStart.runUntil(() -> top(activity) != null && top(activity).findViewById(R.id.rv_folders) != null
                && ((RecyclerView) top(activity).findViewById(R.id.rv_folders)).getChildCount() == 1);
        ((RecyclerView) top(activity).findViewById(R.id.rv_folders)).getChildAt(0).performClick();
        RecyclerView grid = top(activity).findViewById(R.id.rv_images);
        // Also waits until the grid shows exactly the expected number of images.
        AppStart.runUntil(() -> grid.getChildCount() == images);
        return grid;
    }

    /** A song on the device, with the length the media scanner and the player read. */
    private static String song(String title, int durationMs) throws Exception {
        String path = TestHost.addSong(title, durationMs);
        // The metadata retriever shadow reports this length for the path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return path;
    }

    /** Music tab > Add music > My music > the song in this row: the music screen, playing it. */
    private View chooseSong(int position) {
        preview.findViewById(R.id.btn_music).performClick();
        preview.findViewById(R.id.btn_add_music).performClick();
        AppStart.runUntil(() -> top(preview) != null);
        Fragment select = preview.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        TabLayout tabs = select.getView().findViewById(R.id.tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(2).performClick();
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds page 2.
        Fragment myMusic = select.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
        row(myMusic.getView().findViewById(R.id.rv_musics), position).performClick();
        // The root view of the music screen, whose buttons the tests click.
        return select.getView();
    }

    private static void click(View screen, int... ids) {
        for (int id : ids) {
            // Clicks run in the order given, which the trim traces depend on.
            screen.findViewById(id).performClick();
        }
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Clip clip : PlaylistManager.getInstance().getClips()) {
            titles.add(clip.title);
        }
        return titles;
    }

    /** The view of the screen shown over main_layout, or null. */
    private static View top(FragmentActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        return fragment == null ? null : fragment.getView();
    }

    /** Background tab > Add background: the request the preview starts. */
    private Intent askForBackground() {
        preview.findViewById(R.id.btn_background).performClick();
        preview.findViewById(R.id.btn_add_background).performClick();
        // The intent started for a result, which the background answers are tied to.
        return shadowOf(preview).getNextStartedActivityForResult().intent;
    }

    private FragmentActivity openBackgroundScreen() {
        // The background screen is built from that intent, so it sees what the preview sent.
        return Robolectric.buildActivity(SelectBackgroundActivity.class, askForBackground()).setup().get();
    }

    /** Save on the background screen; its result goes back to the preview. */
    private Intent save(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Triggers the save menu item as if it were tapped.
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The preview receives the screen's result as if SelectBackgroundActivity had returned it.
        shadowOf(preview).receiveResult(new Intent(preview, SelectBackgroundActivity.class), Activity.RESULT_OK, result);
        return result;
    }

    /** The preview shows the background's thumbnail and draws it around the (wider) images. */
    private void backgroundShown(int color) throws Exception {
        assertEquals(preview.getString(R.string.change), ((TextView) preview.findViewById(R.id.btn_add_background)).getText().toString());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.remove_background).getVisibility());
        assertTrue(((ImageView) preview.findViewById(R.id.image_background)).getDrawable() != null);
        drawUntilRestarted();
        // The edge pixel is sampled only after the preview restarts with the background.
        assertNear(color, edge());
    }

    /** The colour above the first queued picture, which fits the square preview with bands above and below. */
    private int edge() {
        Bitmap layer = queue().get(0).layer.getBitmap();
        // y = 2 is near the top, inside the band above the picture.
        return layer.getPixel(layer.getWidth() / 2, 2);
    }

    /** The same colour, give or take the picture's compression. */
    private static void assertNear(int expected, int actual) {
        // Compares the blue, green, red and alpha bytes in turn, each within 4, with the actual
        // colour in hex as the message.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >> shift) & 255, (actual >> shift) & 255, 4);
        }
    }

    private Vector<Segment> queue() {
        // The renderer's private frameQueue, read by reflection.
        return field(renderer, "frameQueue");
    }

    private static void writePicture(File file, int color) throws Exception {
        // A 40 by 40 picture in one colour, saved as PNG at full quality.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Back, then a button of the exit dialog. */
    private static void exit(FragmentActivity activity, int which) {
        activity.onBackPressed();
        // Idling lets the exit dialog fragment appear before it is looked up by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogExit");
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        // Idling again lets the button's effects, such as finishing, run.
        ShadowLooper.idleMainLooper();
    }

    private static List<Object> extras(Intent intent, List<String> keys) {
        List<Object> values = new ArrayList<>();
        for (String key : keys) {
            // A missing key adds null, which then shows up in the comparison.
            values.add(intent.getExtras().get(key));
        }
        return values;
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (RenderItem item : RenderRepository.getInstance().getItems()) {
            paths.add(item.path);
        }
        return paths;
    }

    /** Each image with its duration, transition and filter. */
    private static List<String> describe() {
        List<String> items = new ArrayList<>();
        for (RenderItem item : RenderRepository.getInstance().getItems()) {
            items.add(item.path + " " + item.duration + " " + item.transition.id + " " + item.effect);
        }
        return items;
    }

    /** Draws until the preview has started over (a new render thread) and is ready again. */
    private void drawUntilRestarted() throws InterruptedException {
        Object before = field(renderer, "renderThread");
        // A new renderThread object together with a ready preview marks the restart. The old
        // thread is captured before anything is drawn.
        drawUntil(() -> field(renderer, "renderThread") != before && prepared());
    }

    private boolean prepared() {
        return preview.findViewById(R.id.seek_bar).isEnabled();
    }

    private MusicPlayer music() {
        // The preview's private musicPlayer, read by reflection.
        return field(preview, "musicPlayer");
    }

    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Scrolling first makes the row's view holder exist, and the test then waits for it.
        AppStart.runUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Draws frames on this thread, as the GL thread does, and runs the main looper, until done. */
    private void drawUntil(BooleanSupplier done) throws InterruptedException {
        // Allows eight seconds of wall time before failing with "not reached".
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("not reached", System.currentTimeMillis() < end);
            // Draws one frame, as the GL thread would.
            renderer.onDrawFrame(null);
            // Main-looper time and real time each advance 10 ms per frame.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private void drawFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Draws for this much real time, whatever the preview's state.
        drawUntil(() -> System.currentTimeMillis() >= end);
    }

    /** A finger put down and lifted at this fraction of the bar's track. */
    private static void touch(SeekBar bar, float fraction) {
        // x sits at the fraction of the track between the paddings. For example, 0.5 on a 200-wide
        // bar with 10 padding on each side gives 100.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets the seek's posted work run before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** A long press on one cell, then the finger moved a little past another and lifted. */
    private static void drag(RecyclerView grid, View from, View to) {
        float x = from.getX() + from.getWidth() / 2f;
        float y = from.getY() + from.getHeight() / 2f;
        // Each of 10 steps moves a tenth of the offset to the target plus a quarter cell. The
        // finger ends three quarters across the target, past its centre.
        float dx = (to.getX() - from.getX() + from.getWidth() / 4f) / 10f;
        float dy = (to.getY() - from.getY()) / 10f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The long click starts the drag before any move.
        from.performLongClick();
        for (int i = 1; i <= 10; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i, y + dy * i, 0));
            // Each move is followed by 20 ms of main-looper time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x + dx * 10, y + dy * 10, 0));
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            // Walks up the superclasses, so inherited private fields are found too.
            for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(owner);
                } catch (NoSuchFieldException e) {
                    // The lookup gives up only once the top class has failed too.
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
