/*
 * Keeps a fixed table of frame overlays whose list index is the frame id; each entry names up to
 * five drawables, and a zero id means that piece is not drawn.
 */
package com.mivitro.core;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.Arrays;
import java.util.List;

/**
 * A frame overlay, by its position in getAll(): a drawable stretched over the whole picture and
 * bars along its edges (top and bottom fitted to the width, left and right to the height). 0 leaves
 * a part out; entry 0 is no frame.
 */
public class FrameSpec {
    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw. Entry 0 draws
     * nothing because every id is zero, and entry 4 combines all four edge bars without the full
     * overlay.
     */
    private static final List<FrameSpec> all = Arrays.asList(
            new FrameSpec(0, 0, 0, 0, 0),
            new FrameSpec(R.drawable.frame_full, 0, 0, 0, 0),
            new FrameSpec(0, R.drawable.frame_top, R.drawable.frame_bottom, 0, 0),
            new FrameSpec(0, 0, 0, R.drawable.frame_left, R.drawable.frame_right),
            new FrameSpec(0, R.drawable.frame_top, R.drawable.frame_bottom, R.drawable.frame_left, R.drawable.frame_right));

    public final int fullOverlay;
    public final int topOverlay;
    public final int bottomOverlay;
    public final int leftOverlay;
    public final int rightOverlay;

    public FrameSpec(int fullOverlay, int topOverlay, int bottomOverlay, int leftOverlay, int rightOverlay) {
        this.fullOverlay = fullOverlay;
        this.topOverlay = topOverlay;
        this.bottomOverlay = bottomOverlay;
        this.leftOverlay = leftOverlay;
        this.rightOverlay = rightOverlay;
    }

    /**
     * Returns the shared table itself, so a set on it would change every later lookup.
     */
    public static List<FrameSpec> getAll() {
        return all;
    }
}
