/*
 * Drives VideoRenderer under Robolectric with no GL context. The fixture calls the surface
 * callbacks with nulls, and each test then pumps onDrawFrame itself until a condition holds. Every
 * assertion reads from two sources: a fresh three-item RenderRepository, and a listener that logs
 * prepare and playback events and progress positions. One test plays to the end and restarts
 * twice; the other seeks by time and by clip, then releases.
 */
package com.mivitro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.media.soltara.slideshow.TransitionList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoRendererTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A process-wide singleton, hence the clear in the fixture; without it, items from an earlier
     * test would stay in the list.
     */
    private final RenderRepository repo = RenderRepository.getInstance();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<Long> positions = Collections.synchronizedList(new ArrayList<>());
    private VideoRenderer renderer;

    @Before
    public void fill() throws Exception {
        repo.clear();
        // Square, wide and tall pictures (40x40, 40x20, 20x40) lasting 1, 2 and 1 s; only the
        // second item gets the fourth argument, 3.
        repo.add(new RenderItem(picture("a", 40, 40, Color.RED), 1, TransitionList.getTransition(15)));
        repo.add(new RenderItem(picture("b", 40, 20, Color.GREEN), 2, TransitionList.getTransition(1), 3));
        repo.add(new RenderItem(picture("c", 20, 40, Color.YELLOW), 1, TransitionList.getTransition(2)));
        renderer = new VideoRenderer(context, 64, 36);
        renderer.bindActivity(new Playback.PlaybackListener() {
            public void onPrepareStarted() { events.add("start"); }
            public void onPrepareFinished() { events.add("finish"); }
            public void onProgress(long positionMs) { positions.add(positionMs); }
            public void onPlaybackStarted() { events.add("playing"); }
            public void onPlaybackEnded() { events.add("end"); }
        });
        // There is no GL surface, so both callbacks run by hand with nulls; together they start
        // the first preparation that each test waits on.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 64, 36);
    }

    @After
    public void stop() {
        renderer.release();
    }

    @Test
    public void playsThroughTheTransitionsToTheEnd() throws Exception {
        drawUntil(() -> events.contains("finish"));
        assertEquals(Arrays.asList("start", "finish"), events);
        assertEquals(0, renderer.getPosition());
        renderer.play();
        assertTrue(events.contains("playing"));
        // The second item's transition (Fade) and filter take over once the first retires.
        drawUntil(() -> renderer.currentIndex == 1 && !renderer.segmentAdvanced);
        assertEquals(TransitionList.getTransition(1).glsl, renderer.currentTransition.transitionBody);
        drawUntil(renderer::isCompleted);
        assertTrue(events.contains("end"));
        assertEquals(0, renderer.getPosition());
        List<Long> seen = new ArrayList<>(positions);
        for (int i = 1; i < seen.size(); i++) {
            assertTrue(seen.toString(), seen.get(i) > seen.get(i - 1));
        }
        // Items 0 and 1 (1 s and 2 s) play; the last one only ends the second transition.
        assertTrue(seen.toString(), seen.get(seen.size() - 1) >= 2500);

        // Started again after the end, then once more at once: each start stops the thread before.
        RenderThread ended = renderer.renderThread;
        renderer.startPlayback();
        drawUntil(() -> Collections.frequency(events, "finish") == 2);
        RenderThread second = renderer.renderThread;
        // A second start straight after the first: both earlier threads must end within 1 s each
        // while the newest one keeps running.
        renderer.startRender(null);
        ended.join(1000);
        second.join(1000);
        assertFalse(ended.isAlive() || second.isAlive());
        assertTrue(renderer.renderThread.isAlive());
    }

    @Test
    public void seeksLandOnTheItemAndOffsetAndReleaseStopsTheThread() throws Exception {
        renderer.setBackground(picture("bg", 30, 30, Color.BLUE), 5);
        // Each case is {time in ms, or -1 to seek by clip; expected item, or the clip to seek;
        // expected position}. For example, 1500 ms is past item 0's 1000 ms, so it lands 500 ms
        // into item 1 and still reports 1500. Both 3000 ms and clip 2 land on item 1 at 1000, its
        // start, which is why the index check caps at 1.
        long[][] cases = {{1500, 1, 1500}, {3000, 1, 1000}, {-1, 2, 1000}, {-1, 0, 0}, {400, 0, 400}};
        for (long[] c : cases) {
            // Counted before each seek so that the wait below ends on this seek's preparation, not
            // an earlier one.
            int prepared = Collections.frequency(events, "finish");
            if (c[0] < 0) {
                renderer.seekToClip((int) c[1]);
            } else {
                renderer.seekToTime(c[0]);
            }
            drawUntil(() -> Collections.frequency(events, "finish") > prepared);
            assertEquals(Math.min(c[1], 1), renderer.currentIndex);
            assertEquals(c[2], renderer.getPosition());
        }
        // The first seek comes before the first frame and replaces the surface's start.
        assertEquals(5, Collections.frequency(events, "start"));
        // Two are queued at the render size while the third waits; only Radial has a luma texture.
        Thread.sleep(200);
        Vector<Segment> queue = renderer.frameQueue;
        assertEquals(2, queue.size());
        Bitmap luma = queue.get(0).transition.lumaHolder.getBitmap();
        assertEquals(64, luma.getWidth());
        assertNull(queue.get(1).transition.lumaHolder);
        // Gathered before release, which empties the queue, so the recycled check still reaches
        // all three bitmaps.
        List<Bitmap> queued = new ArrayList<>(Arrays.asList(luma));
        for (Segment s : queue) {
            assertEquals(36, s.layer.getBitmap().getHeight());
            queued.add(s.layer.getBitmap());
        }
        RenderThread thread = renderer.renderThread;
        renderer.release();
        thread.join(1000);
        assertFalse(thread.isAlive());
        assertNull(renderer.renderThread);
        assertTrue(renderer.frameQueue.isEmpty());
        assertEquals(3, queued.size());
        for (Bitmap b : queued) {
            assertTrue(b.isRecycled());
        }
    }

    /**
     * Writes a solid-colour PNG of the given size to the cache folder and returns its path, which
     * is what RenderItem and setBackground take.
     */
    private String picture(String name, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Draws a frame every 10 ms until the condition holds, failing after 8 s with the events so
     * far in the message; a condition that is already true draws nothing.
     */
    private void drawUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; events " + events, System.currentTimeMillis() < end);
            renderer.onDrawFrame(null);
            Thread.sleep(10);
        }
    }
}
