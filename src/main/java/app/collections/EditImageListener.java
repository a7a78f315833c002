package app.collections;

import android.graphics.Typeface;

/**
 * What the text tools panel changes on the selected text sticker.
 */
public interface EditImageListener {
    void onOpacityChanged(int opacity);

    void onBackgroundOpacityChanged(int opacity);

    /** The largest text size, in px. */
    void onTextSizeChanged(int size);

    void onFontSelected(String fontName);

    void onShadowOpacityChanged(int opacity);

    void onColorSelected(int color);

    void onBackgroundColorSelected(int color);

    /** The opacity page is showing: the panel wants the sticker's alpha. */
    void onOpacityTabShown();

    void onShadowColorSelected(int color);

    void onLetterSpacingChanged(int spacing);

    void onTypefaceSelected(Typeface typeface);

    void onLineSpacingChanged(int spacing);

    void onShadowRadiusChanged(int radius);

    void onEffectCleared();

    void onStrokeWidthChanged(int width);

    void onShadowOffsetChanged(int offset);

    void onBoldToggled();

    void onItalicToggled();

    /** The effect tab is selected: the panel wants the sticker's effect level and text size. */
    void onEffectTabSelected();
}
