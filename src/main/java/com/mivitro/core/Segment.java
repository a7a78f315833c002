package com.mivitro.core;

/**
 * The renderer's copy of one slideshow item (RenderRepository.getSegments): image path, seconds
 * shown, colour filter index and its own TransitionSpec.
 */
public class Segment {
    public String path;
    public long durationSec;
    public int effectIndex;
    public TransitionSpec transition;

    public Segment(RenderItem item) {
        path = item.path;
        durationSec = item.duration;
        effectIndex = item.effect;
        transition = new TransitionSpec(item.source);
    }
}
