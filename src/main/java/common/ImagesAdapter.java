/*
 * Binds a caller-owned list of PlaylistItem to a grid of thumbnails, which Glide loads from each
 * item's name. The adapter keeps a reference to the list rather than its own, so changes the
 * caller makes to order or selected show at the next bind. Taps pass the position to the
 * OnItemClickListener, which decides what a click does. The Glide failure callback is the only
 * place the adapter writes to an item.
 */
package common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.media.soltara.slideshow.model.PlaylistItem;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.List;

/**
 * Grid of a folder's images. Each cell shows how often the image is in the selection (its order).
 * An image that fails to load gets selected = true, the picker's mark for an unusable image.
 */
public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ImageViewHolder> {

    public interface OnItemClickListener {
        void onImageClick(int position);
    }

    private final Context context;
    private final List<PlaylistItem> images;
    private final OnItemClickListener listener;

    public ImagesAdapter(Context context, List<PlaylistItem> images, OnItemClickListener listener) {
        this.context = context;
        this.images = images;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        PlaylistItem image = images.get(position);
        // An order of 0 or less hides the badge. The text is still set, so a recycled cell made
        // visible later never shows a stale number.
        holder.order.setVisibility(image.order > 0 ? View.VISIBLE : View.GONE);
        holder.order.setText(String.valueOf(image.order));
        // Thumbnails are decoded at 300 by 300 and center-cropped, which bounds each cell's memory
        // whatever the source size.
        Glide.with(context).load(image.name).override(300, 300).centerCrop()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                            boolean isFirstResource) {
                        // This can run after the bind returns. It writes to the item captured
                        // here, so the right image is marked even if the cell has since been
                        // recycled; the cell itself is not redrawn.
                        image.selected = true;
                        // Returning false lets Glide continue its own failure handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                            DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the drawable into the ImageView as usual.
                        return false;
                    }
                })
                .into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView order;

        ImageViewHolder(@NonNull View view) {
            super(view);
            thumbnail = view.findViewById(R.id.image_thumbnail);
            order = view.findViewById(R.id.text_order);
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // Taps on a row that is no longer bound are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onImageClick(position);
                }
            });
        }
    }
}
