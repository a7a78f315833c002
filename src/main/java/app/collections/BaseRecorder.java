/*
 * Runs an export as a fixed sequence on one worker thread. The steps are: check the segment files,
 * encode the audio, set up an EGL display, context and pbuffer, and open the subclass's encoder.
 * It then loops, waiting for the render thread to queue two pictures and rendering one frame from
 * them, until renderFrame stops returning 1. record reads the setters' fields on the worker
 * without locking, so every setter must be called before startRecording. The stopped flag is
 * shared by stopCapture, the loop, the audio step and the final report. Every path ends in the
 * finally block.
 */
package app.collections;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.mivitro.core.RenderRepository;
import com.mivitro.core.RenderThread;
import com.mivitro.core.Segment;
import com.mivitro.core.TransitionRenderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The export's recorder: renders RenderRepository's slideshow off screen (an EGL pbuffer at the
 * video size), frame by frame at the frame rate, into the encoder of the subclass, with the music
 * encoded beside it. It runs on its own thread and tells the Context it was made with, when that is
 * a VideoRecorder.ProgressListener: onProgress(p < 100, false) as frames go, (100, true) once the
 * file is complete, (100, false) on failure; after stopCapture it tells nothing more.
 */
public abstract class BaseRecorder extends TransitionRenderer {
    /** The lock on which a stopping renderer waits until its render thread has ended. */
    public static final Object LOCK = new Object();
    private static final String TAG = "BaseRecorder";
    private static final long WAIT_MS = 10;
    private static final int[] CONFIG_ATTRIBS = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
    /**
     * This is null when the Context is not a listener, and report then does nothing.
     */
    private final VideoRecorder.ProgressListener progressListener;
    /**
     * stopCapture sets this flag. The loop, awaitPictures and EncodedAudio.encode all read it, so
     * a stop also ends the audio step.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    protected int bitrate;
    private int audioBitrate;
    private int sampleRate;
    private List<AudioSources.AudioSourceInfo> audioSources = new ArrayList<>();
    private String backgroundPath;
    private int blurRadius;
    /**
     * startRecording sets this thread and stopCapture joins it.
     */
    private Thread worker;

    protected BaseRecorder(Context context) {
        super(context);
        progressListener = context instanceof VideoRecorder.ProgressListener ? (VideoRecorder.ProgressListener) context : null;
    }

    /** The width the overlays were laid out at. */
    public void setPreviewWidth(int width) {
        setReferenceWidth(width);
    }

    public void setWatermarkEnabled(boolean enabled) {
        showWatermark = enabled;
    }

    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The frame drawn over the video (a FrameSpec position, -1 for none). */
    public void setFrameResId(int framePosition) {
        setFramePosition(framePosition);
    }

    /** Bitrates in bit/s, frames a second, and the audio's sample rate. */
    public void configure(int videoBitrate, int fps, int audioBitrate, int sampleRate) {
        bitrate = videoBitrate;
        frameRate = fps;
        this.audioBitrate = audioBitrate;
        this.sampleRate = sampleRate;
    }

    public void setAudioSources(List<AudioSources.AudioSourceInfo> sources) {
        audioSources = sources;
    }

    /** The background picture (null for none) and its blur radius. */
    public void setBackgroundImage(String path, int blurRadius) {
        backgroundPath = path;
        this.blurRadius = blurRadius;
    }

    /** Starts recording to the MP4 file at outputPath on the recorder's thread and returns. */
    public void startRecording(final String outputPath) {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                record(outputPath);
            }
        }, TAG);
        worker.start();
    }

    /** Ends the recording early, if it runs, and returns once everything is released. */
    public void stopCapture() {
        stopped.set(true);
        // A thread joining itself would wait forever. For example, a listener that calls
        // stopCapture from onProgress is running on the worker, since report is called there.
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller. The worker still ends on its own
                // once it sees the stopped flag.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Opens the encoder on the file at path for the set size, bitrate and frame rate, with audio (null for none). */
    protected abstract void openEncoder(String path, EncodedAudio audio) throws IOException;

    /** With finish, completes the file (true when done); closes the encoder either way. */
    protected abstract boolean closeEncoder(boolean finish);

    private void record(String path) {
        EGLDisplay display = null;
        EGLContext eglContext = null;
        EGLSurface surface = null;
        boolean opened = false;
        boolean complete = false;
        try {
            // A missing picture fails the export before GL or the encoder is touched.
            for (Segment segment : segments) {
                if (!new File(segment.path).isFile()) {
                    throw new FileNotFoundException(segment.path);
                }
            }
            long durationMs = RenderRepository.getInstance().getTotalDuration();
            // Used for progress only. For example, 12000 ms at 30 fps gives 360 frames.
            long totalFrames = durationMs * frameRate / 1000;
            if (totalFrames <= 0) {
                // A single picture has no transition: the render thread would never be ready.
                throw new IOException("Nothing to record");
            }
            // The music is encoded first, for the whole length in microseconds. It is given the
            // stopped flag so that a stop can end it early.
            EncodedAudio audio = audioSources.isEmpty() ? null : EncodedAudio.encode(audioSources, durationMs * 1000, audioBitrate, sampleRate, stopped);
            // A stop during the audio step leaves here. The finally block then deletes the file
            // and, because stopped is set, reports nothing.
            if (stopped.get()) {
                return;
            }
            // A GL context is current on only one thread, so every GL call from here on must stay
            // on this worker.
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            EGLConfig[] configs = new EGLConfig[1];
            // Asks for one config with 8-bit RGBA, OpenGL ES 2 and pbuffer support.
            EGL14.eglChooseConfig(display, CONFIG_ATTRIBS, 0, configs, 0, 1, new int[1], 0);
            eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // An off-screen surface at the video size; nothing is drawn to the screen.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
            if (!EGL14.eglMakeCurrent(display, surface, surface, eglContext)) {
                throw new IOException("No GL context: EGL error " + EGL14.eglGetError());
            }
            GLES20.glViewport(0, 0, width, height);
            // The encoder opens only after GL is ready. opened tells the finally block to close it
            // if anything after this point throws.
            openEncoder(path, audio);
            opened = true;
            // initGlResources builds the program of the current transition, so the first segment's
            // transition must be set before it.
            currentTransition = segments.get(0).transition;
            initGlResources();
            RenderThread.setBackground(backgroundPath, blurRadius);
            setOutput(path, frameRate);
            startRender(null);
            // The loop runs while renderFrame returns 1. Only a final status of 0 with no stop
            // asks closeEncoder to finish the file.
            int status = 1;
            long frames = 0;
            int reported = -1;
            while (status == 1 && awaitPictures()) {
                if (segmentAdvanced) {
                    // The next transition and filter need their program.
                    segmentAdvanced = false;
                    currentTransition = segments.get(currentIndex).transition;
                    release(false);
                    initGlResources();
                }
                status = renderFrame(true);
                // The percentage is capped at 99, so only the final report ever sends 100. For
                // example, frame 180 of 360 gives 50, and frame 361 of 360 still gives 99.
                int percent = (int) Math.min(99, ++frames * 100 / totalFrames);
                // Only a rise is reported, so onProgress is called at most 100 times during the
                // loop.
                if (status == 1 && percent > reported) {
                    reported = percent;
                    report(percent, false);
                }
            }
            // Cleared before closing, so that a throw inside closeEncoder does not make the
            // finally block close the encoder a second time.
            opened = false;
            // complete is true only when the encoder confirms that the file is finished.
            complete = closeEncoder(status == 0 && !stopped.get());
        } catch (Exception e) {
            Log.e(TAG, "Recording failed", e);
        } finally {
            // Success, failure and stop all clean up in this order: render thread, GL resources,
            // encoder, EGL objects, then the file.
            stopThread();
            release(true);
            if (opened) {
                closeEncoder(false);
            }
            if (display != null) {
                // Unbinds the context before destroying the surface and context, then drops this
                // thread's EGL state and the display.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, eglContext);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(display);
            }
            // An unfinished file is removed, whether the export failed or was stopped.
            if (!complete) {
                new File(path).delete();
            }
            // A stopped, incomplete export sends nothing; a failure sends (100, false).
            if (complete || !stopped.get()) {
                report(100, complete);
            }
        }
    }

    /**
     * Waits until the render thread has queued the outgoing and the incoming picture; false when
     * stopped or when the render thread ended first.
     */
    private boolean awaitPictures() throws InterruptedException {
        // Waits on the render thread's monitor with a 10 ms timeout, so a stop or the thread's end
        // is noticed even when no notify comes.
        synchronized (renderThread) {
            while (frameQueue.size() < 2 && !stopped.get() && renderThread.isAlive()) {
                renderThread.wait(WAIT_MS);
            }
            return frameQueue.size() >= 2 && !stopped.get();
        }
    }

    private void report(int percentage, boolean completed) {
        if (progressListener != null) {
            progressListener.onProgress(percentage, completed);
        }
    }
}
