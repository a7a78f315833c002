/*
 * Renders transitions between consecutive image segments with OpenGL ES: a fragment shader built
 * from a native template blends a "from" and a "to" texture by a progress uniform, with an overlay
 * texture for frames, overlay items and watermark. A RenderThread fills the shared frameQueue with
 * prepared segments, and the renderer draws the first two queued entries. drawAndEncode advances
 * progress by counted frames for encoding, while stepPlayback advances it by wall-clock time for
 * preview. When a segment finishes, either path removes the queue head, calls notifyAll under the
 * renderThread monitor and moves currentIndex on. initGlResources must run on the GL thread once
 * width and height hold the output size, and a render thread must have been started before either
 * draw path synchronizes on it.
 */
package com.mivitro.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.util.Log;

import com.mivitro.core.bmp.JniBitmapHolder;
import com.mivitro.jninative.XRender;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Vector;

import app.collections.BaseRecorder;
import app.collections.GlHelper;
import app.collections.OverlayBitmaps;
import app.collections.ShaderSources;

/**
 * width and height are not assigned in this class, so they must hold the output size before
 * initGlResources, createOverlayBitmap or a render thread start reads them.
 */
public abstract class TransitionRenderer {
    private static final boolean DEBUG_ENABLED=false;
    private static final String LOG_TAG = "TransitionRenderer";
    protected static final int PREPARE_TIMEOUT_MS = 5000;
    protected static final int MS_PER_SECOND = 1000;
    /**
     * In stepPlayback a segment of D seconds ramps progress from 1000 ms to D*1000-500 ms, holds
     * at 1 for these 500 ms, then advances after D*1000 ms.
     */
    protected static final int SEGMENT_OVERLAP_MS = 500;
    protected int height;
    protected int width;
    private FloatBuffer vertexBuffer;
    protected float[] vertexCoords;
    private final String vertexShaderSource;
    private final String fragmentShaderTemplate;
    protected Context context;
    protected TransitionSpec currentTransition;
    protected long startTimestamp;
    /**
     * Sent to the "progress" uniform each draw and kept between 0 and 1 by both draw paths.
     */
    protected float transitionProgress = 0.0f;
    protected int progressLocation;
    public static final int INVALID_INDEX = -1;
    /**
     * Each handle is a one-element array because glGenTextures and glDeleteTextures take an array
     * and offset.
     */
    private final int[] lumaTextureHandles = new int[1];
    protected final int[] toTextureHandles = new int[1];
    protected final int[] fromTextureHandles = new int[1];
    protected final int[] frameXTextureHandles = new int[1];
    protected final int[] videoTextureHandles = new int[1];
    /**
     * Read by createProgram and setupTextures, so it has to be set before initGlResources to get
     * the video footer and texture unit 4.
     */
    protected boolean useVideoTexture = false;
    /**
     * Index into segments whose duration times the current transition; a segment advance moves it
     * on by one.
     */
    protected int currentIndex = 0;
    /**
     * Frames per second used by drawAndEncode to turn segment durations and overlay times into
     * frame counts.
     */
    protected int frameRate = 30;
    /**
     * Uploaded to texture unit 3 on every draw; updateOverlays repaints it from the active overlay
     * items with frameBitmap on top.
     */
    private Bitmap overlayBitmap;
    /**
     * Holds the frame pieces and the watermark, drawn at full output size on a transparent
     * background.
     */
    private Bitmap frameBitmap;
    protected int program;
    private int vertexShader;
    private int fragmentShader;
    /**
     * Index into FrameSpec.getAll(); INVALID_INDEX leaves the frame bitmap without frame pieces.
     */
    private int framePosition = -1;
    /**
     * Playback position in milliseconds, compared with overlay item times and reported to the
     * listener.
     */
    protected long positionMs = 0;
    // Background render thread
    protected RenderThread renderThread;
    /**
     * Shared with the RenderThread, which adds prepared segments; entry 0 is drawn as "from",
     * entry 1 as "to".
     */
    protected Vector<Segment> frameQueue;
    protected List<Segment> segments;
    protected Playback.PlaybackListener listener;
    /**
     * Set by the prepare callback; until then stepPlayback draws but does not advance time or
     * progress.
     */
    protected boolean started = false;

    // Timestamps for manual time tracking
    protected long startTimeMs = 0;
    /**
     * Elapsed time, relative to startTimeMs, at which positionMs was last advanced.
     */
    protected long lastDrawTimeMs = 0;

    // Indicates when no more segments are available
    protected boolean endOfStream = false;

    protected boolean showWatermark = false;
    // Offset used when resuming playback after prepare
    protected long prepareOffsetMs;
    /**
     * outputPath and outputFps are passed to RenderThread.configureOutput when a thread is
     * created.
     */
    private String outputPath = null;
    private int outputFps = 25;
    /**
     * Set to true whenever a segment is removed in a draw path; nothing in this class clears it.
     */
    protected boolean segmentAdvanced = false;
    /**
     * Width that overlay item layers are laid out for; an output width of 720 gives a scale of
     * 720/1080 = 0.667 in recording mode.
     */
    private int referenceWidth = 1080;

    public void disableWatermark(final boolean showWatermark) {
        this.showWatermark = false;
    }

    public TransitionRenderer(Context context) {
        this.context = context;
        this.transitionProgress = 0.0F;
        // The coordinates are later read as two floats per vertex and drawn as six vertices, two
        // triangles.
        this.vertexCoords = GlHelper.createVertexCoords();
        // Index 0 holds the vertex shader and index 1 a fragment template with three %s slots
        // filled in createProgram.
        String[] src = XRender.getStringShader();
        this.vertexShaderSource = src[0];
        this.fragmentShaderTemplate = src[1];
        this.frameQueue = new Vector<>();
        this.segments = RenderRepository.getInstance().getSegments();
        this.currentIndex = 0;
        // currentTransition is null when there are no segments. setupTextures and drawFrame
        // dereference it without a check.
        this.currentTransition = this.segments.isEmpty() ? null : segments.get(currentIndex).transition;
    }

    /**
     * The order matters: the vertex buffer must exist before attributes point at it, and glUniform
     * calls in setUniforms and setupTextures apply only to the program made current by
     * glUseProgram.
     */
    protected void initGlResources() {
        createOverlayBitmap();
        createVertexBuffer();
        createProgram();
        GLES20.glUseProgram(program);
        bindVertexAttributes();
        setUniforms();
        setupTextures();
    }

    private void bindVertexAttributes() {
        int positionAttrib = GLES20.glGetAttribLocation(program, "position");
        // The pointer refers to the client-side direct buffer, so vertexBuffer has to stay alive
        // while drawing; release drops it.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
    }

    /**
     * All three ratio uniforms get the same width to height ratio; 1920 by 1080 gives 1.778, and
     * the float cast avoids integer division.
     */
    private void setUniforms() {

        // The location is cached because drawFrame updates progress on every frame.
        progressLocation = GLES20.glGetUniformLocation(program, "progress");
        GLES20.glUniform1f(progressLocation, 0.0f);

        int ratioLocation = GLES20.glGetUniformLocation(program, "ratio");
        GLES20.glUniform1f(ratioLocation, (float) width / height);

        int fromRLocation = GLES20.glGetUniformLocation(program, "_fromR");
        GLES20.glUniform1f(fromRLocation, (float) width / height);

        int toRLocation = GLES20.glGetUniformLocation(program, "_toR");
        GLES20.glUniform1f(toRLocation, (float) width / height);
    }

    /**
     * Handles are generated only on the first call, but storage is reallocated at width x height
     * on every call. The units are fixed: 0 from, 1 to, 2 luma, 3 frameX, 4 the external video
     * texture. The samplers go to the program in use, and currentTransition must be non-null.
     */
    private void setupTextures() {
        int samplerLocation;
        if (!this.texturesCreated) {
            GLES20.glGenTextures(1, this.fromTextureHandles, 0);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.fromTextureHandles[0]);
        GlHelper.checkGlError();
        // Null data only reserves width x height RGBA storage; real pixels come from
        // GLUtils.texImage2D in drawFrame.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        samplerLocation = GLES20.glGetUniformLocation(this.program, "from");
        GLES20.glUniform1i(samplerLocation, 0);

        if (!this.texturesCreated) {
            GLES20.glGenTextures(1, this.toTextureHandles, 0);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.toTextureHandles[0]);
        GlHelper.checkGlError();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        samplerLocation = GLES20.glGetUniformLocation(this.program, "to");
        GLES20.glUniform1i(samplerLocation, 1);

        // The luma unit is set up only when the transition uses a luma mask.
        if (this.currentTransition.hasLuma) {
            if (!this.texturesCreated) {
                GLES20.glGenTextures(1, this.lumaTextureHandles, 0);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.lumaTextureHandles[0]);
            GlHelper.checkGlError();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            samplerLocation = GLES20.glGetUniformLocation(this.program, "luma");
            GLES20.glUniform1i(samplerLocation, 2);
        }


        if (!this.texturesCreated) {
            GLES20.glGenTextures(1, this.frameXTextureHandles, 0);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.frameXTextureHandles[0]);
        GlHelper.checkGlError();
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, this.width, this.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        samplerLocation = GLES20.glGetUniformLocation(this.program, "frameX");
        GLES20.glUniform1i(samplerLocation, 3);

        // The external texture gets no storage here, since an external OES texture takes its
        // content from its producer rather than from uploads.
        if (useVideoTexture) {
            if (!this.texturesCreated) {
                GLES20.glGenTextures(1, this.videoTextureHandles, 0);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.videoTextureHandles[0]);
            GlHelper.checkGlError();
            samplerLocation = GLES20.glGetUniformLocation(this.program, "videoTexture");
            GLES20.glUniform1i(samplerLocation, 4);
        }

        texturesCreated = true;
    }

    /**
     * Cleared by release(true), so the next setupTextures generates new handles for the deleted
     * textures.
     */
    boolean texturesCreated = false;

    /**
     * The chosen frame shows only once the overlay bitmap is rebuilt, as the comment in
     * createOverlayBitmap explains.
     */
    public void setFramePosition(int framePosition) {
        this.framePosition = framePosition;
        createOverlayBitmap();
    }

    /**
     * The stored width feeds the scale computed in updateOverlays for recording.
     */
    public void setReferenceWidth(int px) {
        referenceWidth = px;
    }

    /**
     * Top and left pieces are drawn at the top-left corner, the bottom piece against the bottom
     * edge and the right piece against the right edge; with a height of 1920 a 300 px bottom piece
     * lands at y = 1620.
     */
    private void buildFrameBitmap() {
        // === Tạo bitmap trong suốt ===
        frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frameBitmap.eraseColor(Color.argb(0, 0, 0, 0));
        Canvas canvas = new Canvas(frameBitmap);
        if (framePosition != INVALID_INDEX) {
            FrameSpec spec = FrameSpec.getAll().get(framePosition);
            // A resource id above zero marks a piece as present; zero or less skips it.
            if (spec.fullOverlay > 0)
                canvas.drawBitmap(OverlayBitmaps.decodeFullSize(context, spec.fullOverlay, width, height), 0, 0, null);

            if (spec.topOverlay > 0) {
                Bitmap bmp = OverlayBitmaps.decodeWidthFit(context, spec.topOverlay, width);
                canvas.drawBitmap(bmp, 0, 0, null);
            }

            if (spec.bottomOverlay > 0) {
                Bitmap bmp = OverlayBitmaps.decodeWidthFit(context, spec.bottomOverlay, width);
                canvas.drawBitmap(bmp, 0, canvas.getHeight() - bmp.getHeight(), null);
            }

            if (spec.leftOverlay > 0) {
                Bitmap bmp = OverlayBitmaps.decodeHeightFit(context, spec.leftOverlay, height);
                canvas.drawBitmap(bmp, 0, 0, null);
            }

            if (spec.rightOverlay > 0) {
                Bitmap bmp = OverlayBitmaps.decodeHeightFit(context, spec.rightOverlay, height);
                canvas.drawBitmap(bmp, canvas.getWidth() - bmp.getWidth(), 0, null);
            }
        }


        if (showWatermark) {
            int logoResId = Drawables.LogoResIds.defaultLogo;
            // The logo is picked by exact output height; any height other than 480, 1080, 1440 or
            // 2160 keeps the default logo, drawn at the bottom-right corner.
            switch (height) {
                case 480:
                    logoResId = Drawables.LogoResIds.logo480;
                    break;
                case 1080:
                    logoResId = Drawables.LogoResIds.logo1080;
                    break;
                case 1440:
                    logoResId = Drawables.LogoResIds.logo1440;
                    break;
                case 2160:
                    logoResId = Drawables.LogoResIds.logo2160;
                    break;
            }

            Bitmap logo = BitmapFactory.decodeResource(context.getResources(), logoResId);
            canvas.drawBitmap(logo, canvas.getWidth() - logo.getWidth(), canvas.getHeight() - logo.getHeight(), null);
        }
    }

    private void createOverlayBitmap() {
        // This builds only while overlayBitmap is null. A frame chosen later takes effect after
        // recycleBitmaps clears it.
        if (overlayBitmap == null) {
            buildFrameBitmap();
            // The overlay starts as a copy of frameBitmap, so the frame and watermark show before
            // any overlay item becomes active.
            overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            overlayBitmap.eraseColor(Color.argb(0x00, 0x00, 0x00, 0x00));
            Canvas canvas = new Canvas(overlayBitmap);
            canvas.drawBitmap(frameBitmap, 0.0f, 0.0f, null);
        }
    }

    private void createVertexBuffer() {
        // Four bytes per float; a direct buffer in native order is what GL reads through the
        // client-side attribute pointer.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertexCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        // Rewinding to 0 after the put makes GL read the coordinates from the start.
        vertexBuffer.put(vertexCoords);
        ((Buffer) vertexBuffer).position(0);
    }

    public int renderFrame(boolean writeToEncoder) {
        return drawAndEncode(writeToEncoder);
    }

    /**
     * The fragment shader is built from the transition and effect of segments[currentIndex] at the
     * time of the call; advancing currentIndex does not rebuild it here, so drawFrame keeps using
     * this program.
     */
    private void createProgram() {
        vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        GLES20.glShaderSource(this.vertexShader, this.vertexShaderSource);
        GLES20.glCompileShader(this.vertexShader);

        fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        // The template takes three %s values: the segment's transition body, the colour filter
        // chosen by effectIndex, and a footer. useVideoTexture must be set before this runs to get the
        // video footer.
        String fShader = useVideoTexture ? String.format(fragmentShaderTemplate, currentTransition.transitionBody, ShaderSources.getFilters().get(segments.get(currentIndex).effectIndex), ShaderSources.VIDEO_FOOTER) :
                String.format(fragmentShaderTemplate, currentTransition.transitionBody, ShaderSources.getFilters().get(segments.get(currentIndex).effectIndex), ShaderSources.FOOTER);
        GLES20.glShaderSource(this.fragmentShader, fShader);
        GLES20.glCompileShader(this.fragmentShader);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(this.program, this.vertexShader);
        GLES20.glAttachShader(this.program, this.fragmentShader);
        GLES20.glLinkProgram(this.program);
    }

    /**
     * Called after the final transition: endOfStream makes later draws take the hold-frame branch,
     * and the bitmaps are recycled so a later createOverlayBitmap rebuilds them.
     */
    private void resetState() {
        currentIndex = 0;
        transitionProgress = 0.0F;
        started = false;
        endOfStream = true;
        positionMs = 0;
        if (listener != null) {
            listener.onPlaybackEnded();
        }
        recycleBitmaps();
    }

    /**
     * Frames drawn in the current segment; reset to 0 when a segment advances.
     */
    private long frameCounter = 0;

    /**
     * First frame of the current 0.2 s overlay window, in the frame count kept by frameIndex.
     */
    private long windowStartFrame = 0;   // mốc đầu của window
    /**
     * Frames drawn successfully since construction; a segment advance does not reset it.
     */
    private long frameIndex = 0;
    public static final int ONE_MINUTE_MS = 60 * 1000;

    /**
     * Recording compares item times, converted to frames, with windowStartFrame and scales a layer
     * when it turns active, while preview compares milliseconds with positionMs and applies no
     * scale. The bitmap is repainted only when an active flag changes.
     */
    private void updateOverlays(boolean forRecord) {
        List<OverlayItem> items = OverlayRegistry.getInstance().getItems();
        boolean changed = false;
        float scale = width / (float) referenceWidth;
        if (forRecord) {
            for (OverlayItem it : items) {
                // Both sides are frame numbers. At 30 fps an item with startMs 2000 becomes active
                // once the window reaches frame 60.
                if ((int) (it.startMs / 1000f * frameRate) <= windowStartFrame && (int) (it.endMs / 1000f * frameRate) >= windowStartFrame) {
                    if (!it.active) {
                        it.layer.setAlpha(255);
                        it.layer.getMatrix().postScale(scale, scale);

                        it.active = true;
                        changed = true;

                    }
                } else if (it.active) {
                    it.active = false;
                    changed = true;
                }
            }
        } else {
            // Preview path: both bounds are inclusive, so an item is active at exactly its startMs
            // and endMs.
            for (OverlayItem it : items) {
                if (it.startMs <= positionMs && it.endMs >= positionMs) {
                    if (!it.active) {
                        it.layer.setAlpha(255);

                        it.active = true;
                        changed = true;
                    }
                } else if (it.active) {
                    it.active = false;
                    changed = true;
                }
            }
        }


        // nếu có thay đổi -> render bitmap mới
        if (changed) {
            // Clearing first matters because the bitmap is reused: inactive items would otherwise
            // stay visible.
            overlayBitmap.eraseColor(Color.TRANSPARENT);
            Canvas c = new Canvas(overlayBitmap);
            for (OverlayItem it : items) {
                if (it.active) {
                    it.layer.draw(c);
                }
            }
            // frameBitmap holds the frame overlay and watermark. Drawing it last keeps them above
            // every active overlay.
            c.drawBitmap(frameBitmap, 0f, 0f, null);
        }
    }


    /**
     * Uploads queue entry 0 to unit 0, entry 1 to unit 1, the head's luma mask to unit 2 and the
     * overlay to unit 3, draws, then optionally writes the frame through XRender and returns its
     * status, which drawAndEncode treats as success only when it is 0.
     */
    protected int drawFrame(boolean writeToEncoder) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        GLES20.glUseProgram(this.program);
        GLES20.glUniform1f(this.progressLocation, this.transitionProgress);

        // Alignment 1 stops GL from assuming rows padded to four bytes, and ROW_LENGTH of width
        // matches rows of exactly width pixels.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.fromTextureHandles[0]);
        GLES20.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, width);
        if (frameQueue.size() > 0)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frameQueue.get(0).layer.getBitmap(), 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.toTextureHandles[0]);
        GLES20.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, width);
        if (frameQueue.size() > 1)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frameQueue.get(1).layer.getBitmap(), 0);
        // The luma mask comes from the transition of the queue head, the segment being left.
        if (currentTransition.hasLuma){
            if (frameQueue.size() > 0 && frameQueue.get(0).transition != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.lumaTextureHandles[0]);
                GLES20.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, width);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, frameQueue.get(0).transition.lumaHolder.getBitmap(), 0);
            }
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.frameXTextureHandles[0]);

        GLES20.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, width);
        // recycleBitmaps nulls the overlay, so this check skips the upload after playback has
        // ended.
        if (overlayBitmap != null)
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlayBitmap, 0);

        if (useVideoTexture) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.videoTextureHandles[0]);
        }
        // Six vertices form the two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        GLES20.glPixelStorei(GLES30.GL_PACK_ROW_LENGTH, width);
        int encodeResult = 0;
        if (writeToEncoder) {
            encodeResult = XRender.writeVideoFrame(null);
        }
        GlHelper.flushFrame(this.width);
        return encodeResult;
    }

    /**
     * With releaseSurface false the textures and bitmaps survive and only the program, shaders and
     * vertex buffer go. The zeroed names make a second release harmless, since GL ignores deleting
     * name 0.
     */
    public void release(boolean releaseSurface) {
        if (releaseSurface) {
            GLES20.glDeleteTextures(1, this.fromTextureHandles, 0);
            GLES20.glDeleteTextures(1, this.toTextureHandles, 0);
            if (currentTransition != null) {
                if (currentTransition.hasLuma)
                    GLES20.glDeleteTextures(1, this.lumaTextureHandles, 0);
            }
            GLES20.glDeleteTextures(1, frameXTextureHandles, 0);
            if (useVideoTexture)
                GLES20.glDeleteTextures(1, this.videoTextureHandles, 0);
            texturesCreated = false;
            recycleBitmaps();
        }
        GLES20.glDeleteShader(this.vertexShader);
        this.vertexShader = 0;
        GLES20.glDeleteShader(this.fragmentShader);
        this.fragmentShader = 0;
        GLES20.glDeleteProgram(this.program);
        this.program = 0;
        this.vertexBuffer = null;
    }

    public void startRender(RenderCallbacks.RenderListener renderListener) {
        startRenderThread(0, renderListener);
    }

    public long getPositionMs() {
        return positionMs;
    }

    public void setListener(Playback.PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Set the output file path and frame rate passed to the render thread.
     */
    public void setOutput(String path, int fps) {
        this.outputPath = path;
        this.outputFps = fps;
    }


    /**
     * Returns -1 when nothing new was drawn, 1 after a normal frame or a segment advance, 0 when
     * the last transition has ended and the state was reset, and -2 when the encoder write failed.
     * Holding the renderThread monitor covers the queue removal and lets notifyAll wake the
     * producer.
     */
    public int drawAndEncode(boolean writeToEncoder) {
        int encoderStatus = -1;
        synchronized (renderThread) {
            // Fewer than two queued segments means no transition can be drawn; at end of stream
            // the head is shown alone as a still frame.
            if (this.endOfStream || frameQueue.size() < 2) {
                if (frameQueue.size() > 0 && this.endOfStream) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.fromTextureHandles[0]);
                    GLES20.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, this.width);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.frameQueue.get(0).layer.getBitmap(), 0);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                    GLES20.glPixelStorei(GLES30.GL_PACK_ROW_LENGTH, this.width);
                }
                return -1;
            } else {
                // Only frames drawn count; a frame skipped while the next segment loads does not.
                frameCounter++;
                if (transitionProgress >= 1.0f) {
                    this.transitionProgress = 1.0f;
                }
                encoderStatus = drawFrame(writeToEncoder);
                if (!writeToEncoder || encoderStatus == 0) {

                    // Refresh the overlays every 0.2 s of frames
                    frameIndex++;
                    // At 30 fps the window is 6 frames, so overlays are rechecked every 6 drawn
                    // frames.
                    if (frameIndex - windowStartFrame >= frameRate * 0.2) {
                        windowStartFrame = (long) (windowStartFrame + frameRate * 0.2);
                        updateOverlays(true);
                    }

                    // 1.5 s of frames, 45 at 30 fps, taken off the segment length.
                    int transitionFrames = (int) (frameRate * 1500 / 1000.0f);
                    int segmentEndFrame = (int) (segments.get(currentIndex).durationSec * frameRate);
                    int segmentFrames = segmentEndFrame - transitionFrames;
                    int current = (int) frameCounter;

                    if (transitionProgress >= 1) {
                        transitionProgress = 1;
                    } else {
                        // frameRate * MS_PER_SECOND / MS_PER_SECOND is one second of frames. At 30
                        // fps with a 5 s segment, segmentEndFrame is 150 and segmentFrames 105, so
                        // progress runs from 0 at frame 30 to 1 at frame 135 and holds until frame
                        // 150.
                        transitionProgress = (current - (frameRate * MS_PER_SECOND / MS_PER_SECOND)) / (float) segmentFrames;
                    }
                    if (current < frameRate * MS_PER_SECOND / MS_PER_SECOND) {
                        transitionProgress = 0;
                    }
                    if (current - (frameRate * MS_PER_SECOND / MS_PER_SECOND) >= segmentFrames) {
                        transitionProgress = 1;

                        if (current >= segmentEndFrame) {
                            frameCounter = 0;
                            // The finished head is recycled here, and notifyAll under the monitor
                            // lets the render thread prepare the next segment.
                            Segment seg = this.frameQueue.remove(0);
                            seg.layer.recycle();
                            if (seg.transition != null && seg.transition.hasLuma && seg.transition.lumaHolder != null) {
                                seg.transition.lumaHolder.release();
                            }

                            this.renderThread.notifyAll();
                            this.transitionProgress = 0.0f;
                            segmentAdvanced = true;
                            // Segments are drawn in pairs, so with 3 segments the first advance
                            // leaves currentIndex at 1 and the second reaches 2 = size - 1 and
                            // ends playback.
                            if (++this.currentIndex >= this.segments.size() - 1) {
                                resetState();
                                Log.d("ddd", "returnnnnnn 3333");
                                return 0;
                            }

                            return 1;
                        }
                    }

                    return 1;
                }

                // Reached only when an encoded frame returned a nonzero status.
                this.endOfStream = true;
                Log.d("xxxxx", "ffmpeg encode video failed.........");
            }
        }


        return -2;
    }

    /**
     * Preview step timed by the wall clock. It returns true only when a segment was advanced and
     * more remain, and false when waiting, on no render thread, with nothing to draw or at the
     * end.
     */
    public boolean stepPlayback() {
        if (renderThread == null)
            return false;
        synchronized (renderThread) {
            if (this.endOfStream || frameQueue.size() < 2) {
                if (frameQueue.size() > 0 && this.endOfStream) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.fromTextureHandles[0]);
                    GLES20.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, this.width);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, this.frameQueue.get(0).layer.getBitmap(), 0);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
                    GLES20.glPixelStorei(GLES30.GL_PACK_ROW_LENGTH, this.width);
                }
            } else {
                if (transitionProgress >= 1.0f) {
                    this.transitionProgress = 1.0f;
                }
                drawFrame(false);
                if (started) {
                    if (startTimeMs == 0) {
                        startTimeMs = System.currentTimeMillis();
                    }
                    long currentTime = System.currentTimeMillis() - startTimeMs;

                    long transitionDuration = MS_PER_SECOND;
                    // When currentIndex is past the end, the ramp falls back to 3500 ms.
                    int segmentCount = segments.size();

                    // positionMs moves in steps of at least 200 ms, giving the listener about five
                    // progress updates a second.
                    long segmentTime = (currentTime - lastDrawTimeMs);
                    if (segmentTime >= 200) {
                        positionMs += segmentTime;
                        if (listener != null) {
                            listener.onProgress(positionMs);
                        }
                        lastDrawTimeMs = currentTime;
                    }
                    // With a 5 s segment this is 5000 - 500 - 1000 = 3500 ms, so at currentTime
                    // 2750 progress is (2750 - 1000) / 3500 = 0.5.
                    long segmentDurationMs = 3500;
                    if (this.currentIndex < segmentCount) {
                        long durationMs = segments.get(currentIndex).durationSec;
                        segmentDurationMs = (durationMs * MS_PER_SECOND - SEGMENT_OVERLAP_MS - transitionDuration);
                    }

                    if (transitionProgress >= 1) {
                        transitionProgress = 1;
                    } else {
                        transitionProgress = (float) (currentTime - transitionDuration) / (float) segmentDurationMs;
                    }
                    if (currentTime < transitionDuration) {
                        transitionProgress = 0;
                    }
                    if (currentTime - transitionDuration > segmentDurationMs) {
                        transitionProgress = 1;

                        // The threshold works out to durationSec * 1000 ms, so the 500 ms overlap
                        // is a hold at full progress before the advance.
                        if (currentTime > segmentDurationMs + SEGMENT_OVERLAP_MS + transitionDuration) {
                            Segment seg = frameQueue.remove(0);
                            seg.layer.recycle();
                            if (seg.transition != null && seg.transition.hasLuma && seg.transition.lumaHolder != null) {
                                seg.transition.lumaHolder.release();
                            }

                            renderThread.notifyAll();

                            // Adds the time since the last report, so positionMs includes the tail
                            // of the segment before the clock restarts.
                            positionMs = positionMs + System.currentTimeMillis() - startTimeMs - lastDrawTimeMs;
                            if (listener != null) {
                                listener.onProgress(positionMs);
                            }

                            // The clock restarts for each segment, so currentTime is measured from
                            // the advance.
                            startTimeMs = System.currentTimeMillis();
                            lastDrawTimeMs = 0;

                            transitionProgress = 0.0f;
                            segmentAdvanced = true;

                            // Same pairwise end rule as in drawAndEncode.
                            if (++this.currentIndex >= this.segments.size() - 1) {
                                resetState();
                                return false;
                            }

                            return true;
                        }
                    }

                }

            }
        }
        return false;
    }

    public void startPlayback() {
        startPlaybackAt(0);
    }


    public void startRenderThread(int startIndex, RenderCallbacks.RenderListener listener) {
        // A thread already set is stopped first: Thread.start on a thread already started throws
        // IllegalThreadStateException.
        stopThread();
        if (renderThread == null) {
            // The thread shares segments and frameQueue with this renderer, so both sides see the
            // same queue.
            renderThread = new RenderThread(context, segments, frameQueue);
            renderThread.init(width, height);
            renderThread.setStartIndex(startIndex);
            renderThread.configureOutput(outputPath, outputFps);
            renderThread.setListener(listener);
        }
        renderThread.start();
    }

    /**
     * The listener set here is internal: it starts the preview clock once the thread reports the
     * buffer ready.
     */
    public void startPlaybackAt(int startIndex) {

        transitionProgress = 0f;
        // As in startRenderThread, a thread left from an earlier start (one that has played to the
        // end included) is stopped, so a new one starts.
        stopThread();
        if (renderThread == null) {
            renderThread = new RenderThread(context, segments, frameQueue);
            renderThread.init(width, height);
            renderThread.setStartIndex(startIndex);
            renderThread.configureOutput(outputPath, outputFps);
            renderThread.setListener(new RenderCallbacks.RenderListener() {

                @Override
                public void onPrepareBuffer() {
                    Log.d(LOG_TAG, "setOnPrepareBuffer");
                    // When buffer is ready, start playback immediately
                    if (segments.isEmpty()) {
                        return;
                    }
                    // Position is the repository start time of the current segment plus the
                    // pending offset.
                    positionMs = RenderRepository.getInstance().getStartTimeOf(currentIndex);
                    positionMs += prepareOffsetMs;
                    // Backdating startTimeMs by the offset makes the elapsed clock in stepPlayback
                    // begin at prepareOffsetMs.
                    startTimeMs = System.currentTimeMillis() - prepareOffsetMs;
                    // With an offset of 2000 ms in a 5 s segment this gives 2000 / 4500 = 0.444
                    // until stepPlayback recomputes it.
                    transitionProgress = prepareOffsetMs / (float) (segments.get(currentIndex).durationSec * MS_PER_SECOND - SEGMENT_OVERLAP_MS);
                    // The offset is consumed once, so a later prepare starts from the segment
                    // start.
                    prepareOffsetMs = 0;
                    // This equals the offset, so the first progress report comes 200 ms after it.
                    lastDrawTimeMs = System.currentTimeMillis() - startTimeMs;
                    started = true;
                    if (listener != null) {
                        listener.onPrepareFinished();
                    }

                }

            });

        }
        renderThread.start();
    }

    /**
     * The bitmaps are cleared so the next createOverlayBitmap rebuilds both.
     */
    void recycleBitmaps() {
        // After this both fields are null, which drawFrame checks before uploading the overlay.
        new JniBitmapHolder(overlayBitmap).release();
        new JniBitmapHolder(frameBitmap).release();

        frameBitmap = null;
        overlayBitmap = null;
    }

    /**
     * Always leaves renderThread null, so both start methods build a fresh thread on each call.
     */
    public void stopThread() {
        synchronized (BaseRecorder.LOCK) {
            if (renderThread != null && renderThread.isAlive()) {

                renderThread.setListener(null);
                renderThread.stopRendering();
                renderThread.interrupt();
                try {
                    // The calling thread blocks here until other code notifies BaseRecorder.LOCK.
                    BaseRecorder.LOCK.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // With no live thread nothing else will consume the queued segments, so their
                // bitmaps and luma masks are released here and the queue emptied.
                for (Segment s : frameQueue) {
                    s.layer.recycle();
                    if (s.transition != null && s.transition.hasLuma) {
                        s.transition.lumaHolder.release();
                    }
                }
                frameQueue.clear();
            }
            renderThread = null;
        }
    }
}
