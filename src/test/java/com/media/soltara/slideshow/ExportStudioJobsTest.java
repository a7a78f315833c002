/*
 * Runs the export service, the Studio list and the drafts screen through their views, against a
 * fake media store and a database reset before each test. openPreview fills the render and
 * playlist singletons and fakes the codecs. pickResolution and save walk the save dialog, then
 * start the export service by hand from the intent that was recorded. list, rowMenu and confirm
 * find a Studio page, tap a row's menu item and press a dialog's positive button. UI waits go
 * through AppStart.runUntil, and encoder waits go through awaitExport, because the encoder runs on
 * real threads. Only save sets saveScreen, which the export tests read afterwards.
 */
package com.media.soltara.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.media.soltara.slideshow.exoplayer.ExoPlayerActivity;
import com.media.soltara.slideshow.model.Clip;
import com.media.soltara.slideshow.model.MediaFile;
import com.media.soltara.slideshow.model.MediaRecord;
import com.media.soltara.slideshow.model.Thumbnail;
import com.media.soltara.slideshow.service.ExportSlideshowService;
import com.media.soltara.slideshow.ui.DraftListFragment;
import com.media.soltara.slideshow.ui.MediaListFragment;
import com.media.soltara.slideshow.ui.PreviewActivity;
import com.media.soltara.slideshow.ui.PreviewPhotoFragment;
import com.media.soltara.slideshow.ui.SaveActivity;
import com.media.soltara.slideshow.ui.StudioFragment;
import com.media.soltara.slideshow.ui.VideoPlayerFragment;
import com.media.soltara.slideshow.util.DocumentUtils;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PrefUtils;
import com.mivitro.core.RenderItem;
import com.mivitro.core.RenderRepository;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.collections.SlideshowDatabase;

/** The export, the Studio and the drafts list, run as a user does through the real views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportStudioJobsTest {
    /**
     * Robolectric gives each test a fresh application, so this field is per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until save runs; the export tests read it to wait for the screen to finish or to
     * change.
     */
    private SaveActivity saveScreen;

    @Before
    public void setUp() {
        // Drops the database singleton, so that db() opens an instance for this test's application
        // instead of reusing an earlier one.
        SlideshowDatabase.resetInstance();
        // The fake media store is installed before any screen queries it.
        TestHost.installMediaStore();
    }

    @Test
    public void saveAtAResolutionExportsTheVideoIntoStudioAndDropsTheDraft() throws Exception {
        FragmentActivity main = AppStart.startHome();
        // A project of two one-second pictures, saved at the first resolution row.
        save(openPreview(1), 0);
        // The draft exists while the export runs; a successful export removes it, as the later
        // assert shows.
        assertEquals(1, db().getAllDrafts().size());
        String path = PrefUtils.getPreference(app, "pref_video_export_path");
        // The export's path comes from the preference, and a 1000 ms duration is registered for it
        // so that Studio later shows "00:01".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The save screen puts a video player fragment in main_layout when the export has
        // finished.
        awaitExport(() -> saveScreen.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof VideoPlayerFragment);

        assertTrue(new File(path).length() > 0);
        assertTrue(db().getAllDrafts().isEmpty());
        // The database file is "hslideshow" in the application's database folder.
        assertEquals(app.getDatabasePath("hslideshow").getPath(), db().getReadableDatabase().getPath());
        assertEquals(path, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0).get(MediaStore.Video.Media.DATA));
        // Studio is opened on the same Home activity, and the list waits for one row on the video
        // page.
        RecyclerView videos = list(openStudio(main), 0, 1);
        // The title shown is the file name without ".mp4".
        assertEquals(new File(path).getName().replace(".mp4", ""), text(videos.getChildAt(0), R.id.video_title));
        assertEquals("480x480", text(videos.getChildAt(0), R.id.video_resolution));
        assertEquals("00:01", text(videos.getChildAt(0), R.id.video_duration));
    }

    @Test
    public void stopFromTheNotificationEndsTheExportAndItsScreen() throws Exception {
        // Thirty seconds per picture keeps the export running long enough to be stopped midway.
        ServiceController<ExportSlideshowService> export = save(openPreview(30), 0);
        ProgressBar progress = saveScreen.findViewById(R.id.progress_bar);
        // The first progress shows that the export is running and its notification has been
        // posted.
        awaitExport(() -> progress.getProgress() > 0);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.stop), shown.actions[0].title.toString());

        // Sending the Stop action's pending intent finishes the save screen and starts the service
        // with a stop action; Robolectric only records that start.
        shown.actions[0].actionIntent.send();
        AppStart.runUntil(saveScreen::isFinishing);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ExportSlideshowService.ACTION_STOP_ENCODE, stop.getAction());
        // The recorded stop intent is delivered by hand, as start id 2.
        export.withIntent(stop).startCommand(0, 2);
        assertEndsWithoutVideo(export);
        // The system destroys the service that stopped itself.
        export.destroy();
        // The export's notification is gone once the service is destroyed.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void searchFiltersBothTabsByTitle() throws Exception {
        // Type 0 is a video and type 1 is a photo; createdAt sets the list order.
        addMedia("Beach day", 0, 1000);
        addMedia("City night", 0, 2000);
        addMedia("Beach photo", 1, 3000);
        addMedia("Sunset", 1, 4000);
        FragmentActivity main = openStudio();
        RecyclerView videos = list(main, 0, 2);
        RecyclerView photos = list(main, 1, 2);

        // The upper-case query still matches mixed-case titles, and one query filters both tabs;
        // false means the query is not submitted.
        search(main).setQuery("BEACH", false);
        AppStart.runUntil(() -> videos.getChildCount() == 1);
        assertEquals(Arrays.asList("Beach day"), titles(videos));
        AppStart.runUntil(() -> photos.getChildCount() == 1);
        assertEquals(Arrays.asList("Beach photo"), titles(photos));
    }

    @Test
    public void sortByTitleReordersTheListAndIsStored() throws Exception {
        FragmentActivity main = studioWithVideos("b clip", "A clip", "c clip");
        RecyclerView videos = list(main, 0, 3);
        // The default order is newest first by createdAt: "c clip" (3000), "A clip" (2000), "b
        // clip" (1000).
        assertEquals(Arrays.asList("c clip", "A clip", "b clip"), titles(videos));

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_sort_by_title_az, 0);
        AppStart.runUntil(() -> titles(videos).equals(Arrays.asList("A clip", "b clip", "c clip")));
        // The chosen sort is written to the preferences as field and direction.
        assertEquals(MediaFile.SORT_BY_NAME, PrefUtils.getSortField(app));
        assertEquals(MediaFile.ORDER_ASCENDING, PrefUtils.getSortDirection(app));
        SearchView search = search(main);
        search.setQuery("b", false);
        AppStart.runUntil(() -> videos.getChildCount() == 1);
        search.setQuery("", false);
        // Clearing the search brings back the full list in the chosen sort, not in the default
        // order.
        AppStart.runUntil(() -> titles(videos).equals(Arrays.asList("A clip", "b clip", "c clip")));
    }

    @Test
    public void renameMovesTheFileTheRowAndTheMediaStoreEntry() throws Exception {
        FragmentActivity main = studioWithVideos("Beach day");
        RecyclerView videos = list(main, 0, 1);

        rowMenu(main, videos.getChildAt(0), R.id.action_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Sea");
        // confirm presses the positive button and runs the looper, so the rename happens before
        // the checks.
        confirm(dialog);
        // The renamed video keeps its folder and takes the new title as its file name.
        String renamed = videoPath("Sea");
        AppStart.runUntil(() -> titles(videos).equals(Arrays.asList("Sea")));
        assertFalse(new File(videoPath("Beach day")).exists());
        assertTrue(new File(renamed).exists());
        MediaFile row = db().getVideosByType(SlideshowDatabase.TYPE_VIDEO).get(0);
        assertEquals("Sea", row.title);
        assertEquals(renamed, row.path);
        assertEquals(renamed, rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).get(0).get(MediaStore.Video.Media.DATA));
    }

    @Test
    public void renamingAPhotoMissingFromTheMediaStoreListsItAddedNow() throws Exception {
        addMedia("Sky", 1, 1000);
        // The image rows are cleared, so the rename finds no media store entry for the photo.
        rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).clear();
        FragmentActivity main = openStudio();
        rowMenu(main, list(main, 1, 1).getChildAt(0), R.id.action_rename);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("Sun");
        confirm(dialog);
        Map<String, Object> row = rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get(0);
        // A new entry has been inserted with the renamed path.
        assertEquals(MediaUtils.getPhotoEditorDir() + "/Sun.jpg", row.get(MediaStore.Images.Media.DATA));
        // DATE_ADDED is in seconds.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(row.get(MediaStore.Images.Media.DATE_ADDED).toString()), 60);
    }

    @Test
    public void detailShowsTitlePathDurationResolutionAndSize() throws Exception {
        FragmentActivity main = studioWithVideos("Beach day");
        RecyclerView videos = list(main, 0, 1);

        rowMenu(main, videos.getChildAt(0), R.id.action_detail);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The 5000 ms duration shows as "00:05", and the 1280x720 resolution comes from the stored
        // row.
        assertEquals("Title: Beach day\n\nPath:\n" + videoPath("Beach day") + "\n\nDuration: 00:05\n\nVideo resolution: 1280x720\n\nSize: 2.0 kB",
                message.getText().toString());
    }

    @Test
    public void shareSendsTheVideoThroughAReadableContentUri() throws Exception {
        FragmentActivity main = studioWithVideos("Beach day");
        RecyclerView videos = list(main, 0, 1);

        rowMenu(main, videos.getChildAt(0), R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The read grant lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            // The 2000 bytes match what write put in the video file, so the URI resolves to that
            // file.
            assertEquals(2000, in.available());
        }
    }

    @Test
    public void deleteRemovesTheFileTheRowAndTheMediaStoreEntry() throws Exception {
        FragmentActivity main = studioWithVideos("Beach day");
        RecyclerView videos = list(main, 0, 1);

        rowMenu(main, videos.getChildAt(0), R.id.action_delete);
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        AppStart.runUntil(() -> videos.getChildCount() == 0);
        assertFalse(new File(videoPath("Beach day")).exists());
        assertTrue(db().getVideosByType(SlideshowDatabase.TYPE_VIDEO).isEmpty());
        assertTrue(rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).isEmpty());
        // The page's empty-state view becomes visible once the last row is gone.
        assertEquals(View.VISIBLE, ((View) videos.getParent()).findViewById(R.id.text_no_video).getVisibility());
    }

    @Test
    public void tapOnAVideoPlaysIt() throws Exception {
        FragmentActivity main = studioWithVideos("Beach day");
        RecyclerView videos = list(main, 0, 1);

        videos.getChildAt(0).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(videoPath("Beach day"), play.getStringExtra("video_path"));
        assertEquals("Beach day", play.getStringExtra("video_title"));
    }

    @Test
    public void tapOnAPhotoOpensItsPreview() throws Exception {
        String path = addMedia("Sunset", 1, 1000);
        FragmentActivity main = openStudio();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        RecyclerView photos = list(main, 1, 1);
        // Photo rows show the file size in the resolution field.
        assertEquals("2.0 kB", text(photos.getChildAt(0), R.id.video_resolution));

        photos.getChildAt(0).performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        // The started component carries PreviewPhotoFragment's class name, with the photo's path
        // as an extra.
        assertEquals(PreviewPhotoFragment.class.getName(), preview.getComponent().getClassName());
        assertEquals(path, preview.getStringExtra("key_photo_path"));
    }

    @Test
    public void deleteADraftDropsItsRowsAndTheImagesTheAppMade() throws Exception {
        String picked = TestHost.addImage("a.jpg", Color.RED);
        // Written into the app's own image folder, the way an edited image is kept.
        String edited = write(new File(MediaUtils.getImageDir(), "edited.jpg"));
        int first = addDraft(1000, picked, edited);
        int second = addDraft(2000, picked, picked);
        RecyclerView drafts = openDrafts();

        // The list is newest first, so row 1 is the draft `first` (createdAt 1000), as the assert
        // on the remaining id shows.
        drafts.getChildAt(1).findViewById(R.id.btn_delete_draft).performClick();
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        AppStart.runUntil(() -> drafts.getChildCount() == 1);
        assertEquals(1, db().getAllDrafts().size());
        assertEquals(second, db().getAllDrafts().get(0).id);
        assertTrue(db().getEffectsByDraft(first).isEmpty());
        assertTrue(db().getMusicsByDraft(first).isEmpty());
        // Only the image in the app's folder is deleted; the picked image stays even though both
        // drafts used it.
        assertFalse(new File(edited).exists());
        assertTrue(new File(picked).exists());
    }

    @Test
    public void selectAllDraftsAndDeleteThem() throws Exception {
        String picked = TestHost.addImage("a.jpg", Color.RED);
        addDraft(1000, picked, picked);
        addDraft(2000, picked, picked);
        RecyclerView drafts = openDrafts();
        // The toolbar belongs to the drafts screen, two levels above the list.
        View screen = (View) drafts.getParent().getParent();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);

        // A long press starts selection mode, and the toolbar title shows the count.
        drafts.getChildAt(0).performLongClick();
        assertEquals("1", toolbar.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("2", toolbar.getTitle().toString());
        toolbar.getMenu().performIdentifierAction(R.id.action_delete_all, 0);
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        AppStart.runUntil(() -> drafts.getChildCount() == 0);
        assertTrue(db().getAllDrafts().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_no_video).getVisibility());
        // After the delete the title goes back to the screen's name.
        assertEquals(app.getString(R.string.my_drafts), toolbar.getTitle().toString());
        FragmentActivity main = (FragmentActivity) screen.getContext();
        // Back on Home, the empty-draft view replaces the draft view.
        main.onBackPressed();
        AppStart.runUntil(() -> main.findViewById(R.id.view_empty_draft).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.view_has_draft).getVisibility());
    }

    @Test
    public void aLockedResolutionAsksForAnUnlockAndStartsNothing() throws Exception {
        PreviewActivity preview = openPreview(1);
        // Tapping the locked row closes the picker and shows the unlock dialog.
        AlertDialog picker = pickResolution(preview, 3);
        assertFalse(picker.isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_watch_ads).performClick();
        ShadowLooper.idleMainLooper();
        // Even after the unlock button, neither an activity nor a service has been started.
        assertNull(shadowOf(preview).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFailedExportListsNothingAndKeepsTheDraft() throws Exception {
        PreviewActivity preview = openPreview(1);
        // The second picture is removed before the export, so the export fails.
        new File(RenderRepository.getInstance().getItem(1).path).delete();
        assertEndsWithoutVideo(save(preview, 0));
        // The save screen also finishes after the failure.
        AppStart.runUntil(saveScreen::isFinishing);
    }

    @Test
    public void anExportThatCannotTakeItsNameListsNothingAndKeepsTheDraft() throws Exception {
        ServiceController<ExportSlideshowService> export = save(openPreview(1), 0);
        // A folder with a file in it stands at the video's path, so the rename fails.
        write(new File(PrefUtils.getPreference(app, "pref_video_export_path"), "x"));
        assertEndsWithoutVideo(export);
        AppStart.runUntil(saveScreen::isFinishing);
    }

    @Test
    public void deleteWhileSearchingRemovesOnlyThatVideo() throws Exception {
        FragmentActivity main = studioWithVideos("Beach day", "City night", "Forest");
        RecyclerView videos = list(main, 0, 3);
        SearchView search = search(main);
        search.setQuery("beach", false);
        AppStart.runUntil(() -> videos.getChildCount() == 1);

        rowMenu(main, videos.getChildAt(0), R.id.action_delete);
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        search.setQuery("", false);
        AppStart.runUntil(() -> videos.getChildCount() == 2);
        // The full list is newest first (Forest, City night, Beach day); the filtered row 0 was
        // Beach day, which is the one deleted, although Forest is at row 0 of the full list.
        assertEquals(Arrays.asList("Forest", "City night"), titles(videos));
    }

    @Test
    public void renameRefusesAnEmptyOrTakenTitleAndDropsOtherCharacters() throws Exception {
        // Newest first: row 0 is "Sea" and row 1 is "Beach day", the video renamed each round.
        FragmentActivity main = studioWithVideos("Beach day", "Sea");
        RecyclerView videos = list(main, 0, 2);
        // " " is refused as empty, "SEA" is refused as taken despite its case, and "Sea: 2!"
        // becomes "Sea 2" once ':' and '!' are dropped.
        String[] typed = {" ", "SEA", "Sea: 2!"};
        String[] toasts = {app.getString(R.string.msg_title_empty), app.getString(R.string.msg_title_exist), app.getString(R.string.msg_rename_success)};
        for (int i = 0; i < typed.length; i++) {
            rowMenu(main, videos.getChildAt(1), R.id.action_rename);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText title = dialog.findViewById(R.id.edit_text);
            title.setText("");
            // Each character is appended on its own, as a keystroke would add it.
            for (char key : typed[i].toCharArray()) {
                title.append(String.valueOf(key));
            }
            confirm(dialog);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // The original file is still there after the two refused rounds (i = 0 and 1) and is
            // moved in the third.
            assertEquals(i < 2, new File(videoPath("Beach day")).exists());
        }
        // The renamed row keeps its place below "Sea".
        assertEquals(Arrays.asList("Sea", "Sea 2"), titles(videos));
    }

    @Test
    public void studioRowsChangeOnlyWhenTheMainThreadShowsThem() throws Exception {
        addMedia("Beach day", 0, 1000);
        PausedExecutorService background = new PausedExecutorService();
        // From here on, AsyncTask work waits in the paused executor until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Studio opens with zero rows because its load is held.
        RecyclerView videos = list(openStudio(), 0, 0);
        background.runAll();
        // The background part has finished, yet the adapter stays empty until the main looper
        // delivers the result.
        assertEquals(0, videos.getAdapter().getItemCount());
        AppStart.runUntil(() -> videos.getChildCount() == 1);
    }

    @Test
    public void aDraftTappedWhileTheListReloadsOpensAndLeavingDuringALoadIsSafe() throws Exception {
        String picked = TestHost.addImage("a.jpg", Color.RED);
        int kept = addDraft(1000, picked, picked);
        int exited = addDraft(2000, picked, picked);
        RecyclerView drafts = openDrafts();
        // The list's context is the Home activity that hosts the drafts screen.
        FragmentActivity main = (FragmentActivity) drafts.getContext();
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        // The first row's preview exits, which drops its draft; the list reloads as the other row is tapped.
        drafts.getChildAt(0).performClick();
        // The draft opens through startActivityForResult.
        Intent preview = shadowOf(main).getNextStartedActivityForResult().intent;
        // The draft is deleted directly, as the preview does when it exits.
        db().deleteDraft(exited);
        // The result starts a reload; runAll completes its background part, but its main-thread
        // part has not run yet when the next row is tapped.
        shadowOf(main).receiveResult(preview, Activity.RESULT_OK, null);
        background.runAll();
        drafts.getChildAt(1).performClick();
        preview = shadowOf(main).getNextStartedActivityForResult().intent;
        // Tapping row 1 during the reload still opens the draft `kept`, not the one that was
        // deleted.
        assertEquals(kept, preview.getIntExtra("draft_id", 0));
        AppStart.runUntil(() -> drafts.getChildCount() == 1);

        // Back from that preview, then out of the screen before the reload runs.
        shadowOf(main).receiveResult(preview, Activity.RESULT_OK, null);
        // The activity is left before the next reload runs, and the background work is finished
        // after that; the test passes if nothing throws.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        background.runAll();
    }

    @Test
    public void studioDropsTheRecordsOfFilesThatAreGone() throws Exception {
        String gone = addMedia("Old", 0, 1000);
        addMedia("Kept", 0, 2000);
        // The first video's file is gone before Studio opens, and Studio also deletes its row from
        // the "videos" table.
        new File(gone).delete();
        FragmentActivity main = openStudio();
        RecyclerView videos = list(main, 0, 1);
        assertEquals(Arrays.asList("Kept"), titles(videos));
        assertEquals(1, DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "videos"));
    }

    /** Opens the preview of a new project of two pictures of the given length and a song, as the picker leaves it. */
    private PreviewActivity openPreview(long seconds) throws Exception {
        // Both singletons are cleared first, so pictures or clips from an earlier test do not join
        // the project.
        RenderRepository.getInstance().clear();
        RenderRepository.getInstance().add(new RenderItem(TestHost.addImage("a.jpg", Color.RED), seconds, TransitionList.getTransition(0)));
        RenderRepository.getInstance().add(new RenderItem(TestHost.addImage("b.jpg", Color.BLUE), seconds, TransitionList.getTransition(0)));
        String song = TestHost.addSong("Song", 3000);
        PlaylistManager.getInstance().clear();
        PlaylistManager.getInstance().add(new Clip("Song", song, 0, 3000));
        // The device's codecs (the host's part): the song decodes to 3 s of mono PCM, the AAC
        // encoder passes it on and the AVC encoder makes 8 bytes a frame.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song), MediaFormat.createAudioFormat("audio/mpeg", 22050, 1), new byte[3 * 22050 * 2]);
        // The extractor's buffer is 3 s × 22050 Hz × 2 bytes a sample = 132300 bytes; the decoder
        // copies each input buffer to its output.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        // The video encoder emits 8 bytes only for buffers that hold data, so an empty buffer
        // yields nothing.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(480 * 480 * 3 / 2, 64, (in, out) -> {
            if (in.hasRemaining()) {
                out.put(new byte[8]);
            }
        }));
        // The preview is built from a plain intent without a draft id, as the picker leaves it.
        return Robolectric.buildActivity(PreviewActivity.class, new Intent(app, PreviewActivity.class)).setup().get();
    }

    /** Save > the resolution at row: the picker, after the tap. */
    private AlertDialog pickResolution(PreviewActivity preview, int row) {
        // Storage is reported as mounted and StatFs is given stats, so storage queries during the
        // save get answers.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 50000, 50000, 50000);
        // Earlier recorded services are cleared, so getNextStartedService after Save returns the
        // export's intent.
        shadowOf(app).clearStartedServices();
        preview.findViewById(R.id.iv_save).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView resolutions = picker.findViewById(R.id.rv_items);
        // The picker fills its list of five resolutions asynchronously.
        AppStart.runUntil(() -> resolutions.getChildCount() == 5);
        resolutions.getChildAt(row).performClick();
        return picker;
    }

    /** Save > the resolution at row > Save: opens the export screen and runs the service it starts. */
    private ServiceController<ExportSlideshowService> save(PreviewActivity preview, int row) {
        confirm(pickResolution(preview, row));
        // The save screen is built from the intent that the preview recorded and is kept in
        // saveScreen.
        saveScreen = Robolectric.buildActivity(SaveActivity.class, shadowOf(preview).getNextStartedActivity()).setup().get();
        // Robolectric does not run a started service, so the export service is created and given
        // its start intent here, as start id 1.
        return Robolectric.buildService(ExportSlideshowService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Runs the main looper until the condition holds: the encoder works on its own threads, in real time. */
    private static void awaitExport(BooleanSupplier done) throws InterruptedException {
        // A 60 s real-time deadline; each round runs only the looper tasks that are due, then
        // sleeps 20 ms so the encoder's threads can progress.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("the export did not get there", done.getAsBoolean());
    }

    /** Waits until the service has stopped and its temp file is gone: nothing is listed and the draft stays. */
    private void assertEndsWithoutVideo(ServiceController<ExportSlideshowService> export) throws InterruptedException {
        // The export's temporary file in the app's image folder.
        File temp = new File(MediaUtils.getImageDir(), "draft_video.mp4");
        // The service has called stopSelf, and the temporary file has been removed.
        awaitExport(() -> shadowOf(export.get()).isStoppedBySelf() && !temp.exists());
        assertTrue(db().getVideosByType(SlideshowDatabase.TYPE_VIDEO).isEmpty());
        assertEquals(1, db().getAllDrafts().size());
    }

    private SlideshowDatabase db() {
        return SlideshowDatabase.getInstance(app);
    }

    private static List<Map<String, Object>> rows(Uri uri) {
        return TestHost.MediaStoreProvider.rows(uri);
    }

    /** The list of Studio's page of the type (0 videos, 1 photos), once it shows count rows. */
    private static RecyclerView list(FragmentActivity main, int type, int count) {
        // The pages are child fragments of the fragment in main_layout, matched by their TYPE_KEY
        // argument.
        for (Fragment page : main.getSupportFragmentManager().findFragmentById(R.id.main_layout).getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt(MediaListFragment.TYPE_KEY) == type) {
                RecyclerView list = page.getView().findViewById(R.id.rv_videos);
                // With a count of 0 this returns after one idle if the list is already empty.
                AppStart.runUntil(() -> list.getChildCount() == count);
                return list;
            }
        }
        throw new AssertionError("no page " + type);
    }

    /** Writes a 2000-byte file. */
    private static String write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2000 zero bytes, the size that the share and detail tests assert.
            out.write(new byte[2000]);
        }
        return file.getPath();
    }

    /**
     * Writes a video (type 0, 5 s, 1280x720) or a photo (type 1) into the output folder and lists
     * it as the export or the photo editor's save does.
     */
    private String addMedia(String title, int type, long createdMs) throws IOException {
        MediaFile media = new MediaFile();
        media.title = title;
        // Videos go to the output folder as "<title>.mp4" through videoPath, and photos as
        // "<title>.jpg".
        media.path = write(new File(type == 0 ? videoPath(title) : MediaUtils.getPhotoEditorDir() + "/" + title + ".jpg"));
        media.duration = 5000;
        media.resolution = "1280x720";
        media.createdAt = createdMs;
        media.type = type;
        db().insertVideo(app, media);
        // Only photos are also added to the media store here.
        if (type == 1) {
            DocumentUtils.addImageToMediaStore(app.getContentResolver(), app, media.path, title);
        }
        return media.path;
    }

    /** Saves a draft of these images with a song as the preview's saveDraft does. */
    private int addDraft(long createdAt, String... images) throws Exception {
        // The row id comes back as a long and is narrowed to int.
        int id = (int) db().insertDraft(new MediaRecord(0, 2, 6000, 0, null, 25, images[0], createdAt));
        for (String image : images) {
            // One effect row per image, in the given order.
            db().insertEffect(new Thumbnail(0, id, 0, image, 3, 0));
        }
        db().insertMusic(new Clip(0, "Song", TestHost.addSong("Song", 3000), 0, 3000, id));
        return id;
    }

    private static String videoPath(String title) {
        return MediaUtils.getPhotoEditorDir() + "/" + title + ".mp4";
    }

    /** Lists these videos, made a second apart in this order, and opens Studio. */
    private FragmentActivity studioWithVideos(String... titles) throws IOException {
        for (int i = 0; i < titles.length; i++) {
            // createdAt is 1000, 2000 and so on, so later titles are newer and are listed first.
            addMedia(titles[i], 0, 1000 * (i + 1));
        }
        return openStudio();
    }

    private static FragmentActivity openStudio() {
        return openStudio(AppStart.startHome());
    }

    /** Home > Studio, once both pages are there. */
    private static FragmentActivity openStudio(FragmentActivity main) {
        main.findViewById(R.id.iv_studio).performClick();
        // Both the video page and the photo page must exist before list can search them.
        AppStart.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof StudioFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.main_layout).getChildFragmentManager().getFragments().size() == 2);
        return main;
    }

    /** Home > More: the list of drafts, once loaded. */
    private RecyclerView openDrafts() {
        FragmentActivity main = AppStart.startHome();
        main.findViewById(R.id.tv_more_draft).performClick();
        AppStart.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof DraftListFragment);
        RecyclerView drafts = main.getSupportFragmentManager().findFragmentById(R.id.main_layout).getView().findViewById(R.id.rv_drafts);
        // The wait ends when the row count matches the database's drafts.
        AppStart.runUntil(() -> drafts.getChildCount() == db().getAllDrafts().size());
        return drafts;
    }

    /** Opens the toolbar's search field. */
    private static SearchView search(FragmentActivity main) {
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding the item opens the field, so the tests can set a query on it.
        search.expandActionView();
        return (SearchView) search.getActionView();
    }

    /** Taps the item of the row's "more" menu. */
    private static void rowMenu(FragmentActivity main, View row, int itemId) {
        row.findViewById(R.id.btn_more).performClick();
        // The popup's content view is searched for the ListView that holds its items.
        ListView items = find(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < items.getCount(); i++) {
            // The loop does not stop at a match; every item with that id is clicked.
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                items.performItemClick(null, i, itemId);
            }
        }
        // The looper runs the click's work before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // A depth-first search that can return the root itself; it returns null when nothing
        // matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.video_title));
        }
        return titles;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
