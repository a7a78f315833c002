/*
 * Shows the first sticker of each folder in a row. A tap finds the folder from the tapped path's
 * index and replaces the overlay container with that folder's full sticker list. The change goes
 * on the back stack, so Back returns to the folder row.
 */
package app.collections;

import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The sticker picker: the first sticker of each folder; a tap opens that folder's stickers in the
 * overlay container.
 */
public class ResultFragment extends ToolFragment {
    private ArrayList<String> firstStickers;
    private PaintFragment.PaintListener listener;
    private int overlayContainerId;

    /** args may be null; firstStickers holds the first sticker of folders 1, 2, ... in order. */
    public static ResultFragment newInstance(Bundle args, ArrayList<String> firstStickers,
                                             PaintFragment.PaintListener listener, int overlayContainerId) {
        ResultFragment fragment = new ResultFragment();
        fragment.setArguments(args);
        fragment.firstStickers = firstStickers;
        fragment.listener = listener;
        fragment.overlayContainerId = overlayContainerId;
        return fragment;
    }

    @Override
    protected void addViews(LinearLayout panel) {
        // Index 0 is folder 1, so tapping the third path opens "sticker3". When a path appears
        // twice, indexOf picks the first one.
        addImageRow(panel, firstStickers, path -> openFolder(firstStickers.indexOf(path) + 1));
    }

    private void openFolder(int folder) {
        // The folder's list is read from StickerRegistry at tap time, so it reflects the map from
        // the latest setStickers call.
        requireFragmentManager().beginTransaction()
                .replace(overlayContainerId, TextStickerFragment.newInstance(StickerRegistry.stickerMap.get("sticker" + folder), listener))
                .addToBackStack(TextStickerFragment.class.getSimpleName())
                .commit();
    }
}
