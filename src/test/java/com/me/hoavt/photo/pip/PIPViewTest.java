/*
 * Checks that a one-finger drag on `PIPView` shifts the matrix passed in through setMatrixImage by
 * exactly the drag distance; touch builds each event at the given point, dispatches it to the view
 * and recycles it.
 */
package com.me.hoavt.photo.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PIPViewTest {

    private static boolean touch(PIPView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same instant, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        boolean handled = view.dispatchTouchEvent(event);
        // The event comes from a pool, so it is recycled after dispatch.
        event.recycle();
        return handled;
    }

    @Test
    public void oneFingerDragsThePhoto() {
        PIPView view = new PIPView(RuntimeEnvironment.getApplication());
        Matrix matrix = new Matrix();
        view.setMatrixImage(matrix);
        assertTrue(touch(view, MotionEvent.ACTION_DOWN, 50, 50));
        touch(view, MotionEvent.ACTION_MOVE, 80, 90);
        touch(view, MotionEvent.ACTION_UP, 80, 90);
        float[] values = new float[9];
        matrix.getValues(values);
        // A drag from (50, 50) to (80, 90) moves the image by dx = 30 and dy = 40, written into
        // the same Matrix instance the test holds.
        assertEquals(30f, values[Matrix.MTRANS_X], 0.01f);
        assertEquals(40f, values[Matrix.MTRANS_Y], 0.01f);
    }
}
