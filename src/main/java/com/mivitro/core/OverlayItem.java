/*
 * Fields only, with no checks: nothing here keeps startMs before endMs or ties active to them.
 */
package com.mivitro.core;

import com.xiaopo.flying.sticker.Sticker;

/**
 * A sticker or text drawn over the video from startMs to endMs; active while it is on the picture.
 */
public class OverlayItem {
    public Sticker layer;
    public long startMs;
    public long endMs;
    public boolean active;
}
