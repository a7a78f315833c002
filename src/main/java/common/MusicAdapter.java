/*
 * Lists the tracks held by the PlaylistManager singleton, reading them by position at every bind.
 * The adapter keeps no state of its own, so it must be notified after the manager's list changes.
 * The remove button passes the row's position to the MusicListener.
 */
package common;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.PlaylistManager;
import com.media.soltara.slideshow.model.Clip;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The preview's music tracks from PlaylistManager, in play order: title, the part of the file used
 * (start - end) and a remove button.
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.TrackViewHolder> {

    public interface MusicListener {
        void onMusicRemoved(int position);
    }

    private final MusicListener listener;

    public MusicAdapter(MusicListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music_track, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TrackViewHolder holder, int position) {
        Clip clip = PlaylistManager.getInstance().get(position);
        holder.title.setText(clip.title);
        // Start and end are in milliseconds and are divided down to whole seconds for
        // formatElapsedTime; for example, 65500 ms shows as 01:05.
        holder.range.setText(DateUtils.formatElapsedTime(clip.startTime / 1000) + " - "
                + DateUtils.formatElapsedTime(clip.endTime / 1000));
    }

    @Override
    public int getItemCount() {
        return PlaylistManager.getInstance().size();
    }

    class TrackViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView range;

        TrackViewHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.text_music_title);
            range = view.findViewById(R.id.text_music_duration);
            // The position is read at click time and passed on unchanged, including NO_POSITION.
            view.findViewById(R.id.btn_remove).setOnClickListener(v -> listener.onMusicRemoved(getAdapterPosition()));
        }
    }
}
