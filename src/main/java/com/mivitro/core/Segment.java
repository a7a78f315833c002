/*
 * Copies an item's values at construction, so later edits to the RenderItem do not reach a Segment
 * that already exists; the transition is copied into a fresh TransitionSpec too.
 */
package com.mivitro.core;

import com.mivitro.core.bmp.JniBitmapHolder;

/**
 * The renderer's copy of one slideshow item (RenderRepository.getSegments): image path, seconds
 * shown, colour filter index and its own TransitionSpec. Once RenderThread queues it, layer holds
 * the picture decoded at the render size.
 */
public class Segment {
    public String path;
    public long durationSec;
    public int effectIndex;
    public TransitionSpec transition;
    public JniBitmapHolder layer;

    public Segment(RenderItem item) {
        path = item.path;
        durationSec = item.duration;
        effectIndex = item.effect;
        transition = new TransitionSpec(item.transition);
    }
}
