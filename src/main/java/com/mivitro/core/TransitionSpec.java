/*
 * Built from a registry Transition: hasLuma is derived as lumaDrawable != 0, and lumaHolder stays
 * null until RenderThread decodes the texture.
 */
package com.mivitro.core;

import com.mivitro.core.bmp.JniBitmapHolder;

/**
 * A segment's own copy of its transition for the renderer: the GLSL body and, with a luma texture,
 * its drawable and the holder of its decoded bitmap, which the renderer releases when the segment
 * retires. Registry Transitions are shared, so the holder is never kept there.
 */
public class TransitionSpec {
    public String transitionBody;
    public boolean hasLuma;
    public int lumaDrawable;
    public JniBitmapHolder lumaHolder;

    public TransitionSpec(Transition transition) {
        transitionBody = transition.glsl;
        lumaDrawable = transition.lumaDrawable;
        hasLuma = lumaDrawable != 0;
    }
}
