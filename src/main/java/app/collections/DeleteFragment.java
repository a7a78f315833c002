package app.collections;

import androidx.fragment.app.Fragment;

/**
 * A panel in the editor's delete container, which the editor closes before it styles an image
 * sticker.
 */
public class DeleteFragment extends Fragment {
}
