/*
 * Runs the export screen in one of two modes, chosen in onCreate. A first launch with the
 * video_resolution extra builds the service intent and starts the export; any other launch only
 * listens. Both modes then install progressHandler on the main looper for the running export to
 * post to. onProgressMessage turns those messages into progress updates, a finish, or the player
 * fragment. The output path is passed on through the pref_video_export_path preference, so a
 * screen opened later still finds the file the running export writes.
 */
package com.media.soltara.slideshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.media.soltara.slideshow.model.ExportResolution;
import com.media.soltara.slideshow.service.ExportSlideshowService;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PrefUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;

/**
 * The export screen. Opened by PreviewActivity with the project's export extras, it starts
 * ExportSlideshowService; opened again while an export runs (from the notification or from
 * MainActivity), it only shows the progress. The service reports through progressHandler: message
 * 10 carries the percent in arg1 (100 or more when done), message 11 means the export was stopped
 * or failed. The finished video is shown by VideoPlayerFragment.
 */
public class SaveActivity extends AppCompatActivity {
    /** Set while this screen exists; the export service and StopReceiver post to it. */
    public static Handler progressHandler;

    private ProgressBar progressBar;
    private TextView progressText;
    private String videoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.text_progress);
        Intent intent = getIntent();
        // savedInstanceState is null only on a first creation, so rotating the screen does not
        // start a second export. The hasExtra check keeps progress-only launches from starting
        // one.
        if (savedInstanceState == null && intent.hasExtra("video_resolution")) {
            startExport(intent);
        }
        // Read after startExport, which stores the new path first, so a fresh launch reads its own
        // file and a later launch reads the path of the export already running.
        videoPath = PrefUtils.getPreference(this, "pref_video_export_path");
        // Created after the views are bound, so every message finds them. progressHandler is
        // static, so a newer SaveActivity replaces an older one's handler.
        progressHandler = new Handler(Looper.getMainLooper(), this::onProgressMessage);
    }

    /** Starts the export service with the extras it reads, for a new video in the output folder. */
    private void startExport(Intent extras) {
        // Missing extras fall back to ASPECT_1_1 and HEIGHT_720. ExportResolution turns the ratio
        // and height into the width and height sent below.
        ExportResolution size = new ExportResolution(extras.getIntExtra("video_ratio", ExportResolution.ASPECT_1_1),
                extras.getIntExtra("video_resolution", ExportResolution.HEIGHT_720));
        String title = MediaUtils.generateVideoFileName();
        String path = MediaUtils.getPhotoEditorDir() + File.separator + title + ".mp4";
        // Saved before the service starts, so this screen and any later export screen can find the
        // output file.
        PrefUtils.setPreference(this, "pref_video_export_path", path);
        Intent service = new Intent(this, ExportSlideshowService.class);
        service.setAction(ExportSlideshowService.ACTION_START_ENCODE);
        service.putExtra("preview_video_width", PrefUtils.getInt(this, "preview_video_width", 1080));
        service.putExtra("video_width", size.width);
        service.putExtra("video_height", size.height);
        service.putExtra("frame_res_id", extras.getIntExtra("frame_res_id", -1));
        service.putExtra("has_watermark", extras.getBooleanExtra("has_watermark", true));
        service.putExtra("draft_id", extras.getIntExtra("draft_id", 0));
        service.putExtra("video_title", title);
        service.putExtra("video_path", path);
        service.putExtra("background_image_path", extras.getStringExtra("background_image_path"));
        service.putExtra("radius_blur", extras.getIntExtra("radius_blur", 25));
        startService(service);
    }

    private boolean onProgressMessage(Message message) {
        // Message 11 takes precedence and closes the screen. For message 10, arg1 below 100
        // updates the bar and the label, e.g. arg1 42 shows the exporting text followed by 42%.
        // arg1 of 100 or more swaps the progress layout for the player. Returning true marks every
        // message handled.
        if (message.what == 11) {
            finish();
        } else if (message.what == 10 && message.arg1 < 100) {
            progressBar.setProgress(message.arg1);
            progressText.setText(getString(R.string.exporting_video) + " " + message.arg1 + "%");
        } else if (message.what == 10 && videoPath != null) {
            // The title is the file name without .mp4, e.g. a path ending in /Show1.mp4 gives
            // Show1.
            String title = new File(videoPath).getName().replace(".mp4", "");
            findViewById(R.id.layout_progress).setVisibility(View.GONE);
            // The message can arrive after onSaveInstanceState, when commit would throw.
            // commitAllowingStateLoss accepts that this fragment may be lost if the activity is
            // re-created.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout, VideoPlayerFragment.newInstance(title, videoPath))
                    .commitAllowingStateLoss();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cleared on destroy, so this activity is not reached through the static field once it is
        // gone.
        progressHandler = null;
        super.onDestroy();
    }
}
