package app.collections;

import android.view.MotionEvent;

import com.xiaopo.flying.sticker.StickerIconEvent;
import com.xiaopo.flying.sticker.StickerView;

/**
 * The edit icon of a text sticker: releasing it asks for the text to be edited.
 */
public class EditIconHandler implements StickerIconEvent {
    private EditIconListener listener;

    public EditIconHandler setListener(EditIconListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onActionUp(StickerView stickerView, MotionEvent event) {
        if (listener != null) {
            listener.onTextEditRequested();
        }
    }

    public interface EditIconListener {
        void onTextEditRequested();
    }
}
