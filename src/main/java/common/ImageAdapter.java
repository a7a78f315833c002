/*
 * Shows RenderRepository's items as a timeline with one extra row at the end. A row's type comes
 * from comparing its position to the repository size, so positions below the size are images and
 * the position equal to the size is the add row. Each bind reads the repository singleton
 * directly, so the adapter keeps no copy and must be notified after the repository changes. Clicks
 * pass getAdapterPosition() to the ImageListener, which acts on the repository.
 */
package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mivitro.core.RenderItem;
import com.mivitro.core.RenderRepository;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The preview's timeline over RenderRepository: each image with its duration, edit and remove
 * buttons, and the thumbnail of its transition to the next image (the last image has none), then
 * an add button that inserts after the last image.
 */
public class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ImageListener {
        /** Opens the picker to insert images after index. */
        void onImageSelected(int index);

        void onImageEdit(int position);

        void onImageRemoved(int position);

        void onTransitionClick(View view, int position);
    }

    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_ADD = 1;

    private final Context context;
    private final ImageListener listener;

    public ImageAdapter(Context context, ImageListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 images, positions 0 to 2 are TYPE_IMAGE and position 3 is TYPE_ADD.
        return position < RenderRepository.getInstance().size() ? TYPE_IMAGE : TYPE_ADD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_ADD) {
            View view = inflater.inflate(R.layout.item_timeline_add, parent, false);
            // The size is read at click time, so the index is the current last image, or -1 when
            // the repository is empty.
            view.setOnClickListener(v -> listener.onImageSelected(RenderRepository.getInstance().size() - 1));
            // The add row has nothing to bind, so an empty anonymous holder is enough.
            return new RecyclerView.ViewHolder(view) {
            };
        }
        return new ImageViewHolder(inflater.inflate(R.layout.item_timeline, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Only image rows carry data; the add row's plain holder is left as inflated.
        if (!(viewHolder instanceof ImageViewHolder)) {
            return;
        }
        ImageViewHolder holder = (ImageViewHolder) viewHolder;
        RenderItem item = RenderRepository.getInstance().getItem(position);
        Glide.with(context).load(item.path).override(200, 200).centerCrop().into(holder.thumbnail);
        // Shows the duration with an "s" suffix, so 3 becomes "3s".
        holder.duration.setText(item.duration + "s");
        // The last image has no image after it, so its transition button is hidden; INVISIBLE
        // rather than GONE keeps the button's space in the row.
        boolean last = position == RenderRepository.getInstance().size() - 1;
        holder.transition.setVisibility(last || item.transition == null ? View.INVISIBLE : View.VISIBLE);
        // The resource is set only when the button is shown; a hidden button keeps whatever image
        // it had before.
        if (!last && item.transition != null) {
            holder.transition.setImageResource(item.transition.thumbnail);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the repository size, for the add row.
        return RenderRepository.getInstance().size() + 1;
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView duration;
        ImageView transition;

        ImageViewHolder(@NonNull View view) {
            super(view);
            thumbnail = view.findViewById(R.id.image_thumbnail);
            duration = view.findViewById(R.id.text_duration);
            transition = view.findViewById(R.id.btn_transition);
            // The position is read at click time and passed on unchanged, so it can be NO_POSITION
            // for a row that is being removed.
            view.findViewById(R.id.btn_edit).setOnClickListener(v -> listener.onImageEdit(getAdapterPosition()));
            view.findViewById(R.id.btn_remove).setOnClickListener(v -> listener.onImageRemoved(getAdapterPosition()));
            transition.setOnClickListener(v -> listener.onTransitionClick(v, getAdapterPosition()));
        }
    }
}
