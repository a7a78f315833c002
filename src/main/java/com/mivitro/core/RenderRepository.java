/*
 * Keeps the slideshow items in one singleton list and derives timing from them: an item's start is
 * the sum of the earlier durations converted from seconds to ms, and the total length leaves out
 * the last item. The segments view builds a fresh Segment from the item on every get, so a layer
 * or luma holder attached to a Segment lives only on the instance the caller keeps. The bulk
 * setters change the shared RenderItem objects in place.
 */
package com.mivitro.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The slideshow's images in order, shared by the picker, the preview and its editors, the renderer
 * and the export. It outlives the preview screen until the export has read it.
 */
public class RenderRepository {
    private static final RenderRepository instance = new RenderRepository();
    private final List<RenderItem> items = new ArrayList<>();
    /** The renderer's view of the items, read on each access, so edits show after a restart. */
    private final List<Segment> segments = new AbstractList<Segment>() {
        @Override
        public Segment get(int index) {
            // A new Segment per call: two get(i) calls give separate objects, each with its own
            // TransitionSpec.
            return new Segment(items.get(index));
        }

        @Override
        public int size() {
            return items.size();
        }
    };

    public static RenderRepository getInstance() {
        return instance;
    }

    public void clear() {
        items.clear();
    }

    public void add(RenderItem item) {
        items.add(item);
    }

    public void add(int index, RenderItem item) {
        items.add(index, item);
    }

    /**
     * Removes by index; an index outside 0..size-1 throws IndexOutOfBoundsException.
     */
    public void discardAt(int position) {
        items.remove(position);
    }

    public RenderItem getItem(int index) {
        return items.get(index);
    }

    /** The live list. */
    public List<RenderItem> getItems() {
        return items;
    }

    public int size() {
        return items.size();
    }

    public List<Segment> getSegments() {
        return segments;
    }

    /** Where the item starts in the slideshow, in ms: the durations of the items before it. */
    public long getStartTimeOf(int index) {
        // Example: durations 3, 5 and 4 seconds give 0, 3000 and 8000 ms for indices 0 to 2. An
        // index equal to size gives the full sum, 12000; beyond that, items.get throws.
        long ms = 0;
        for (int i = 0; i < index; i++) {
            ms += items.get(i).duration * 1000L;
        }
        return ms;
    }

    /**
     * The slideshow's length in ms. The last image only shows as the end of the last transition,
     * so its duration does not count.
     */
    public long getTotalDuration() {
        // With 3, 5 and 4 seconds the total is getStartTimeOf(2), 8000 ms.
        return items.isEmpty() ? 0 : getStartTimeOf(items.size() - 1);
    }

    /** Gives every item the duration and the transition of this one ("apply both to all"). */
    public void applyToAll(RenderItem item) {
        setDurationForAll(item.duration);
        setTransitionForAll(item.transition);
    }

    public void setDurationForAll(long duration) {
        for (RenderItem item : items) {
            item.duration = duration;
        }
    }

    /** Gives every item this transition ("apply transition to all"). */
    public void setTransitionForAll(Transition transition) {
        for (RenderItem item : items) {
            item.transition = transition;
        }
    }

    /** Gives every item this colour filter. */
    public void setFilter(int filterId) {
        for (RenderItem item : items) {
            item.effect = filterId;
        }
    }
}
