package com.mivitro.core;

/**
 * One slideshow image: its file, how long it shows in seconds, the transition to the next image
 * and its colour filter id.
 */
public class RenderItem {
    public String path;
    public long duration;
    public Transition source;
    public int effect;

    public RenderItem(String path, long duration, Transition source, int effect) {
        this.path = path;
        this.duration = duration;
        this.source = source;
        this.effect = effect;
    }

    public RenderItem(String path, long duration, Transition source) {
        this(path, duration, source, 0);
    }
}
