/*
 * Runs as a producer for the renderer's frame queue. Callers set the background through the static
 * setBackground before constructing the thread, then call init, setStartIndex and setListener
 * before start, because run reads width, height and startIndex without a lock. The queue Vector is
 * shared, and the thread's own monitor guards the waits on it. stopRendering ends every wait, and
 * the finally block frees whatever bitmaps remain.
 */
package com.mivitro.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.mivitro.core.bmp.JniBitmapHolder;

import java.util.List;
import java.util.Vector;

import app.collections.BaseRecorder;
import app.collections.BitmapUtils;
import app.collections.OverlayBitmaps;
import collections.BlurHelper;

/**
 * Decodes the slideshow's pictures ahead of the renderer. From the start index on, each segment's
 * picture is fitted into the render size over the background (the background picture cropped to
 * fill and blurred, or black), its luma texture is decoded when its transition has one, and the
 * segment is appended to the renderer's queue. The queue holds two segments, the outgoing and the
 * incoming one; the next waits decoded, with this thread waiting on itself, until the renderer
 * retires the first and notifies it. The listener hears once, when the first two are queued.
 * After the last segment the thread waits to be stopped; stopped, it releases what is queued and
 * notifies BaseRecorder.LOCK, on which the stopping renderer waits.
 */
public class RenderThread extends Thread {
    /**
     * The wait loop blocks while the queue holds this many, so at most one more decoded segment
     * sits in pending beyond them.
     */
    private static final int QUEUE_SIZE = 2;
    /**
     * Static staging fields, read under the class lock by the constructor, so each thread keeps
     * the background that was set before it was made, even if setBackground is called again.
     */
    private static String nextBackgroundPath;
    private static int nextBlurRadius;

    private final Context context;
    private final List<Segment> segments;
    private final Vector<Segment> frameQueue;
    private final String backgroundPath;
    private final int blurRadius;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int width;
    private int height;
    private int startIndex;
    private String outputPath;
    private int outputFps;
    /**
     * Volatile because setListener may run on another thread while run copies it into a local once
     * per iteration.
     */
    private volatile RenderCallbacks.RenderListener listener;
    /**
     * Cleared only under this object's lock, but also read without it in the decode loop
     * condition, hence volatile.
     */
    private volatile boolean running = true;

    /** The background picture (null for none) and its blur radius for the threads made after this. */
    public static synchronized void setBackground(String path, int blurRadius) {
        nextBackgroundPath = path;
        nextBlurRadius = blurRadius;
    }

    public RenderThread(Context context, List<Segment> segments, Vector<Segment> frameQueue) {
        this.context = context;
        this.segments = segments;
        this.frameQueue = frameQueue;
        // The same lock as setBackground, so the path and the radius are read as a matched pair.
        synchronized (RenderThread.class) {
            backgroundPath = nextBackgroundPath;
            blurRadius = nextBlurRadius;
        }
    }

    public void init(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    /** The file and frame rate the queued frames are rendered for. */
    public void configureOutput(String path, int fps) {
        outputPath = path;
        outputFps = fps;
    }

    public void setListener(RenderCallbacks.RenderListener listener) {
        this.listener = listener;
    }

    public void stopRendering() {
        // Uses the same monitor as the waits in run, so notifyAll wakes a thread waiting for queue
        // room or for the stop, and it then sees running false.
        synchronized (this) {
            running = false;
            notifyAll();
        }
    }

    @Override
    public void run() {
        Bitmap background = null;
        Segment pending = null;
        try {
            background = createBackground();
            // With startIndex at or beyond the size, nothing is queued, the listener is never
            // called, and the thread goes straight to waiting for the stop.
            for (int i = startIndex; running && i < segments.size(); i++) {
                pending = segments.get(i);
                // Each segment gets its own composited copy of the background, so recycling one
                // layer never touches the shared background bitmap.
                pending.layer = new JniBitmapHolder(compose(pending.path, background));
                TransitionSpec spec = pending.transition;
                // The luma holder lives on the segment's own TransitionSpec, so release can free
                // it together with the segment.
                if (spec.hasLuma) {
                    spec.lumaHolder = new JniBitmapHolder(OverlayBitmaps.decodeFullSize(context, spec.lumaDrawable, width, height));
                }
                synchronized (this) {
                    // A loop rather than a single check: the wake-up may come from stopRendering
                    // or be spurious, so the size is tested again each time.
                    while (running && frameQueue.size() >= QUEUE_SIZE) {
                        wait();
                    }
                    // When stopped while waiting, the decoded segment stays in pending, and the
                    // finally block frees it instead of queuing it.
                    if (!running) {
                        break;
                    }
                    frameQueue.add(pending);
                    // The queue owns the segment now; clearing pending keeps the finally block
                    // from freeing a queued segment a second time.
                    pending = null;
                }
                RenderCallbacks.RenderListener l = listener;
                // Fires once, after the segment at startIndex + 1 is queued; for example, with
                // startIndex 3 it fires after index 4. If only one segment remains from startIndex
                // on, it never fires.
                if (i == startIndex + 1 && l != null) {
                    l.onPrepareBuffer();
                }
            }
            // After the last segment, the thread stays alive so the queued bitmaps remain valid
            // until stopRendering.
            synchronized (this) {
                while (running) {
                    wait();
                }
            }
        } catch (InterruptedException e) {
            // stopThread interrupts a waiting thread; it ends below.
        } finally {
            // Frees the unqueued segment and the shared background first, then every queued
            // segment under the same lock the producer holds when adding.
            release(pending);
            BitmapUtils.recycle(background);
            synchronized (this) {
                for (Segment segment : frameQueue) {
                    release(segment);
                }
                frameQueue.clear();
            }
            // Notified last, after every bitmap is freed and the queue is cleared, so a thread
            // waiting on BaseRecorder.LOCK resumes only after the cleanup.
            synchronized (BaseRecorder.LOCK) {
                BaseRecorder.LOCK.notifyAll();
            }
        }
    }

    /**
     * Starts black at the render size. With a background path that decodes, the picture is cropped
     * to fill and then blurred; a path that fails to decode leaves plain black with no blur.
     */
    private Bitmap createBackground() {
        Bitmap background = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.BLACK);
        if (!TextUtils.isEmpty(backgroundPath) && draw(background, backgroundPath, true)) {
            BlurHelper.blur(context, background, blurRadius, false);
        }
        return background;
    }

    /** A copy of the background with the picture at path fitted in its middle. */
    private Bitmap compose(String path, Bitmap background) {
        // A mutable copy, so the shared background stays untouched; if the picture fails to
        // decode, the layer is just the background.
        Bitmap layer = background.copy(Bitmap.Config.ARGB_8888, true);
        draw(layer, path, false);
        return layer;
    }

    /**
     * Draws the picture at path centred on target, scaled to fill it (crop) or to fit inside it.
     * False when the picture cannot be decoded.
     */
    private boolean draw(Bitmap target, String path, boolean crop) {
        Bitmap picture = OverlayBitmaps.decodeScaled(path, width, height);
        if (picture == null) {
            return false;
        }
        // Example: a decoded 2000x1000 picture drawn into 1080x1920 gives scaleX 0.54 and scaleY
        // 1.92. Fitting takes 0.54, giving 1080x540 with 690 px bars above and below; cropping
        // takes 1.92, giving 3840x1920 with 1380 px cut from each side.
        float scaleX = width / (float) picture.getWidth();
        float scaleY = height / (float) picture.getHeight();
        float scale = crop ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        float w = picture.getWidth() * scale;
        float h = picture.getHeight() * scale;
        // Centred by splitting the spare or overflowing space equally; when cropping, the negative
        // left edge simply draws past the target.
        RectF dst = new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
        new Canvas(target).drawBitmap(picture, null, dst, paint);
        // The decoded picture is freed at once, so only the target keeps its pixels.
        picture.recycle();
        return true;
    }

    private static void release(Segment segment) {
        if (segment == null) {
            return;
        }
        if (segment.layer != null) {
            segment.layer.recycle();
        }
        // Each segment has its own TransitionSpec, so this frees only this segment's luma texture.
        if (segment.transition.lumaHolder != null) {
            segment.transition.lumaHolder.release();
        }
    }
}
