/*
 * Holds one process-wide list of overlay items behind an eagerly created singleton.
 */
package com.mivitro.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The timed overlays the export draws over the video. Nothing adds any yet, so it stays empty.
 */
public class OverlayRegistry {
    private static final OverlayRegistry instance = new OverlayRegistry();
    private final List<OverlayItem> items = new ArrayList<>();

    public static OverlayRegistry getInstance() {
        return instance;
    }

    /**
     * Hands out the live, unsynchronised list, so a change through it is seen by every caller of
     * getInstance.
     */
    public List<OverlayItem> getItems() {
        return items;
    }
}
