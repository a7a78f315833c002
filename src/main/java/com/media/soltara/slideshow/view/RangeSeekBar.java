/*
 * The selection is kept as two fractions, normalizedMin and normalizedMax, between 0 and 1 of the
 * bound range. Setters and touches change only those fractions. onDraw maps them to pixels through
 * toScreenX, and toValue turns them back into numbers only when the listener is told. Because
 * fractions rather than values are kept, setRangeValues has to reset the selection. A touch picks
 * a thumb on down, moves it on each move and reports on up.
 */
package com.media.soltara.slideshow.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * A bar with two thumbs that select a range [min, max] inside the range given to setRangeValues.
 * Values keep the number type of that range (Integer, Long, Float, otherwise Double). The listener
 * hears the new range when a thumb is released.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    /**
     * One paint serves all drawing; onDraw switches its color between the track and the range.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float lineHeight;
    private final int rangeColor;
    private final int lineColor;
    /**
     * The bounds as given; the runtime class of absoluteMin decides the number type of reported
     * values.
     */
    private T absoluteMin;
    private T absoluteMax;
    /**
     * Kept so that 0 <= normalizedMin <= normalizedMax <= 1 through every setter and drag.
     */
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * The thumb the current gesture moves, or THUMB_NONE between gestures.
     */
    private int pressedThumb = THUMB_NONE;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    @SuppressWarnings("unchecked")
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        lineHeight = 4 * density;
        rangeColor = ContextCompat.getColor(context, R.color.colorAccent);
        lineColor = ContextCompat.getColor(context, R.color.unselected);
        // Until setRangeValues is called again, the bounds are the Integers 0 and 100.
        setRangeValues((T) Integer.valueOf(0), (T) Integer.valueOf(100));
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Sets the bounds and selects the whole range.
     */
    public void setRangeValues(T min, T max) {
        absoluteMin = min;
        absoluteMax = max;
        // The fractions return to the full range, since a fraction set for the old bounds would
        // point at a different value under the new ones.
        normalizedMin = 0d;
        normalizedMax = 1d;
        invalidate();
    }

    /**
     * Clamped between the lower bound and the selected maximum.
     */
    public void setSelectedMinValue(T value) {
        // With bounds 0..200, a value of 50 gives 0.25; a value below 0 clamps to 0 and one past
        // the selected maximum clamps to it. The listener is not told.
        normalizedMin = Math.max(0d, Math.min(toNormalized(value), normalizedMax));
        invalidate();
    }

    /**
     * Clamped between the selected minimum and the upper bound.
     */
    public void setSelectedMaxValue(T value) {
        // Mirrors the minimum: a value beyond the upper bound clamps to 1, and one below the
        // selected minimum clamps to it.
        normalizedMax = Math.min(1d, Math.max(toNormalized(value), normalizedMin));
        invalidate();
    }

    private double toNormalized(T value) {
        double range = absoluteMax.doubleValue() - absoluteMin.doubleValue();
        // Equal bounds would divide by zero, so every value then maps to 0.
        if (range == 0) {
            return 0d;
        }
        return (value.doubleValue() - absoluteMin.doubleValue()) / range;
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // With Integer bounds 10..20, a fraction of 0.55 gives 15.5, which Math.round turns into
        // 16.
        double v = absoluteMin.doubleValue() + normalized * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
        Number n;
        if (absoluteMin instanceof Integer) {
            n = (int) Math.round(v);
        } else if (absoluteMin instanceof Long) {
            n = Math.round(v);
        } else if (absoluteMin instanceof Float) {
            n = (float) v;
        } else {
            n = v;
        }
        return (T) n;
    }

    private float toScreenX(double normalized) {
        // Thumb centers stay one radius inside each edge, so the circles are never cut off: at a
        // width of 300 px and a radius of 30 px, 240 px remain and 0.5 lands at 30 + 120 = 150.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalizedX(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // Before layout the width is 0, and a view narrower than two radii also leaves no room, so
        // the touch maps to 0 instead of dividing by a non-positive width.
        if (width <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the bar asks for 20 radii; otherwise it takes the offered size.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (20 * thumbRadius) : MeasureSpec.getSize(widthMeasureSpec);
        // The height is three radii plus padding, unless the parent fixes it exactly.
        int height = (int) (3 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        float minX = toScreenX(normalizedMin);
        float maxX = toScreenX(normalizedMax);
        paint.setColor(lineColor);
        // The lineColor track spans the full usable width first, and the range and both thumbs are
        // drawn over it in rangeColor.
        canvas.drawRect(thumbRadius, cy - lineHeight / 2, getWidth() - thumbRadius, cy + lineHeight / 2, paint);
        paint.setColor(rangeColor);
        canvas.drawRect(minX, cy - lineHeight / 2, maxX, cy + lineHeight / 2, paint);
        canvas.drawCircle(minX, cy, thumbRadius, paint);
        canvas.drawCircle(maxX, cy, thumbRadius, paint);
    }

    /**
     * The nearer thumb follows the finger; when both are equally near, the side of the touch
     * decides (right of the thumbs moves the maximum).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled bar returns false, so its touches are not consumed here.
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float minDistance = Math.abs(x - toScreenX(normalizedMin));
                float maxDistance = Math.abs(x - toScreenX(normalizedMax));
                // A down more than two radii from both thumbs is refused, and returning false on
                // down means this view gets no further events of that gesture.
                if (Math.min(minDistance, maxDistance) > 2 * thumbRadius) {
                    return false;
                }
                // Equal distances happen when the thumbs sit on one spot. A touch left of it takes
                // the minimum and one at or right of it takes the maximum, so overlapping thumbs
                // can still be pulled apart.
                if (minDistance < maxDistance || (minDistance == maxDistance && x < toScreenX(normalizedMin))) {
                    pressedThumb = THUMB_MIN;
                } else {
                    pressedThumb = THUMB_MAX;
                }
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The chosen thumb jumps to the finger on the down itself.
                trackTouch(x);
                break;
            case MotionEvent.ACTION_MOVE:
                // With no thumb pressed, trackTouch only redraws.
                trackTouch(x);
                break;
            case MotionEvent.ACTION_UP:
                if (pressedThumb != THUMB_NONE) {
                    trackTouch(x);
                    pressedThumb = THUMB_NONE;
                    if (listener != null) {
                        // The listener hears only on release, not during the drag, and only after
                        // a down this bar accepted.
                        listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the position reached so far and tells the listener
                // nothing.
                pressedThumb = THUMB_NONE;
                break;
        }
        return true;
    }

    private void trackTouch(float x) {
        double normalized = toNormalizedX(x);
        if (pressedThumb == THUMB_MIN) {
            // The thumbs can meet but never cross: the minimum stops at the maximum, and the
            // maximum stops at the minimum.
            normalizedMin = Math.min(normalized, normalizedMax);
        } else if (pressedThumb == THUMB_MAX) {
            normalizedMax = Math.max(normalized, normalizedMin);
        }
        invalidate();
    }
}
