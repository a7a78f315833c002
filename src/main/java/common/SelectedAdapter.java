/*
 * Shows a caller-owned list of PlaylistItem as thumbnails and acts as the ItemMoveListener of an
 * ItemTouchCallback. A long press asks the listener to start a drag on this holder. During the
 * drag, onItemMove reorders the very list object the caller passed in and notifies the move, so
 * the caller sees the new order without copying anything back. Removing an item is left to the
 * listener.
 */
package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.media.soltara.slideshow.model.PlaylistItem;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.List;

/**
 * The picked images in slideshow order. A long press starts a drag (ItemTouchCallback moves the
 * item in the given list); the remove button hands the position to the listener.
 */
public class SelectedAdapter extends RecyclerView.Adapter<SelectedAdapter.SelectedViewHolder>
        implements ItemTouchCallback.ItemMoveListener {

    public interface OnSelectedItemListener {
        void onSelectedItemRemoved(int position);

        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    private final Context context;
    private final List<PlaylistItem> images;
    private final OnSelectedItemListener listener;

    public SelectedAdapter(Context context, List<PlaylistItem> images, OnSelectedItemListener listener) {
        this.context = context;
        this.images = images;
        this.listener = listener;
    }

    @Override
    public void onItemMove(int from, int to) {
        // moveItem drops positions below 0, so dragging over a row that is being rebound does
        // nothing.
        ItemTouchCallback.moveItem(this, images, from, to);
    }

    @NonNull
    @Override
    public SelectedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SelectedViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image_selected, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedViewHolder holder, int position) {
        // Each bind starts a new Glide load into the view, which replaces any load still pending
        // from the holder's previous row.
        Glide.with(context).load(images.get(position).name).override(200, 200).centerCrop().into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class SelectedViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        SelectedViewHolder(@NonNull View view) {
            super(view);
            thumbnail = view.findViewById(R.id.image_thumbnail);
            // Only the position is reported and the list is left unchanged, so the listener must
            // remove the item itself and notify this adapter.
            view.findViewById(R.id.btn_remove).setOnClickListener(v -> listener.onSelectedItemRemoved(getAdapterPosition()));
            view.setOnLongClickListener(v -> {
                listener.onStartDrag(this);
                // Returning true consumes the long press, so it is not also handled as a click.
                return true;
            });
        }
    }
}
