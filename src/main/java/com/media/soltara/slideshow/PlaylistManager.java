/*
 * Holds the slideshow's music clips in one process-wide list. Every caller reaches the same list
 * through getInstance, and getClips hands out that list itself, so changes made through it are
 * seen everywhere. No access is synchronised.
 */
package com.media.soltara.slideshow;

import com.media.soltara.slideshow.model.Clip;

import java.util.ArrayList;
import java.util.List;

import app.collections.AudioSources;

/**
 * The slideshow's music: clips played one after another, shared by the preview, its track list,
 * the draft and the export.
 */
public class PlaylistManager {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final PlaylistManager instance = new PlaylistManager();
    private final List<Clip> clips = new ArrayList<>();

    public static PlaylistManager getInstance() {
        return instance;
    }

    /** Replaces the clips with these. */
    public void setAll(List<Clip> list) {
        clips.clear();
        clips.addAll(list);
    }

    public void add(Clip clip) {
        clips.add(clip);
    }

    public Clip get(int index) {
        return clips.get(index);
    }

    public void removeAt(int index) {
        clips.remove(index);
    }

    public void clear() {
        clips.clear();
    }

    public int size() {
        return clips.size();
    }

    public boolean isEmpty() {
        return clips.isEmpty();
    }

    /** The live list. */
    public List<Clip> getClips() {
        return clips;
    }

    /** Where the clip starts in the slideshow, in ms: the durations of the clips before it. */
    public long getStartTime(int index) {
        // Sums into a long. Index 0 gives 0; index 2 with clips of 3000 and 5000 ms gives 8000. An
        // index above size throws.
        long ms = 0;
        for (int i = 0; i < index; i++) {
            ms += clips.get(i).duration;
        }
        return ms;
    }

    /** The clips as the encoder's audio input, in order: file and the part of it to play. */
    public List<AudioSources.AudioSourceInfo> getAudioSources() {
        // A new list on each call, so edits to the playlist made later do not reach a list already
        // handed out. The Clip fields are read at call time.
        List<AudioSources.AudioSourceInfo> sources = new ArrayList<>();
        for (Clip clip : clips) {
            sources.add(new AudioSources.AudioSourceInfo(clip.path, clip.startTime, clip.endTime));
        }
        return sources;
    }
}
