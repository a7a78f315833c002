/*
 * Nothing here but the ColorListener interface. The class holds no state, so whoever implements
 * the listener keeps the sticker and applies each change.
 */
package app.collections;

/**
 * Holds the listener of the text sticker steps: move, turn, scale, align and text.
 */
public class ColorFragment {

    /** Changes to the selected sticker that apply to text stickers only. */
    public interface ColorListener {
        void moveTextLeft(int value);

        void moveTextUp(int value);

        void moveTextRight(int value);

        void moveTextDown(int value);

        void rotateTextLeft(int value);

        void rotateTextRight(int value);

        void enlargeText(int value);

        void shrinkText(int value);

        void alignTextLeft();

        void alignTextCenter();

        void alignTextRight();

        void setTextContent(String text);
    }
}
