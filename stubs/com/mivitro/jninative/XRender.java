package com.mivitro.jninative;

import android.content.Context;

import java.io.IOException;

import app.collections.EncodedAudio;
import app.collections.FrameEncoder;

/**
 * Stand-in for the maker's native render and encode library (a JNI .so that is not available).
 * Its app registration is a licence check of that library: the stand-in always refuses it. Its
 * x264 encoder is stood in for by the app's FrameEncoder, Android's AVC encoder and muxer.
 */
public class XRender {
    private static final String VERTEX_SHADER = "attribute vec2 position;varying vec2 _uv;"
            + "void main(){_uv=position*.5+.5;gl_Position=vec4(position,0.,1.);}";
    /**
     * Takes the transition body, the colour filter and the footer (ShaderSources). uv (0, 0) is the
     * bottom left; the pictures are uploaded top row first, so their lookups flip y.
     */
    private static final String FRAGMENT_TEMPLATE = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;varying vec2 _uv;"
            + "uniform float progress;uniform float ratio;uniform float _fromR;uniform float _toR;"
            + "uniform sampler2D from;uniform sampler2D to;uniform sampler2D luma;"
            + "uniform sampler2D frameX;uniform samplerExternalOES videoTexture;"
            + "vec4 getFromColor(vec2 uv){return texture2D(from,vec2(uv.x,1.-uv.y));}"
            + "vec4 getToColor(vec2 uv){return texture2D(to,vec2(uv.x,1.-uv.y));}\n%s\n%s\n%s\n";
    private static FrameEncoder encoder;

    public static void init(Context context) {
    }

    /** Always refuses: no key or signature is accepted. */
    public static boolean registerApp(String appKey, String signature) {
        return false;
    }

    /**
     * The vertex shader (attribute position) and the fragment shader template with three %s: the
     * transition body, the colour filter and the footer. Samplers: from 0, to 1, luma 2, frameX 3,
     * videoTexture 4.
     */
    public static String[] getStringShader() {
        return new String[]{VERTEX_SHADER, FRAGMENT_TEMPLATE};
    }

    /**
     * Opens the encoder on an MP4 file at path, the audio (null for none) muxed beside the video.
     * 0 when open, -1 otherwise.
     */
    public static synchronized int openEncoder(String path, int width, int height, int bitrate, int frameRate, EncodedAudio audio) {
        try {
            encoder = new FrameEncoder(path, width, height, bitrate, frameRate, audio);
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Reads the frame just drawn back and encodes it. 0 when the frame went out, -1 otherwise. */
    public static synchronized int writeVideoFrame(Object frame) {
        return encoder != null ? encoder.writeFrame() : -1;
    }

    /** With finish, completes the file; closes the encoder either way. 0 when the file is complete. */
    public static synchronized int closeEncoder(boolean finish) {
        boolean complete = encoder != null && encoder.close(finish);
        encoder = null;
        return complete ? 0 : -1;
    }
}
