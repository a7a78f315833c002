/*
 * Mutable holder whose fields RenderRepository's bulk setters edit in place; Segment copies these
 * fields for the renderer.
 */
package com.mivitro.core;

/**
 * One slideshow image: its file, how long it shows in seconds, the transition to the next image
 * and its colour filter id.
 */
public class RenderItem {
    public String path;
    public long duration;
    public Transition transition;
    public int effect;

    public RenderItem(String path, long duration, Transition transition, int effect) {
        this.path = path;
        this.duration = duration;
        this.transition = transition;
        this.effect = effect;
    }

    /**
     * Leaves the colour filter at 0, which FilterAdapter treats as no filter.
     */
    public RenderItem(String path, long duration, Transition transition) {
        this(path, duration, transition, 0);
    }
}
