package app.collections;

import androidx.fragment.app.Fragment;

/**
 * A sticker menu in the editor's panel container, which the editor closes with the entry under
 * it before it shows another panel.
 */
public class StickerMenuFragment extends Fragment {
}
