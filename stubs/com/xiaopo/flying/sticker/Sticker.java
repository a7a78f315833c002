package com.xiaopo.flying.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

/**
 * Stand-in for the sticker library's base sticker (not served; written from the photo editor's
 * calls). A sticker is a box of getWidth() x getHeight() in its own coordinates, placed in the
 * view by its matrix, which callers change in place.
 */
public abstract class Sticker {
    private final Matrix matrix = new Matrix();
    private final float[] point = new float[2];
    private int alpha = 255;
    private boolean flipped;

    public abstract int getWidth();

    public abstract int getHeight();

    /** Draws the content into the box (0, 0, width, height); the canvas is already placed. */
    protected abstract void drawContent(Canvas canvas);

    /** Draws the sticker at its matrix, mirrored inside its box when flipped. */
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        if (flipped) {
            canvas.scale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
        drawContent(canvas);
        canvas.restore();
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /** The corners in view coordinates: left-top, right-top, left-bottom, right-bottom (x, y each). */
    public float[] getMappedBoundPoints() {
        float w = getWidth();
        float h = getHeight();
        float[] points = {0, 0, w, 0, 0, h, w, h};
        matrix.mapPoints(points);
        return points;
    }

    /** The centre of the box in view coordinates. */
    public PointF getMappedCenterPoint() {
        point[0] = getWidth() / 2f;
        point[1] = getHeight() / 2f;
        matrix.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    /** True when the view point (x, y) lies inside the mapped box. */
    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        point[0] = x;
        point[1] = y;
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= getWidth() && point[1] >= 0 && point[1] <= getHeight();
    }
}
