package com.mivitro.jninative;

import android.content.Context;
import android.opengl.EGL14;

/**
 * Stand-in for the maker's native render and encode library (a JNI .so that is not available).
 * Its app registration is a licence check of that library: the stand-in always refuses it.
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
     * Hands the frame just drawn to the encoder by swapping the current EGL draw surface, which the
     * recorder makes the encoder's input surface. 0 when the frame went out, -1 otherwise.
     */
    public static int writeVideoFrame(Object frame) {
        return EGL14.eglSwapBuffers(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)) ? 0 : -1;
    }
}
