/*
 * Binds a list of background choices into a recycler view and reports taps to the caller by
 * position. onBindViewHolder sets each item's look from its place in the list and from the path
 * and downloading fields of its BackgroundImage. The holder's click handler makes the same path
 * check to choose between the two listener calls. The adapter never changes the list, so after a
 * download starts or ends the caller must update the item and notify the adapter before the mark
 * or spinner changes.
 */
package collections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.model.BackgroundImage;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.List;

/**
 * Background thumbnails (BackgroundImage.drawableId). Item 0 picks from the gallery.
 * An item without a local file (path null) shows a download mark, or a spinner while its download
 * runs (downloading), and a tap on it asks for the download instead of choosing it.
 */
public class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder> {

    public interface OnBackgroundClickListener {
        void onBackgroundClick(int position);

        void onBackgroundDownload(int position);
    }

    private final Context context;
    private final List<BackgroundImage> backgrounds;
    private final OnBackgroundClickListener listener;

    public BackgroundAdapter(Context context, List<BackgroundImage> backgrounds, OnBackgroundClickListener listener) {
        this.context = context;
        this.backgrounds = backgrounds;
        this.listener = listener;
    }

    @NonNull
    @Override
    public BackgroundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BackgroundViewHolder(LayoutInflater.from(context).inflate(R.layout.item_background, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BackgroundViewHolder holder, int position) {
        BackgroundImage image = backgrounds.get(position);
        // Position 0 is always the gallery entry, whatever BackgroundImage sits there. Its
        // thumbnail is cleared so a recycled view does not keep a previous item's picture.
        boolean gallery = position == 0;
        holder.gallery.setVisibility(gallery ? View.VISIBLE : View.GONE);
        if (gallery) {
            holder.thumbnail.setImageDrawable(null);
        } else {
            holder.thumbnail.setImageResource(image.drawableId);
        }
        // The mark and the spinner exclude each other. An item without a path shows the spinner
        // while downloading is true and the mark otherwise; an item with a path shows neither.
        holder.download.setVisibility(!gallery && image.path == null && !image.downloading ? View.VISIBLE : View.GONE);
        holder.progress.setVisibility(!gallery && image.path == null && image.downloading ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return backgrounds.size();
    }

    class BackgroundViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        View gallery;
        View download;
        View progress;

        BackgroundViewHolder(@NonNull View view) {
            super(view);
            thumbnail = view.findViewById(R.id.image_thumbnail);
            gallery = view.findViewById(R.id.text_gallery);
            download = view.findViewById(R.id.btn_download);
            progress = view.findViewById(R.id.progress_download);
            view.setOnClickListener(v -> {
                // The position is read at tap time rather than captured at bind time, so it is
                // still right after items move. NO_POSITION drops the tap.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Position 0 never downloads, even when its path is null. A tap on an item whose
                // spinner is showing also reaches onBackgroundDownload.
                if (position > 0 && backgrounds.get(position).path == null) {
                    listener.onBackgroundDownload(position);
                } else {
                    listener.onBackgroundClick(position);
                }
            });
        }
    }
}
