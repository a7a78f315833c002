/*
 * Plays one music clip through a single MediaPlayer, offset by the clip's start time. setMusic
 * stores that offset, and prepare synchronously replaces the player, seeks to the offset and
 * registers a completion listener that sets completed. seekTo adds the offset to the caller's
 * progress. A null mediaPlayer means no playable track, and the public methods then do nothing or
 * return -1.
 */
package com.media.soltara.slideshow;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.media.soltara.slideshow.model.Clip;
import com.media.soltara.slideshow.util.Logger;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;
import java.io.IOException;

public class MusicPlayer {

  private static final String TAG = "MusicPlayer";

  private MediaPlayer mediaPlayer;

  private Context context;

  private long startTime;

  public MusicPlayer(Context context) {
    this.context = context;
  }

  /**
   * Progress is relative to the clip start: a startTime of 5000 and a progress of 2000 seek to
   * 7000 ms into the file.
   */
  public void seekTo(long progress) {
    if (mediaPlayer == null) return;
    mediaPlayer.seekTo((int) (startTime + progress));
  }

  public void setMusic(Clip clip) {
    this.startTime = clip.startTime;
    prepare(clip.path);
  }

  private void prepare(String path) {
    // The player of an earlier track is released before it is replaced.
    release();
    mediaPlayer = new MediaPlayer();

    try {
      File file = new File(path);
      // A missing file shows a toast and clears the player, as a failed prepare does.
      if (!file.exists()) {
        Toast.makeText(context,
            R.string.msg_cannot_play_music,
            Toast.LENGTH_SHORT).show();
        mediaPlayer.release();
        mediaPlayer = null;
        return;
      }

      // Cleared for each new track, so isCompleted describes only the current one; it stays true
      // from the end of playback until prepare reaches this line again.
      completed = false;
      mediaPlayer.setDataSource(path);
      mediaPlayer.prepare();
      mediaPlayer.seekTo((int) this.startTime);
      mediaPlayer.setOnCompletionListener(player -> {
        onPlaybackCompleted(player);
      });
    } catch (IOException e) {
      Logger.logError(TAG, "prepare music failed!");
      // Released and cleared so the other methods treat the player as absent.
      mediaPlayer.release();
      mediaPlayer = null;
      e.printStackTrace();
    }
  }

  private boolean completed = false;

  private void onPlaybackCompleted(MediaPlayer player) {
    completed = true;
  }

  /**
   * Seeks to the startTime left by the last setMusic call.
   */
  private void prepareResource(int resource) {
    mediaPlayer = MediaPlayer.create(context, resource);
    mediaPlayer.seekTo((int) this.startTime);
  }

  public int getDuration() {
    if (mediaPlayer != null) {
      return mediaPlayer.getDuration();
    }
    return -1;
  }

  public void pause() {
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
    }
  }

  public void play() {
    // Starts only when not already playing, so repeated play calls don't restart playback.
    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
      mediaPlayer.start();
    }
  }

  public void release() {
    // stop comes before release, and the null check lets release be called again with no effect.
    if (mediaPlayer != null) {
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  public int getCurrentPosition() {
    if (mediaPlayer != null) return mediaPlayer.getCurrentPosition();
    return -1;
  }

  public boolean isCompleted() {
    return completed;
  }

}
