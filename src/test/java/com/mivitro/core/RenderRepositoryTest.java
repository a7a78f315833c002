/*
 * Exercises the RenderRepository singleton, which holds render items and exposes them to the
 * renderer as segments. getInstance returns shared state, so fill clears it before every test. It
 * then adds the same three items: a.jpg for 2 s, b.jpg for 3 s with transition 15, and c.jpg for 4
 * s.
 */
package com.mivitro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.media.soltara.slideshow.TransitionList;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class RenderRepositoryTest {
    private final RenderRepository repo = RenderRepository.getInstance();

    @Before
    public void fill() {
        repo.clear();
        repo.add(new RenderItem("a.jpg", 2, TransitionList.getTransition(1), 3));
        repo.add(new RenderItem("b.jpg", 3, TransitionList.getTransition(15)));
        repo.add(new RenderItem("c.jpg", 4, TransitionList.getTransition(2)));
    }

    @Test
    public void timesCountEveryImageButTheLast() {
        // Start times sum the earlier durations in milliseconds, so c starts at (2 + 3) × 1000 =
        // 5000. The total stops there too, because the last item's 4 s is not counted.
        assertEquals(0, repo.getStartTimeOf(0));
        assertEquals(5000, repo.getStartTimeOf(2));
        assertEquals(5000, repo.getTotalDuration());
        repo.clear();
        assertEquals(0, repo.getTotalDuration());
    }

    @Test
    public void insertAndRemoveAreSeenByTheRenderer() {
        // The list is taken before the changes and read after them, so it must be a live view of
        // the items.
        List<Segment> segments = repo.getSegments();
        repo.add(1, new RenderItem("new.jpg", 5, TransitionList.getTransition(3)));
        repo.discardAt(0);
        assertEquals(3, segments.size());
        assertEquals("new.jpg", segments.get(0).path);
        assertEquals(5, segments.get(0).durationSec);
        assertEquals("c.jpg", segments.get(2).path);
        // The items are now new (5 s), b (3 s) and c (4 s); the total leaves out c, giving 8000.
        assertEquals(8000, repo.getTotalDuration());
        // The renderer releases a retired segment's luma, so each segment has its own spec.
        Segment luma = segments.get(1);
        assertTrue(luma.transition.hasLuma);
        assertNotSame(luma.transition, segments.get(1).transition);
    }

    @Test
    public void applyToAllKeepsEveryItemAndCopiesDurationAndTransition() {
        RenderItem first = repo.getItem(0);
        repo.getItem(2).duration = 7;
        // setTransitionForAll copies only the transition, so item 0 keeps its 2 s duration.
        repo.setTransitionForAll(repo.getItem(1).transition);
        assertEquals(3, repo.size());
        assertSame(TransitionList.getTransition(15), first.transition);
        assertEquals(2, first.duration);

        first.transition = TransitionList.getTransition(4);
        // applyToAll copies first's duration and transition to every item but keeps each item's
        // path, so b.jpg remains, now at 2 s.
        repo.applyToAll(first);
        assertEquals(3, repo.size());
        for (RenderItem item : repo.getItems()) {
            assertEquals(2, item.duration);
            assertSame(first.transition, item.transition);
        }
        assertEquals("b.jpg", repo.getItem(1).path);
        assertEquals(0, repo.getItem(1).effect);

        repo.setFilter(5);
        // The filter shows up as every segment's effectIndex, which is checked here on the last
        // segment.
        assertEquals(5, repo.getSegments().get(2).effectIndex);
    }
}
