/*
 * Checks how MusicPlayer manages its MediaPlayer under Robolectric. A clip whose file is missing
 * must leave no player. Switching clips must release the old player and prepare a new one. Each
 * test releases the MusicPlayer at the end.
 */
package com.media.soltara.slideshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.media.soltara.slideshow.model.Clip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    @Test
    public void aMissingFileLeavesNoPlayer() {
        MusicPlayer player = new MusicPlayer(RuntimeEnvironment.getApplication());
        player.setMusic(new Clip("gone", "/no/such/file.mp3", 0, 1000));
        player.play();
        // With no prepared player, the test expects -1 rather than a duration.
        assertEquals(-1, player.getDuration());
        player.release();
    }

    @Test
    public void anotherTrackReleasesThePlayerOfTheOneBefore() throws Exception {
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "song.mp3");
        song.createNewFile();
        // The empty file only has to exist. This registers a 5000 ms length with no preparation
        // delay, so the shadow player can prepare the path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<MediaPlayer> made = new ArrayList<>();
        // Every MediaPlayer built from here on is recorded, so the test can count them and read
        // each one's shadow state.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> made.add(mediaPlayer));
        MusicPlayer player = new MusicPlayer(RuntimeEnvironment.getApplication());
        player.setMusic(new Clip("a", song.getPath(), 0, 1000));
        player.play();
        player.setMusic(new Clip("b", song.getPath(), 1000, 2000));
        assertEquals(2, made.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(made.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(made.get(1)).getState());
        player.release();
    }
}
