/*
 * Only holds the single-method listener that RenderThread calls after it queues its second
 * segment.
 */
package com.mivitro.core;

/**
 * Callbacks of the render thread to its renderer.
 */
public class RenderCallbacks {

    /** Hears when the first two segments are queued, so drawing can start. */
    public interface RenderListener {
        void onPrepareBuffer();
    }
}
