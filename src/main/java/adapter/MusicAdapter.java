/*
 * Shows music rows in a RecyclerView and routes a row tap by the track's remote flag. A remote
 * track goes to onDownloadClick and a local one to onMusicSelected, both with its position in the
 * shown list. setAllMusic keeps a private copy of the full list, and filter copies the matching
 * tracks from that copy into the shown list, then redraws every row. Binding reads the title,
 * duration, remote and downloading fields of Music. To swap a row's download button for the
 * spinner, the caller changes downloading and rebinds that row.
 */
package adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.model.Music;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a music library. A track not yet downloaded (remote) shows a download button, or a
 * spinner while its download runs (downloading); tapping it asks for the download. The list given to
 * the constructor is the one shown: filter() refills that same list, so positions the caller
 * resolves against it stay right.
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicViewHolder> {

    public interface OnItemClickListener {
        void onDownloadClick(int position);

        void onMusicSelected(int position);
    }

    private final Context context;
    /**
     * This field is final and is only ever cleared and refilled, never replaced, so it stays the
     * same object as the caller's list.
     */
    private final List<Music> musics;
    /**
     * setAllMusic copies into this list, so later changes to the list passed to it do not reach
     * here.
     */
    private final List<Music> allMusics = new ArrayList<>();
    private final OnItemClickListener listener;

    public MusicAdapter(Context context, List<Music> musics, OnItemClickListener listener) {
        this.context = context;
        this.musics = musics;
        this.listener = listener;
    }

    /**
     * Keeps the full list that filter() searches and getItems() returns. May run off the main
     * thread; it does not notify.
     */
    public void setAllMusic(List<Music> list) {
        allMusics.clear();
        allMusics.addAll(list);
    }

    /**
     * The full, unfiltered list; changes to it are kept by the next filter() call.
     */
    public List<Music> getItems() {
        return allMusics;
    }

    /**
     * Shows the tracks whose title contains the keyword, ignoring case; an empty keyword shows all.
     */
    public void filter(String keyword) {
        // A null keyword becomes the empty string, which every non-null title contains.
        // Locale.ROOT makes the lower-casing the same whatever the device's language is.
        String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        musics.clear();
        for (Music music : allMusics) {
            // Tracks with no title never match, not even an empty keyword.
            if (music.title != null && music.title.toLowerCase(Locale.ROOT).contains(key)) {
                musics.add(music);
            }
        }
        // Any number of rows may have changed, so every row is redrawn.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MusicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MusicViewHolder(LayoutInflater.from(context).inflate(R.layout.item_music, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MusicViewHolder holder, int position) {
        Music music = musics.get(position);
        holder.title.setText(music.title);
        // Remote tracks show no length. duration is in ms and formatElapsedTime takes seconds: for
        // example, 185000 ms becomes 185 s, shown as "03:05".
        holder.duration.setText(music.remote ? "" : DateUtils.formatElapsedTime(music.duration / 1000));
        // A remote track shows exactly one of the button and the spinner; a local track shows
        // neither.
        holder.download.setVisibility(music.remote && !music.downloading ? View.VISIBLE : View.GONE);
        holder.progress.setVisibility(music.remote && music.downloading ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return musics.size();
    }

    class MusicViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView duration;
        View download;
        View progress;

        MusicViewHolder(@NonNull View view) {
            super(view);
            title = view.findViewById(R.id.text_music_title);
            duration = view.findViewById(R.id.text_music_duration);
            download = view.findViewById(R.id.btn_download);
            progress = view.findViewById(R.id.progress_download);
            view.setOnClickListener(v -> {
                // The position is NO_POSITION while the row is being removed or laid out, and the
                // tap is dropped then.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The position is in the shown, possibly filtered, list, which is the list the
                // caller passed in.
                if (musics.get(position).remote) {
                    listener.onDownloadClick(position);
                } else {
                    listener.onMusicSelected(position);
                }
            });
        }
    }
}
