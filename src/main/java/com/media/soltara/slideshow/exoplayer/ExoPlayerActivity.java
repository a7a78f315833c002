/*
 * Plays one video with the platform's VideoView and a MediaController anchored to it. onCreate
 * sets the controller and the start-on-prepare listener before the path, so both are in place when
 * loading of the path begins.
 */
package com.media.soltara.slideshow.exoplayer;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.media.soltara.slideshow.util.PreferenceKeys;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * Plays the video file of the "video_path" extra full screen with the standard media controls,
 * starting as soon as it is ready. "video_title" names the screen.
 */
public class ExoPlayerActivity extends AppCompatActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        setTitle(getIntent().getStringExtra(PreferenceKeys.VIDEO_TITLE));
        videoView = findViewById(R.id.video_view);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(player -> videoView.start());
        videoView.setVideoPath(getIntent().getStringExtra(PreferenceKeys.VIDEO_PATH));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses playback whenever the screen leaves the foreground.
        videoView.pause();
    }
}
