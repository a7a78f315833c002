package com.media.soltara.slideshow;

import static org.junit.Assert.assertEquals;

import com.media.soltara.slideshow.model.Clip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    @Test
    public void aMissingFileLeavesNoPlayer() {
        MusicPlayer player = new MusicPlayer(RuntimeEnvironment.getApplication());
        player.setMusic(new Clip("gone", "/no/such/file.mp3", 0, 1000));
        player.play();
        assertEquals(-1, player.getDuration());
        player.release();
    }
}
