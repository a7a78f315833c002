/*
 * resizeText binary-searches whole px sizes (min and max cut down to integers) and calls fits at
 * each one; fits builds the layout through createLayout and rejects a size where the layout is
 * taller than the box or a line ends inside a word. drawContent builds the same layout, fills the
 * box with the background, centres the text vertically and draws an outline pass in the effect
 * colour before the fill.
 */
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Stand-in for the sticker library's text sticker (not served; written from the photo editor's
 * calls). The text is laid out in a fixed box, three quarters of the screen wide and half as high;
 * resizeText picks the largest text size, within a range, at which the laid-out text fits the box.
 * The text may have a background colour, a shadow and an outline; shadow and outline share one
 * colour.
 */
public class TextSticker extends Sticker {
    private static final float MAX_TEXT_SIZE_SP = 48f;
    private static final float MIN_TEXT_SIZE_SP = 6f;

    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final int width;
    private final int height;
    private float maxTextSize;
    private final float minTextSize;
    private String text = "";
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private float lineSpacingAdd = 0f;
    private float lineSpacingMultiplier = 1f;
    /** The strength of the text's effect as the effect panel shows it: the shadow radius in px. */
    private float effectLevel = 0f;
    private float shadowOffset = 0f;
    private int shadowAlpha = 255;
    private int effectColor = Color.BLACK;
    private float strokeWidth = 0f;
    private int backgroundColor = Color.TRANSPARENT;
    private int backgroundAlpha = 255;

    public TextSticker(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        width = metrics.widthPixels * 3 / 4;
        height = width / 2;
        maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MAX_TEXT_SIZE_SP, metrics);
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, metrics);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(maxTextSize);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    /** Sets the colour, alpha included: callers reapply the sticker's alpha afterwards. */
    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setTextAlign(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    public void setLineSpacing(float add, float multiplier) {
        lineSpacingAdd = add;
        lineSpacingMultiplier = multiplier;
    }

    /** Letter spacing in hundredths of an em. */
    public void setLetterSpacing(int spacing) {
        textPaint.setLetterSpacing(spacing / 100f);
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    /** The text size in px that the text is drawn at. */
    public int getTextSize() {
        return Math.round(textPaint.getTextSize());
    }

    public float getEffectLevel() {
        return effectLevel;
    }

    /** The largest text size, in px, that resizeText may choose. */
    public void setMaxTextSize(float size) {
        maxTextSize = size;
    }

    public void setShadowRadius(float radius) {
        effectLevel = radius;
        applyShadow();
    }

    /** Moves the shadow right and down by offset px. */
    public void setShadowOffset(float offset) {
        shadowOffset = offset;
        applyShadow();
    }

    public void setShadowAlpha(int alpha) {
        shadowAlpha = alpha;
        applyShadow();
    }

    /** The colour of the shadow and the outline. */
    public void setEffectColor(int color) {
        effectColor = color;
        applyShadow();
    }

    /** The outline width in px; 0 draws none. */
    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    /** Removes the shadow and the outline. */
    public void clearEffects() {
        effectLevel = 0f;
        shadowOffset = 0f;
        strokeWidth = 0f;
        applyShadow();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public void setBackgroundAlpha(int alpha) {
        backgroundAlpha = alpha;
    }

    private void applyShadow() {
        textPaint.setShadowLayer(effectLevel, shadowOffset, shadowOffset, shadowAlpha << 24 | (effectColor & 0xFFFFFF));
    }

    /** Sets the largest text size between the minimum and maximum at which the text fits the box. */
    public void resizeText() {
        int low = (int) minTextSize;
        int high = (int) maxTextSize;
        while (low < high) {
            int middle = (low + high + 1) / 2;
            textPaint.setTextSize(middle);
            if (fits()) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        textPaint.setTextSize(low);
    }

    private boolean fits() {
        StaticLayout layout = createLayout();
        if (layout.getHeight() > height) {
            return false;
        }
        // A word broken across lines does not fit: each line must end at a space or line break.
        for (int line = 0; line < layout.getLineCount() - 1; line++) {
            char last = text.charAt(layout.getLineEnd(line) - 1);
            if (!Character.isWhitespace(last)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    private StaticLayout createLayout() {
        return new StaticLayout(text, textPaint, width, alignment, lineSpacingMultiplier, lineSpacingAdd, false);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(Color.alpha(backgroundColor) * backgroundAlpha / 255);
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        StaticLayout layout = createLayout();
        canvas.translate(0, (height - layout.getHeight()) / 2f);
        if (strokeWidth > 0) {
            int color = textPaint.getColor();
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(strokeWidth);
            textPaint.setColor(effectColor);
            textPaint.setAlpha(Color.alpha(color));
            layout.draw(canvas);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(color);
        }
        layout.draw(canvas);
    }
}
