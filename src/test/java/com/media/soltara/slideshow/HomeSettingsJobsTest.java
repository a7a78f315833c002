/*
 * Drives the slideshow app under Robolectric as a user would, from the launcher through real
 * clicks: Settings pickers, Home's share, feedback and draft slots, music and background
 * downloads, and the photo editor's save into Studio. Before each test a loopback listener is
 * opened and its address is handed to the app's internet check through a system property; tests
 * that close it early make that check fail. Download tests chain openPreview, then
 * openMusicLibrary or openBackgrounds, then finishDownload and completed. Several tests swap the
 * AsyncTask executor for a paused one so screens can be left before their background work runs,
 * then restore it with null.
 */
package com.media.soltara.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.media.soltara.slideshow.model.BackgroundImage;
import com.media.soltara.slideshow.model.MediaRecord;
import com.media.soltara.slideshow.model.Music;
import com.media.soltara.slideshow.service.DownloadService;
import com.media.soltara.slideshow.ui.HomeFragment;
import com.media.soltara.slideshow.ui.MusicSelectFragment;
import com.media.soltara.slideshow.ui.NoInternetDialog;
import com.media.soltara.slideshow.ui.PreviewActivity;
import com.media.soltara.slideshow.ui.SaveImageFragment;
import com.media.soltara.slideshow.ui.SelectBackgroundActivity;
import com.media.soltara.slideshow.ui.StudioFragment;
import com.media.soltara.slideshow.ui.VideoSettingsFragment;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PrefUtils;
import com.mivitro.core.RenderItem;
import com.mivitro.core.RenderRepository;
import com.soltara.editimage.activity.EditImageActivity;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.collections.AppResources;
import app.collections.SlideshowDatabase;

/** Home, Settings, downloads and the photo editor's save, run from the launcher through real views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeSettingsJobsTest {
    /**
     * Opened before every test and closed after it; a test may close it first, and the second
     * close in closeInternet then does nothing, as closing a closed ServerSocket has no effect.
     */
    private ServerSocket internet;

    /** The internet check reaches a listener on this machine. */
    @Before
    public void internetOnThisMachine() throws Exception {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the listener
        // off outside interfaces; the backlog is 50 pending connections.
        internet = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty(MediaUtils.INTERNET_CHECK_ADDRESS, "127.0.0.1:" + internet.getLocalPort());
    }

    @After
    public void closeInternet() throws Exception {
        internet.close();
        // Cleared so that later tests in the same JVM do not inherit the address of a socket that
        // is now closed.
        System.clearProperty(MediaUtils.INTERNET_CHECK_ADDRESS);
    }

    @Test
    public void eachSettingsPickerStoresItsChoiceAndShowsIt() {
        // Each picker is checked twice: in the stored preference and in the row text that Settings
        // shows.
        FragmentActivity main = openSettings();
        Dialog encoder = open(main, R.id.video_encoder);
        encoder.findViewById(R.id.encoder_x264).performClick();
        answer(encoder, DialogInterface.BUTTON_POSITIVE);
        // Choosing the x264 encoder also stores a bitrate of 30 before any bitrate is picked. The
        // row shows it as 3 Mbps, so the displayed value is the stored one divided by ten, in
        // Mbps.
        assertEquals(1, PrefUtils.getVideoEncoder(main));
        assertEquals(30, PrefUtils.getVideoBitrate(main));
        assertEquals("x264", text(main, R.id.text_video_encoder));
        assertEquals("3 Mbps", text(main, R.id.text_video_bitrate));

        // The item numbers are adapter positions in each dialog's list. Position 7 stores bitrate
        // 25, shown as 2.5 Mbps; position 4 gives 60 FPS; position 0 gives 96 kbps; and position 8
        // gives a transition of 10 seconds.
        pick(main, R.id.video_bitrate, 7, DialogInterface.BUTTON_POSITIVE);
        pick(main, R.id.video_frame_rate, 4, DialogInterface.BUTTON_POSITIVE);
        pick(main, R.id.audio_bitrate, 0, DialogInterface.BUTTON_POSITIVE);
        pick(main, R.id.transition_duration, 8, DialogInterface.BUTTON_POSITIVE);
        assertEquals(25, PrefUtils.getVideoBitrate(main));
        assertEquals(60, PrefUtils.getVideoFrameRate(main));
        assertEquals(96, PrefUtils.getAudioBitrate(main));
        assertEquals(10, PrefUtils.getTransitionDuration(main));

        // Leaving and reopening Settings shows what was stored.
        main.onBackPressed();
        // Back pops Settings. The wait ends once Home's settings icon is in the view tree again,
        // so the click below reaches a real view.
        AppStart.runUntil(() -> main.findViewById(R.id.iv_setting) != null);
        main.findViewById(R.id.iv_setting).performClick();
        AppStart.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof VideoSettingsFragment);
        // The reopened fragment builds its texts from stored values, so these checks cover reading
        // back as well as writing.
        assertEquals("x264", text(main, R.id.text_video_encoder));
        assertEquals("2.5 Mbps", text(main, R.id.text_video_bitrate));
        assertEquals("60 FPS", text(main, R.id.text_video_frame_rate));
        assertEquals("96 kbps", text(main, R.id.text_audio_bitrate));
        assertEquals("10s", text(main, R.id.text_transition_duration));
    }

    @Test
    public void aCancelledPickChangesNothingAndIsNotAppliedByTheNextOk() {
        FragmentActivity main = openSettings();
        // Position 0 is tapped and then cancelled; the row must keep its earlier 30 FPS.
        pick(main, R.id.video_frame_rate, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("30 FPS", text(main, R.id.text_video_frame_rate));
        // The dialog is reopened and confirmed with no tap. If the cancelled position had stayed
        // selected, this OK would store position 0's value instead of 30.
        answer(open(main, R.id.video_frame_rate), DialogInterface.BUTTON_POSITIVE);
        assertEquals(30, PrefUtils.getVideoFrameRate(main));
        assertEquals("30 FPS", text(main, R.id.text_video_frame_rate));
    }

    @Test
    public void homeShareAndFeedbackSendTheirIntents() {
        FragmentActivity main = AppStart.startHome();
        main.findViewById(R.id.iv_share).performClick();
        // The share is started inside a chooser, so the send intent is read from the chooser's
        // EXTRA_INTENT extra.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the ending of the shared text is checked: a query parameter that carries the app's
        // own package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + main.getPackageName()));

        main.findViewById(R.id.iv_feedback).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The feedback mail is a SENDTO intent with a mailto URI, so the recipient is the URI's
        // scheme-specific part and the subject travels as an extra.
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Slideshow Video Maker: Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aDraftSlotOpensTheDraftItShowsAndBackingOutStaysHome() throws Exception {
        // The database is a singleton, so it is reset first to keep drafts from earlier tests out
        // of the slots.
        SlideshowDatabase.resetInstance();
        SlideshowDatabase drafts = SlideshowDatabase.getInstance(RuntimeEnvironment.getApplication());
        // insertDraft returns a long row id. It is narrowed to int because Preview receives the id
        // as the int extra draft_id.
        int shown = (int) drafts.insertDraft(new MediaRecord(0, 2, 6000, 0, null, 25, null, 1000));
        FragmentActivity main = AppStart.startHome();
        PausedExecutorService background = new PausedExecutorService();
        // From here on, AsyncTask work waits in this executor until runAll, so the reload can be
        // run at a chosen moment.
        ShadowPausedAsyncTask.overrideExecutor(background);

        // A newer draft reloads the slots as the user taps the first one.
        drafts.insertDraft(new MediaRecord(0, 2, 6000, 0, null, 25, null, 2000));
        // Idling the main looper delivers the reload broadcast. runAll then finishes the reload's
        // background work, but the main looper is not idled again before the tap, so work that
        // this step posts back there is still pending. The draft opened must be the one the slot
        // was showing.
        main.sendBroadcast(new Intent("key_reload_draft"));
        ShadowLooper.idleMainLooper();
        background.runAll();
        main.findViewById(R.id.iv_draft_1).performClick();
        Intent preview = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(shown, preview.getIntExtra("draft_id", 0));

        // A cancelled result from Preview must leave Home in place rather than open another
        // screen.
        shadowOf(main).receiveResult(preview, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof HomeFragment);
    }

    @Test
    public void aLibrarySongDownloadsAndBecomesPlayable() throws Exception {
        PreviewActivity preview = openPreview();
        RecyclerView list = openMusicLibrary(preview);
        View row = list.getChildAt(0);
        // The first library row starts out not downloaded, which is why its download button is
        // visible.
        assertEquals("Touching_Moment.mp3", ((TextView) row.findViewById(R.id.text_music_title)).getText().toString());
        assertTrue(row.findViewById(R.id.btn_download).isShown());
        row.performClick();
        AppStart.runUntil(() -> list.getChildAt(0).findViewById(R.id.progress_download).isShown());

        String song = MediaUtils.getMusicDir(preview) + "/Touching_Moment.mp3";
        // The duration is registered for the final path before the download completes, so the
        // duration the app reads once the song is in place is 61000 ms, shown as 01:01.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
        // finishDownload writes 2048 bytes to the request's destination, a temporary file. The app
        // then moves it to the song path: the temp file is gone and the song file has exactly
        // those 2048 bytes.
        File temp = finishDownload(new byte[2048]);
        assertTrue(shadowOf(downloads().getRequest(0)).getUri().getPath().endsWith("/Touching_Moment.mp3"));
        assertFalse(temp.exists());
        assertEquals(2048, new File(song).length());
        // The app's completion broadcast carries the Music model, whose path must now be the final
        // song path.
        assertEquals(song, ((Music) completed()).path);
        AppStart.runUntil(() -> !list.getChildAt(0).findViewById(R.id.progress_download).isShown());
        row = list.getChildAt(0);
        assertFalse(row.findViewById(R.id.btn_download).isShown());
        assertEquals("01:01", ((TextView) row.findViewById(R.id.text_music_duration)).getText().toString());

        // Robolectric's media player shadow rejects a data source that has no registered info.
        // This registers a 61000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(61000, 0));
        // Tapping a downloaded row selects it for the slideshow, and Preview's music bar shows its
        // title and its length as the end time.
        row.performClick();
        assertEquals("Touching_Moment.mp3", ((TextView) preview.findViewById(R.id.music_title)).getText().toString());
        assertEquals("01:01", ((TextView) preview.findViewById(R.id.end_time)).getText().toString());
    }

    @Test
    public void aBackgroundDownloadsAndCanBeChosen() throws Exception {
        PreviewActivity preview = openPreview();
        FragmentActivity screen = openBackgrounds(preview);
        RecyclerView list = screen.findViewById(R.id.rv_images);
        // Tests use positions 1 and 2 as backgrounds that are not yet downloaded, which is why
        // openBackgrounds waits for more than two rows.
        assertTrue(list.getChildAt(1).findViewById(R.id.btn_download).isShown());
        list.getChildAt(1).performClick();
        AppStart.runUntil(() -> list.getChildAt(1).findViewById(R.id.progress_download).isShown());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real JPEG, 40 by 30 pixels in green at quality 90, is written so that the chosen
        // background can be decoded and drawn later.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File temp = finishDownload(jpeg.toByteArray());
        // The finished file is renamed inside the temp file's own directory, under the
        // background's file name.
        File saved = new File(temp.getParentFile(), "fractal_tangled_pattern_144125_1920x1080.jpg");
        assertFalse(temp.exists());
        assertTrue(saved.exists());
        assertEquals(saved.getPath(), ((BackgroundImage) completed()).path);
        AppStart.runUntil(() -> !list.getChildAt(1).findViewById(R.id.progress_download).isShown());
        assertFalse(list.getChildAt(1).findViewById(R.id.btn_download).isShown());

        list.getChildAt(1).performClick();
        // Choosing a downloaded background shows the blur view and puts a decoded image into the
        // image view.
        assertTrue(screen.findViewById(R.id.view_blur).isShown());
        assertNotNull(((ImageView) screen.findViewById(R.id.image_view)).getDrawable());
    }

    @Test
    public void withoutInternetADownloadAsksForItAndStartsNothing() throws Exception {
        // With the listener closed, a connection to the check address is refused, so the app
        // treats the device as offline.
        internet.close();
        PreviewActivity preview = openPreview();
        RecyclerView list = openMusicLibrary(preview);
        list.getChildAt(0).performClick();
        AppStart.runUntil(() -> preview.getSupportFragmentManager().findFragmentByTag("dialog") instanceof NoInternetDialog);
        // Offline, no request may reach DownloadManager and the row keeps its download button.
        assertEquals(0, downloads().getRequestCount());
        assertTrue(list.getChildAt(0).findViewById(R.id.btn_download).isShown());
    }

    @Test
    public void aPendingDownloadStillShowsWhenItsScreenReopens() throws Exception {
        PreviewActivity preview = openPreview();
        // Row 1 is downloaded here, so that on reopening row 0 can show that progress stays with
        // the row that started it.
        openMusicLibrary(preview).getChildAt(1).performClick();
        AppStart.runUntil(() -> downloads().getRequestCount() == 1);
        preview.onBackPressed();
        AppStart.runUntil(() -> preview.getSupportFragmentManager().findFragmentById(R.id.main_layout) == null);
        // A new fragment instance must get the pending state from the running download, not from
        // the views that were just destroyed.
        RecyclerView songs = openMusicLibrary(preview);
        AppStart.runUntil(() -> songs.getChildAt(1).findViewById(R.id.progress_download).isShown());
        assertTrue(songs.getChildAt(0).findViewById(R.id.btn_download).isShown());
        // finishDownload completes the last request, which is row 1's song, because only one
        // request exists at this point.
        finishDownload(new byte[16]);
        AppStart.runUntil(() -> !songs.getChildAt(1).findViewById(R.id.progress_download).isShown());
        assertFalse(songs.getChildAt(1).findViewById(R.id.btn_download).isShown());

        // A second, separate download in the background screen becomes request number 2; a new
        // activity instance must then show it as pending.
        FragmentActivity screen = openBackgrounds(preview);
        ((RecyclerView) screen.findViewById(R.id.rv_images)).getChildAt(2).performClick();
        AppStart.runUntil(() -> downloads().getRequestCount() == 2);
        screen.onBackPressed();
        RecyclerView pictures = openBackgrounds(preview).findViewById(R.id.rv_images);
        AppStart.runUntil(() -> pictures.getChildAt(2).findViewById(R.id.progress_download).isShown());
        assertTrue(pictures.getChildAt(1).findViewById(R.id.btn_download).isShown());
    }

    @Test
    public void leavingMusicOrBackgroundsBeforeTheirTasksEndCrashesNothing() throws Exception {
        // Offline, every download's internet check would end by showing the no-internet dialog,
        // unless the screen is gone by then.
        internet.close();
        PreviewActivity preview = openPreview();
        PausedExecutorService tasks = new PausedExecutorService();
        // Music is left before its lists load, then before a download's internet check ends.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        preview.findViewById(R.id.btn_music).performClick();
        preview.findViewById(R.id.btn_add_music).performClick();
        AppStart.runUntil(() -> preview.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof MusicSelectFragment);
        leave(preview, tasks);
        // The default executor is restored so that the library's lists load normally before the
        // executor is paused again for the download tap.
        ShadowPausedAsyncTask.overrideExecutor(null);
        RecyclerView songs = openMusicLibrary(preview);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        songs.getChildAt(0).performClick();
        leave(preview, tasks);
        // The check ended after Music was left, so no dialog may have been added to Preview.
        assertNull(preview.getSupportFragmentManager().findFragmentByTag("dialog"));

        // The background screen is closed before its internet check ends.
        ShadowPausedAsyncTask.overrideExecutor(null);
        preview.findViewById(R.id.btn_add_background).performClick();
        // Robolectric only records activities that are started, so the background screen is built
        // from Preview's started intent. Keeping the controller lets the test destroy that screen
        // itself.
        ActivityController<SelectBackgroundActivity> screen =
                Robolectric.buildActivity(SelectBackgroundActivity.class, shadowOf(preview).getNextStartedActivity()).setup();
        RecyclerView pictures = screen.get().findViewById(R.id.rv_images);
        AppStart.runUntil(() -> pictures.getChildCount() > 2);
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        pictures.getChildAt(1).performClick();
        // The screen is destroyed while its check still waits in the paused executor. The check
        // then runs against a dead activity, must not crash, and must not enqueue a download.
        screen.pause().stop().destroy();
        tasks.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void leavingThePickerEarlyCrashesNothingAndOpensNoEditor() throws Exception {
        // The picker reads images through MediaStore, so the test provider and one red image are
        // installed before Home starts.
        TestHost.installMediaStore();
        TestHost.addImage("a.jpg", Color.RED);
        FragmentActivity main = AppStart.startHome();
        // Left before its background tasks run, then right after an image is tapped for editing.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The first visit is left before any of its background work has run; runAll after Back
        // then runs that work with the picker already gone.
        main.findViewById(R.id.iv_edit_photo).performClick();
        AppStart.runUntil(() -> main.findViewById(R.id.rv_folders) != null);
        main.onBackPressed();
        AppStart.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof HomeFragment);
        tasks.runAll();
        ShadowLooper.idleMainLooper();
        ShadowPausedAsyncTask.overrideExecutor(null);
        main.findViewById(R.id.iv_edit_photo).performClick();
        AppStart.runUntil(() -> main.findViewById(R.id.rv_folders) != null
                && ((RecyclerView) main.findViewById(R.id.rv_folders)).getChildCount() == 1);
        ((RecyclerView) main.findViewById(R.id.rv_folders)).getChildAt(0).performClick();
        RecyclerView images = main.findViewById(R.id.rv_images);
        AppStart.runUntil(() -> images.getChildCount() == 1);
        // The image is tapped and the picker is left at once with two Backs, before any editor has
        // been started.
        images.getChildAt(0).performClick();
        main.onBackPressed();
        main.onBackPressed();
        AppStart.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof HomeFragment);
        // The clock is advanced one second so that work posted with a delay also runs; none of it
        // may start the editor for a result.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
    }

    @Test
    public void anEditedPhotoIsSavedShownAndListedInStudio() throws Exception {
        TestHost.installMediaStore();
        TestHost.addImage("a.jpg", Color.RED);
        FragmentActivity main = AppStart.startHome();
        main.findViewById(R.id.iv_edit_photo).performClick();
        AppStart.runUntil(() -> main.findViewById(R.id.rv_folders) != null
                && ((RecyclerView) main.findViewById(R.id.rv_folders)).getChildCount() == 1);
        ((RecyclerView) main.findViewById(R.id.rv_folders)).getChildAt(0).performClick();
        RecyclerView images = main.findViewById(R.id.rv_images);
        AppStart.runUntil(() -> images.getChildCount() == 1);
        images.getChildAt(0).performClick();
        // The tap starts the editor for a result, possibly after background work, so the test
        // waits until the start is recorded.
        AppStart.runUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);

        // The system runs the editor and hands its result back to Home's activity.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        // Robolectric does not run started activities, so the editor is built from the recorded
        // intent. Its result is later passed back to Home by hand.
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        AppStart.runUntil(() -> editor.findViewById(AppResources.IdRes.ID_SAVE) != null);
        editor.findViewById(AppResources.IdRes.ID_SAVE).performClick();
        AppStart.runUntil(editor::isFinishing);
        Intent result = shadowOf(editor).getResultIntent();
        shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), result);
        // The editor reports where it saved the image; that path is checked on disk and in the
        // MediaStore table.
        String saved = result.getStringExtra(EditImageActivity.EXTRA_IMAGE_OUTPUT_PATH);

        AppStart.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof SaveImageFragment);
        assertEquals(main.getString(R.string.save_image_success), ShadowToast.getTextOfLatestToast());
        ImageView shown = main.findViewById(R.id.image_view);
        AppStart.runUntil(() -> shown.getDrawable() != null);
        assertTrue(new File(saved).length() > 0);
        // The save must also be indexed: one image row whose DATA column equals the saved path.
        assertTrue(TestHost.MediaStoreProvider.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).stream()
                .anyMatch(row -> saved.equals(row.get(MediaStore.Images.Media.DATA))));

        // Back leaves the saved photo, then the folder's photos, then the folder list.
        for (int i = 0; i < 3; i++) {
            main.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        AppStart.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof HomeFragment);
        main.findViewById(R.id.iv_studio).performClick();
        AppStart.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof StudioFragment);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<item id>, so the photos
        // tab at position 1 is found by this tag.
        Fragment photos = main.getSupportFragmentManager().findFragmentById(R.id.main_layout).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":1");
        RecyclerView list = photos.getView().findViewById(R.id.rv_videos);
        AppStart.runUntil(() -> list.getChildCount() == 1);
        // Studio lists the photo under the title that the editor returned, not under its file
        // name.
        assertEquals(result.getStringExtra(EditImageActivity.EXTRA_OUTPUT_TITLE),
                ((TextView) list.getChildAt(0).findViewById(R.id.video_title)).getText().toString());
    }

    private static FragmentActivity openSettings() {
        FragmentActivity main = AppStart.startHome();
        main.findViewById(R.id.iv_setting).performClick();
        AppStart.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof VideoSettingsFragment);
        return main;
    }

    /** Opens the picker of a Settings row and returns its dialog. */
    private static Dialog open(FragmentActivity main, int row) {
        main.findViewById(row).performClick();
        // Waiting for a dialog that is showing keeps open from returning one that has just been
        // dismissed; answer waits for that dismissal.
        AppStart.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps item in the list dialog of a Settings row, then answers button. */
    private static void pick(FragmentActivity main, int row, int item, int button) {
        Dialog dialog = open(main, row);
        RecyclerView items = dialog.findViewById(R.id.rv_items);
        // The user scrolls to rows below the dialog's fold.
        items.scrollToPosition(item);
        // A RecyclerView creates holders only for the rows it lays out, so after scrolling the
        // loop runs until the holder for the chosen position exists.
        AppStart.runUntil(() -> items.findViewHolderForAdapterPosition(item) != null);
        items.findViewHolderForAdapterPosition(item).itemView.performClick();
        answer(dialog, button);
    }

    private static void answer(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Waiting until the dialog is gone makes sure the next open gets a new dialog and not this
        // one.
        AppStart.runUntil(() -> !dialog.isShowing());
    }

    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Preview of two images, as the picker opens it, once the application has bound DownloadService. */
    private static PreviewActivity openPreview() throws Exception {
        TestHost.installMediaStore();
        // RenderRepository is a singleton, so it is cleared first to keep images from earlier
        // tests out of Preview. The two items added here are what Preview plays.
        RenderRepository.getInstance().clear();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            RenderRepository.getInstance().add(new RenderItem(TestHost.addImage(name, Color.RED), 3, TransitionList.randomTransition(false)));
        }
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // Downloads go through DownloadService, which the application binds on its own; tapping
        // before it is bound would find no service.
        AppStart.runUntil(() -> ((MyApplication) preview.getApplication()).getDownloadService() != null);
        return preview;
    }

    /** Music > Library, opened from Preview's music tab. */
    private static RecyclerView openMusicLibrary(PreviewActivity preview) {
        preview.findViewById(R.id.btn_music).performClick();
        preview.findViewById(R.id.btn_add_music).performClick();
        AppStart.runUntil(() -> preview.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof MusicSelectFragment);
        // The library is page 1 of the music screen's pager, found by the tag that
        // FragmentPagerAdapter gives it.
        Fragment library = preview.getSupportFragmentManager().findFragmentById(R.id.main_layout).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1");
        RecyclerView list = library.getView().findViewById(R.id.rv_musics);
        // Rows exist only after the list has loaded, so callers can use child 0 at once.
        AppStart.runUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** Leaves the screen on top of Preview, then lets the background tasks it started end. */
    private static void leave(PreviewActivity preview, PausedExecutorService tasks) {
        preview.onBackPressed();
        // An empty main_layout means the screen on top of Preview is fully removed before the
        // paused tasks are released.
        AppStart.runUntil(() -> preview.getSupportFragmentManager().findFragmentById(R.id.main_layout) == null);
        tasks.runAll();
        ShadowLooper.idleMainLooper();
    }

    /** The background screen that Preview starts, run as the system runs it. */
    private static FragmentActivity openBackgrounds(PreviewActivity preview) {
        preview.findViewById(R.id.btn_add_background).performClick();
        // Robolectric does not launch the intent Preview starts, so the activity is built and
        // brought up from that intent.
        FragmentActivity screen = Robolectric.buildActivity(SelectBackgroundActivity.class, shadowOf(preview).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_images);
        AppStart.runUntil(() -> list.getChildCount() > 2);
        return screen;
    }

    private static ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The host's part of a download: writes the file where the last request points and broadcasts its end. */
    private static File finishDownload(byte[] content) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // ShadowDownloadManager gives ids in enqueue order from 0, so the last request has id
        // count minus one; with two requests, the id is 1.
        long id = downloads().getRequestCount() - 1;
        // The destination is the file the app asked DownloadManager to write; the app moves or
        // renames it after the completion broadcast.
        File file = new File(shadowOf(downloads().getRequest(id)).getDestination().getPath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // DownloadManager is not run, so the system's completion broadcast is sent by hand with
        // the request's id.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // completed searches the whole broadcast history, which keeps earlier completions, so this
        // wait only holds back the first finish in a test.
        AppStart.runUntil(() -> completed() != null);
        assertEquals(app.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast());
        return file;
    }

    /** The model of the app's last "download complete" broadcast. */
    private static Parcelable completed() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The search runs newest first, so the latest completion wins. It returns null when the
        // app has not yet sent one.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (DownloadService.ACTION_DOWNLOAD_COMPLETE.equals(sent.get(i).getAction())) {
                return sent.get(i).getParcelableExtra(DownloadService.EXTRA_MODEL_DOWNLOAD);
            }
        }
        return null;
    }
}
