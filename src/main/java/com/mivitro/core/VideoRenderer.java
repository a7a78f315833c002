/*
 * Turns public calls into requests that the GL thread handles: seekToClip, seekToTime and
 * onSurfaceCreated only store pendingClip and pendingOffsetMs, and onDrawFrame consumes them by
 * restarting from that item. The inherited playback state (currentIndex, started and startTimeMs)
 * is changed under this object's lock, since pause, resume, release and the GL callbacks are
 * synchronized. Width and height change only at a restart, when a pending resize is taken and the
 * old bitmaps are freed.
 */
package com.mivitro.core;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The preview's renderer: plays RenderRepository's slideshow on a GLSurfaceView at the preview
 * size and tells a Playback.PlaybackListener. Starts and seeks are done on the GL thread at the
 * next frame: the listener hears onPrepareStarted, the render thread decodes from the chosen item
 * and onPrepareFinished follows once two pictures are queued; the clock then runs until pause.
 * The program is rebuilt when the next item's transition or filter differs. No frame overlay or
 * watermark is drawn here: the activity shows the frame over the view.
 */
public class VideoRenderer extends TransitionRenderer implements GLSurfaceView.Renderer {
    /**
     * -1 means no restart is requested; any value of 0 or more is consumed and reset by the next
     * onDrawFrame.
     */
    private volatile int pendingClip = -1;
    private volatile long pendingOffsetMs;
    /**
     * 0 means no pending resize; restart reads both sizes but clears only pendingWidth, which is
     * enough to mark the resize as taken.
     */
    private volatile int pendingWidth;
    private volatile int pendingHeight;
    private volatile String backgroundPath;
    private volatile int blurRadius;
    private boolean paused;
    private long pausedAtMs;
    /**
     * Set by release; from then on onDrawFrame returns before touching GL.
     */
    private boolean released;
    /**
     * The transition body and filter the current program was built for, compared in
     * useSegmentProgram to skip rebuilds.
     */
    private String programBody;
    private int programEffect;

    public VideoRenderer(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
    }

    /** The background picture (null for none) and its blur radius, used from the next start. */
    public void setBackground(String path, int blurRadius) {
        backgroundPath = path;
        this.blurRadius = blurRadius;
    }

    public void bindActivity(Playback.PlaybackListener listener) {
        setListener(listener);
    }

    /** The position in the slideshow, in ms. */
    public long getPosition() {
        return getPositionMs();
    }

    public synchronized void pause() {
        if (started) {
            started = false;
            paused = true;
            // Wall-clock time of the pause, so resume can shift the start time by how long the
            // pause lasted.
            pausedAtMs = System.currentTimeMillis();
        }
    }

    public void play() {
        resume();
    }

    /** Runs the clock again from where pause stopped it. */
    public synchronized void resume() {
        if (paused) {
            paused = false;
            // Example: started at 10000, paused at 15000 and resumed at 18000, so startTimeMs
            // becomes 13000 and the elapsed time is still 5000 ms.
            startTimeMs += System.currentTimeMillis() - pausedAtMs;
            started = true;
        }
        // Reports whenever the clock runs afterwards, including when it was already running; if
        // nothing was started or paused, it stays silent.
        if (started && listener != null) {
            listener.onPlaybackStarted();
        }
    }

    /** True once the last transition has been played. */
    public boolean isCompleted() {
        return endOfStream;
    }

    /** Restarts at the start of the item; the last item only ends the transition before it. */
    public void seekToClip(int index) {
        seek(index, 0);
    }

    /** Restarts at the item playing at ms, that far into it; at or past the end, at the last transition. */
    public void seekToTime(long ms) {
        RenderRepository repository = RenderRepository.getInstance();
        int index = 0;
        // Stops at size - 2, the last item that can start a transition. Example: with durations 3,
        // 5, 4 and 6 s and ms 9000, the starts 3000 and 8000 both pass and the loop ends at index
        // 2 with offset 1000 ms.
        while (index < repository.size() - 2 && repository.getStartTimeOf(index + 1) <= ms) {
            index++;
        }
        long offsetMs = ms - repository.getStartTimeOf(index);
        // With ms 20000 in that example, the offset of 12000 is not below 4000, so play restarts
        // at index 2 from its beginning.
        seek(index, offsetMs < repository.getItem(index).duration * MS_PER_SECOND ? offsetMs : 0);
    }

    /** The render size from the next start. */
    public void resize(int width, int height) {
        pendingWidth = width;
        pendingHeight = height;
    }

    /** Stops the render thread and frees the bitmaps; nothing is drawn after this. */
    public synchronized void release() {
        released = true;
        stopThread();
        recycleBitmaps();
    }

    @Override
    public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context has no textures or program: start again at the current item.
        texturesCreated = false;
        // A negative pendingClip means no seek is waiting, so one is queued at the current item; a
        // seek that is already waiting runs instead.
        if (pendingClip < 0) {
            seek(currentIndex, 0);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if (released) {
            return;
        }
        int clip = pendingClip;
        // A restart takes priority over a program switch, and either one happens before this frame
        // is cleared and drawn.
        if (clip >= 0) {
            pendingClip = -1;
            restart(clip, pendingOffsetMs);
        } else if (segmentAdvanced) {
            segmentAdvanced = false;
            useSegmentProgram(false);
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        stepPlayback();
    }

    private void seek(int index, long offsetMs) {
        pendingOffsetMs = offsetMs;
        pendingClip = index;
    }

    private void restart(int index, long offsetMs) {
        if (listener != null) {
            listener.onPrepareStarted();
        }
        stopThread();
        // A pending resize is applied only here, after the render thread is stopped, and the
        // bitmaps are recycled along with it.
        if (pendingWidth > 0) {
            width = pendingWidth;
            height = pendingHeight;
            pendingWidth = 0;
            recycleBitmaps();
        }
        // Clamped to 0..size-2 because an item needs a next one to transition into; for example,
        // index 5 with 4 items becomes 2.
        currentIndex = Math.max(0, Math.min(index, segments.size() - 2));
        prepareOffsetMs = offsetMs;
        started = false;
        paused = false;
        endOfStream = false;
        segmentAdvanced = false;
        startTimeMs = 0;
        lastDrawTimeMs = 0;
        // true forces a rebuild even when the body and the filter match the last program.
        useSegmentProgram(true);
        // Staged before playback starts, so a RenderThread constructed after this reads these
        // values.
        RenderThread.setBackground(backgroundPath, blurRadius);
        startPlaybackAt(currentIndex);
    }

    /** Takes the current item's transition, and rebuilds the program when it or the filter differ. */
    private void useSegmentProgram(boolean always) {
        Segment segment = segments.get(currentIndex);
        currentTransition = segment.transition;
        // Example: two items with the same body and filter 0 keep the program, while filter 3 on
        // the next item rebuilds it.
        if (always || !currentTransition.transitionBody.equals(programBody) || segment.effectIndex != programEffect) {
            programBody = currentTransition.transitionBody;
            programEffect = segment.effectIndex;
            release(false);
            initGlResources();
        }
    }
}
