/*
 * Draws a picture-in-picture composite of four bitmaps, each placed by its own Matrix, and lets
 * the user move, pinch-scale and twist the foreground image by touch. Callers hand in the bitmaps
 * and matrices through the setters, and onDraw paints nothing until all four bitmaps pass
 * BitmapUtils.isValid. onTouchEvent keeps gesture state in mode, startPoint, midPoint, oldDistance
 * and startRotation. On each move it rebuilds matrixImage from savedMatrix, the copy taken when
 * the gesture or its second finger began, then calls invalidate so onDraw repaints. reset returns
 * that state to its start values and passes the bitmaps to BitmapUtils.recycleAll and the other
 * objects to ViewUtils.clearAll.
 */
package com.me.hoavt.photo.pip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.collections.BitmapUtils;
import app.collections.DebugLog;
import app.collections.PipSettings;
import app.collections.ViewUtils;

/**
 * Only matrixImage is changed by touch; the other three matrices are drawn exactly as the setters
 * supplied them.
 */
public class PIPView extends View {

    private static final String TAG = PIPView.class.getSimpleName();

    public Context context = null;

    private PipSettings pipSettings = null;

    private RectF viewRect = null;

    private Paint maskPaint = null;

    private Paint imagePaint = null;

    private RectF touchArea = null;

    /**
     * Holds STATE_NONE, STATE_DRAG or STATE_ZOOM; ACTION_MOVE changes the image only in the latter
     * two.
     */
    private int mode = 0;

    private static final int STATE_NONE = 0;

    private static final int STATE_DRAG = 1;

    private Bitmap bitmapBackgroundBlured;

    private Bitmap bitmapImage;

    private Bitmap bitmapMaskImage;

    private Bitmap bitmapMaskShape;

    private Matrix matrixBackgroundBlured;

    private Matrix matrixImage;

    private Matrix matrixMaskImage;

    private Matrix matrixMaskShape;

    private PointF startPoint = new PointF();

    private PointF midPoint = new PointF();

    /**
     * Finger spacing captured at ACTION_POINTER_DOWN; each zoom move divides the current spacing
     * by it to get the scale factor.
     */
    private float oldDistance = 1f;
    private static final int STATE_ZOOM = 2;
    /**
     * Snapshot of matrixImage at the start of a drag or zoom; every move starts again from it, so
     * offsets and factors are measured from the gesture start rather than added up frame by frame.
     */
    private Matrix savedMatrix = new Matrix();

    public PIPView(@NonNull Context context) {
        super(context);
        this.context = context;
        initView();
    }

    /**
     * Finger angle in degrees when the second finger touched down; each move rotates by the
     * current angle minus this one.
     */
    private float startRotation = 0;

    private float rotation = 0;

    public PIPView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    /**
     * Gives the angle of the line from pointer 1 to pointer 0, in degrees between -180 and 180 as
     * atan2 returns. Pointer 0 at (100, 0) and pointer 1 at (0, 0) give 0; pointer 0 at (0, 100)
     * gives 90. Both pointer indices must exist.
     */
    private float calculateRotation(MotionEvent event) {
        double dx = event.getX(0) - event.getX(1);
        double dy = event.getY(0) - event.getY(1);
        double radians = Math.atan2(dy, dx);
        return (float) Math.toDegrees(radians);
    }

    public PIPView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    /**
     * The view rectangle is a square whose side is the first entry of ViewUtils.getScreenSize,
     * fixed at construction; it bounds the drawing layer, and its copy touchArea bounds where
     * gestures may start and move.
     */
    private void initView() {
        initPaints();

        int[] screenSize = ViewUtils.getScreenSize(context);
        int size = screenSize[0];
        viewRect = new RectF(0, 0, size, size);
        touchArea = new RectF(viewRect);
    }

    /**
     * Averages the first two pointers into the given PointF, so (100, 200) and (300, 400) give
     * (200, 300); that point stays the scale pivot for the rest of the pinch.
     */
    private void calculateMidPoint(PointF point, MotionEvent event){
        float sum = event.getX(0) + event.getX(1);
        float midX = sum / 2;
        sum = event.getY(0) + event.getY(1);
        point.set(midX, sum / 2);
    }

    /**
     * Tests only the first pointer, truncated to whole pixels, so (10.9, 5.2) is checked as (10,
     * 5).
     */
    private boolean isInTouchArea(MotionEvent event) {
        int x = (int) event.getX(0);
        int y = (int) event.getY(0);
        return touchArea.contains(x, y);
    }

    /**
     * One missing or invalid bitmap out of the four leaves onDraw painting nothing.
     */
    private boolean hasAllBitmaps() {
        return BitmapUtils.isValid(bitmapBackgroundBlured) &&
                BitmapUtils.isValid(bitmapMaskShape)
                && BitmapUtils.isValid(bitmapMaskImage)
                && BitmapUtils.isValid(bitmapImage);

    }

    /**
     * Paints bottom to top: the blurred background straight onto the canvas, then an offscreen
     * layer holding the shape and the image, then the mask image over everything.
     */
    private void drawBitmaps(Canvas canvas) {
        if (hasAllBitmaps()) {
            DebugLog.debug(TAG, "start draw.");
            // draw blurred background
            canvas.drawBitmap(bitmapBackgroundBlured, matrixBackgroundBlured, maskPaint);

            // separate layer, restored below
            int saveCount = canvas.saveLayer(viewRect, null, Canvas.ALL_SAVE_FLAG);

            // use the shape bitmap to cut the image as a mask
            canvas.drawBitmap(bitmapMaskShape, matrixMaskShape, maskPaint);

            // With SRC_IN the image keeps its pixels only where the shape drawn just before has
            // alpha, scaled by that alpha; drawing the image first would leave nothing to
            // intersect with.
            canvas.drawBitmap(bitmapImage, matrixImage, imagePaint);
            // Merging the layer back here keeps the intersection limited to the shape; without the
            // layer the image would intersect with whatever is already on the canvas, the blurred
            // background included.
            canvas.restoreToCount(saveCount);

            // mask bitmap
            canvas.drawBitmap(bitmapMaskImage, matrixMaskImage, maskPaint);
        }
    }

    private void initPaints() {
        // Both paints smooth edges and filter bitmaps, which matters because every bitmap is drawn
        // through a matrix that may scale or rotate it.
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        maskPaint.setColor(Color.WHITE);

        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The rule here is to take the bottom graphics to take the top layer of upper graphics intersection
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    public Bitmap getBitmapBackgroundBlured() {
        return this.bitmapBackgroundBlured;
    }

    public Bitmap getBitmapImage() {
        return this.bitmapImage;
    }

    public Bitmap getBitmapMaskImage() {
        return this.bitmapMaskImage;
    }

    public Bitmap getBitmapMaskShape() {
        return this.bitmapMaskShape;
    }

    /**
     * Getters return the stored objects themselves, so the returned matrixImage reflects every
     * gesture applied so far.
     */
    public Matrix getMatrixBackgroundBlured() {
        return this.matrixBackgroundBlured;
    }

    public Matrix getMatrixImage() {
        return this.matrixImage;
    }

    public Matrix getMatrixMaskImage() {
        return this.matrixMaskImage;
    }

    public Matrix getMatrixMaskShape() {
        return this.matrixMaskShape;
    }

    public RectF getViewRect() {
        return this.viewRect;
    }

    /**
     * Euclidean distance between the first two pointers, so (0, 0) and (30, 40) give 50. Any
     * pointer count other than two returns 0, which fails the 10-pixel checks in onTouchEvent.
     */
    protected float calculateSpacing(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBitmaps(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // square view sized from the width spec
        int size = View.resolveSizeAndState(getPaddingLeft() + getPaddingRight()
                + getSuggestedMinimumWidth(), widthMeasureSpec, 1);

        DebugLog.debug(TAG, "resolveSizeAndState w=" + size + "_h=" + size);

        // Height copies the width, so the height spec has no effect on the final size; an EXACTLY
        // width spec of 1080 yields a 1080 by 1080 view.
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN outside the touch area returns false; every other path returns true, so
        // the view keeps receiving the rest of any gesture it accepted.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                // Returning false on ACTION_DOWN declines the gesture, so Android sends this view
                // no further events of it.
                if (!isInTouchArea(event)) {
                    return false;
                }
                savedMatrix.set(this.matrixImage);
                // Drag and drop mode
                startPoint.set(event.getX(), event.getY());
                mode = STATE_DRAG;
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // get two point distance
                oldDistance = calculateSpacing(event);
                // Fingers 10 pixels apart or closer leave mode and savedMatrix as they were;
                // otherwise the snapshot is retaken so the pinch starts from wherever a preceding
                // drag left the image.
                if (oldDistance > 10f) {
                    savedMatrix.set(this.matrixImage);
                    calculateMidPoint(midPoint, event);
                    mode = STATE_ZOOM;
                }

                // calculate the starting angle of the gesture
                startRotation = calculateRotation(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends both drag and zoom; movement does nothing until a new
                // ACTION_DOWN or a second finger placed far enough apart.
                mode = STATE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves whose first pointer leaves the touch area are still consumed but change
                // nothing and trigger no redraw.
                if (!isInTouchArea(event)) {
                    return true;
                }
                if (mode == STATE_DRAG) {
                    this.matrixImage.set(savedMatrix);
                    // Offset is measured from where pointer 0 first landed: a start of (100, 100)
                    // and a move to (130, 90) translate the saved matrix by (30, -10).
                    float dxImage = event.getX() - startPoint.x;
                    float dyImage =  event.getY() - startPoint.y;
                    matrixImage.postTranslate(dxImage, dyImage);

                } else if (mode == STATE_ZOOM) {
                    // rescale
                    float newDistance = calculateSpacing(event);
                    // Restoring the snapshot first makes scale and rotation absolute: fingers
                    // going from 100 to 150 pixels apart give a factor of 1.5 about midPoint,
                    // whatever earlier moves did. With three fingers the spacing is 0 and the
                    // pointer count is not 2, so neither is applied and the image returns to the
                    // snapshot.
                    this.matrixImage.set(savedMatrix);
                    if (newDistance > 10f) {
                        float scale = newDistance / oldDistance;
                        this.matrixImage.postScale(scale, scale, midPoint.x, midPoint.y);
                    }

                    //rotation

                    if (bitmapImage != null && event.getPointerCount() == 2) {
                        // The rotation is the change in finger angle since ACTION_POINTER_DOWN, so
                        // 30 then 75 degrees give 45, applied after the scale to the matrix just
                        // rebuilt.
                        rotation = calculateRotation(event);
                        float deltaRotation = rotation - startRotation;
                        DebugLog.debug(TAG, "rotation value=" + deltaRotation);
                        float[] values = new float[9];
                        matrixImage.getValues(values);

                        float translateX = values[Matrix.MTRANS_X];
                        float translateY = values[Matrix.MTRANS_Y];

                        float scale = values[Matrix.MSCALE_X];

                        DebugLog.debug(TAG, "bitmap: w=" + bitmapImage.getWidth() + "_h=" + bitmapImage.getHeight());

                        // This is integer division, so a width of 401 gives 200. The pivot is the
                        // bitmap centre mapped through the whole matrix, rotation included:
                        // translateX 50, width 400 and an unrotated scale 0.5 give px 150.
                        float bitmapMidPointX = bitmapImage.getWidth() / 2;
                        float bitmapMidPointY = bitmapImage.getHeight() / 2;
                        float px = translateX + bitmapMidPointX * scale + bitmapMidPointY * values[Matrix.MSKEW_X];
                        float py = translateY + bitmapMidPointX * values[Matrix.MSKEW_Y] + bitmapMidPointY * values[Matrix.MSCALE_Y];
                        // Turning about the image centre rather than midPoint keeps the picture
                        // rotating in place even when the fingers are off-centre.
                        this.matrixImage.postRotate(deltaRotation, px, py);

                    }

                }
                invalidate();

                break;
        }

        return true;
    }

    // region --setters

    public void setBitmapBackgroundBlured(Bitmap bitmapBackgroundBlured) {
        // BitmapUtils.recycle is applied to the bitmap being replaced before the new one is
        // stored; the other three bitmap setters do the same.
        this.bitmapBackgroundBlured = BitmapUtils.recycle(this.bitmapBackgroundBlured);
        this.bitmapBackgroundBlured = bitmapBackgroundBlured;
    }

    public void setBitmapImage(Bitmap bitmapImage) {
        this.bitmapImage = BitmapUtils.recycle(this.bitmapImage);
        this.bitmapImage = bitmapImage;
    }

    public void setBitmapMaskImage(Bitmap bitmapMaskImage) {
        this.bitmapMaskImage = BitmapUtils.recycle(this.bitmapMaskImage);
        this.bitmapMaskImage = bitmapMaskImage;
    }

    public void setBitmapMaskShape(Bitmap bitmapMaskShape) {
        this.bitmapMaskShape = BitmapUtils.recycle(this.bitmapMaskShape);
        this.bitmapMaskShape = bitmapMaskShape;
    }

    public void setMatrixBackgroundBlured(Matrix matrixBackgroundBlured) {
        this.matrixBackgroundBlured = matrixBackgroundBlured;
    }

    /**
     * The Matrix is kept by reference, so touch gestures change the caller's own instance in
     * place.
     */
    public void setMatrixImage(Matrix matrixImage) {
        this.matrixImage = matrixImage;
    }

    public void setMatrixMaskImage(Matrix matrixMaskImage) {
        this.matrixMaskImage = matrixMaskImage;
    }

    public void setMatrixMaskShape(Matrix matrixMaskShape) {
        this.matrixMaskShape = matrixMaskShape;
    }
    //endregion

    public void reset() {
        // Gesture fields go back to their start values before the bitmaps go to
        // BitmapUtils.recycleAll and the matrices, paints, rectangles and points go to
        // ViewUtils.clearAll; the fields still reference those objects afterwards.
        mode = STATE_NONE;
        oldDistance = 1f;
        this.startRotation = 0;
        this.rotation = 0;

        BitmapUtils.recycleAll(bitmapBackgroundBlured,
                bitmapImage, bitmapMaskImage, bitmapMaskShape);

        ViewUtils.clearAll(matrixBackgroundBlured, matrixImage, matrixMaskImage, matrixMaskShape, pipSettings, viewRect, maskPaint,
                imagePaint, touchArea, savedMatrix, startPoint, midPoint);
    }
}
