/*
 * Groups the PaintListener interface, through which the sticker panels report a chosen sticker's
 * asset path.
 */
package app.collections;

/**
 * Holds the listener that the sticker picker hands its picks to.
 */
public class PaintFragment {

    /** Adds an image sticker from an asset path. */
    public interface PaintListener {
        void onAssetSelected(String assetPath);

        /** Closes the sticker list, adds the sticker and counts it. */
        void addImageFromPath(String assetPath);
    }
}
