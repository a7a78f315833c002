/*
 * Shows the FrameSpec entries as selectable thumbnails and keeps one selected position. Every bind
 * reads FrameSpec.getAll() by position, so the row count and content always follow that list. A
 * tap moves the selection, rebinds every row to redraw the highlight, and then reports the new
 * position to the FrameListener.
 */
package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mivitro.core.FrameSpec;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The frame overlays of FrameSpec.getAll(), by position; position 0 is no frame. Each shows its
 * first overlay part.
 */
public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder> {

    public interface FrameListener {
        void onFrameSelected(int position);

        void onFrameRemoved(int position);
    }

    private final Context context;
    private final FrameListener listener;
    private int selectedPosition;

    /**
     * A selected position below 1 marks "no frame".
     */
    public FrameAdapter(Context context, int selectedFramePosition, FrameListener listener) {
        this.context = context;
        // Negative positions become 0, so a caller with no frame chosen gets row 0 highlighted;
        // for example, -1 gives 0.
        this.selectedPosition = Math.max(selectedFramePosition, 0);
        this.listener = listener;
    }

    @NonNull
    @Override
    public FrameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FrameViewHolder(LayoutInflater.from(context).inflate(R.layout.item_frame, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FrameViewHolder holder, int position) {
        FrameSpec spec = FrameSpec.getAll().get(position);
        // Takes the first overlay part above 0 in the order full, top, left, bottom, right, so a
        // spec with only left and right set shows its left overlay.
        int drawable = spec.fullOverlay > 0 ? spec.fullOverlay
                : spec.topOverlay > 0 ? spec.topOverlay
                : spec.leftOverlay > 0 ? spec.leftOverlay
                : spec.bottomOverlay > 0 ? spec.bottomOverlay : spec.rightOverlay;
        if (drawable > 0) {
            holder.thumbnail.setImageResource(drawable);
        } else {
            // A recycled holder would otherwise keep the previous row's thumbnail.
            holder.thumbnail.setImageDrawable(null);
        }
        holder.none.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return FrameSpec.getAll().size();
    }

    class FrameViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        View none;

        FrameViewHolder(@NonNull View view) {
            super(view);
            thumbnail = view.findViewById(R.id.image_thumbnail);
            none = view.findViewById(R.id.text_frame_none);
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // Taps on a row that is no longer bound are dropped, as are taps on the row
                // already selected, so the listener hears only real changes.
                if (position == RecyclerView.NO_POSITION || position == selectedPosition) {
                    return;
                }
                selectedPosition = position;
                // Rebinding every row lets the old row drop its selected state while the new row
                // gains it.
                notifyDataSetChanged();
                listener.onFrameSelected(position);
            });
        }
    }
}
