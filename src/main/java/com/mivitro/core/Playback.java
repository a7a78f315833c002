/*
 * Only declares the listener interface, which the preview renderer drives while it prepares, plays
 * and finishes.
 */
package com.mivitro.core;

/**
 * Playback events of the preview renderer.
 */
public class Playback {

    /** Hears the preview's state; called off the UI thread. Positions are in ms. */
    public interface PlaybackListener {
        void onPrepareStarted();

        void onPrepareFinished();

        void onProgress(long positionMs);

        void onPlaybackStarted();

        void onPlaybackEnded();
    }
}
