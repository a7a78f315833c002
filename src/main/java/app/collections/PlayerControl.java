/*
 * Defines the controls of a player that supplies frames as Glide resources looked up or loaded by
 * key, reports duration and position, seeks, sets volume, is released, and pushes ready frames to
 * a registered listener.
 */
package app.collections;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;

public interface PlayerControl {
    interface FrameListener {
        void onFrameReady(@NonNull Resource<?> resource);
    }

    @Nullable
    Resource<?> getFrame(@NonNull Key key);

    @Nullable
    Resource<?> loadFrame(@NonNull Key key, @Nullable Resource<?> resource);

    long getDuration();

    long getPosition();

    void release();

    void seekTo(int position);

    void setPlaybackListener(@NonNull FrameListener frameListener);

    void setVolume(float volume);
}
