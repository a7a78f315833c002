/*
 * Exercises the PlaylistManager singleton. setAll replaces earlier clips, each start time sums the
 * lengths of the clips before it, and audio sources mirror each clip's path and trimmed range.
 */
package com.media.soltara.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.media.soltara.slideshow.model.Clip;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import app.collections.AudioSources;

public class PlaylistManagerTest {

    @Test
    public void startTimesAndAudioSourcesFollowTheClips() {
        PlaylistManager playlist = PlaylistManager.getInstance();
        playlist.add(new Clip("old", "/m/old.mp3", 0, 1000));
        playlist.setAll(Arrays.asList(new Clip("a", "/m/a.mp3", 0, 3000), new Clip("b", "/m/b.mp3", 2000, 7000)));
        playlist.add(new Clip("c", "/m/c.mp3", 500, 1500));

        assertEquals(0, playlist.getStartTime(0));
        // a lasts 3000 ms and b lasts 5000 ms (2000 to 7000), so c starts at 8000. The clip added
        // before setAll is gone.
        assertEquals(8000, playlist.getStartTime(2));
        List<AudioSources.AudioSourceInfo> sources = playlist.getAudioSources();
        assertEquals(3, sources.size());
        assertEquals("/m/b.mp3", sources.get(1).source);
        assertEquals(2000, sources.get(1).startMs);
        assertEquals(7000, sources.get(1).endMs);

        playlist.removeAt(0);
        // With a removed, b is first, so c starts after b's 5000 ms.
        assertEquals(5000, playlist.getStartTime(1));
        playlist.clear();
        assertTrue(playlist.getAudioSources().isEmpty());
    }
}
