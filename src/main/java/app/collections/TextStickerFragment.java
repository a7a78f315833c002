/*
 * Lays out one folder's sticker paths as an image row. A tap passes the tapped path to the
 * listener's addImageFromPath.
 */
package app.collections;

import android.widget.LinearLayout;

import java.util.List;

/**
 * The stickers of one folder; a tap adds that sticker to the photo.
 */
public class TextStickerFragment extends ToolFragment {
    private List<String> paths;
    private PaintFragment.PaintListener listener;

    public static TextStickerFragment newInstance(List<String> paths, PaintFragment.PaintListener listener) {
        TextStickerFragment fragment = new TextStickerFragment();
        // paths and listener are held only in fields, not in the arguments Bundle.
        fragment.paths = paths;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    protected void addViews(LinearLayout panel) {
        addImageRow(panel, paths, listener::addImageFromPath);
    }
}
