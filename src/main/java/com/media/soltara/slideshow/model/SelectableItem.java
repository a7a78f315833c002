/*
 * Plain list entry with a name, a position, and selected and locked flags.
 */
package com.media.soltara.slideshow.model;

public class SelectableItem {
    public String name;
    public int index;
    public boolean locked;
    public boolean selected;

    public SelectableItem(String name, int index, boolean locked, boolean selected) {
        this.name = name;
        this.index = index;
        this.locked = locked;
        this.selected = selected;

    }

    /**
     * Three-argument form: locked keeps its default of false, so the item starts unlocked.
     */
    public SelectableItem(String name, int index, boolean selected) {
        this.name = name;
        this.index = index;
        this.selected = selected;
    }
}
