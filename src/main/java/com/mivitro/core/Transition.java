/*
 * Immutable except locked, which can be changed on the shared registry entry, for example to
 * unlock a transition.
 */
package com.mivitro.core;

/**
 * One entry of the transition registry (TransitionList): its id (the list position, saved in
 * drafts), name, GLSL body, thumbnail, luma texture (0 for none) and whether free users may use it.
 */
public class Transition {
    public final int id;
    public final String name;
    public final String glsl;
    public final int lumaDrawable;
    public final int thumbnail;
    public boolean locked;

    public Transition(int id, String name, String glsl, int thumbnail, boolean locked) {
        this(id, name, glsl, 0, thumbnail, locked);
    }

    public Transition(int id, String name, String glsl, int lumaDrawable, int thumbnail, boolean locked) {
        this.id = id;
        this.name = name;
        this.glsl = glsl;
        this.lumaDrawable = lumaDrawable;
        this.thumbnail = thumbnail;
        this.locked = locked;
    }
}
