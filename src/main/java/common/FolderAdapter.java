/*
 * Shows whatever the caller's list holds, and keeps no copy of it. The caller fills that list,
 * addFolders stores a separate search source, and filter clears the shown list and refills it from
 * that source. A keyword search therefore finds only folders that went through addFolders, and
 * after a filter the caller's list holds only the matches. A click reports the Playlist at the
 * clicked row.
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
import com.media.soltara.slideshow.model.Playlist;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of image folders: the newest image, the folder name and its image count. The list given to
 * the constructor is the one shown; filter() refills it in place from the copy kept by addFolders.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    public interface OnFolderClickListener {
        void onFolderClick(Playlist folder);
    }

    private final Context context;
    private final List<Playlist> folders;
    /**
     * Grows with every addFolders call and is never cleared here, so adding the same folders twice
     * makes filter show them twice.
     */
    private final List<Playlist> allFolders = new ArrayList<>();
    private final OnFolderClickListener listener;

    /**
     * selectType is the picker mode of the caller; every mode lists folders the same way.
     */
    public FolderAdapter(Context context, List<Playlist> folders, OnFolderClickListener listener, int selectType) {
        this.context = context;
        this.folders = folders;
        this.listener = listener;
    }

    /**
     * Keeps the folders that filter() searches. The caller adds them to the shown list itself.
     */
    public void addFolders(List<Playlist> list) {
        allFolders.addAll(list);
    }

    /**
     * Shows the folders whose name contains the keyword, ignoring case; an empty keyword shows all.
     */
    public void filter(String keyword) {
        // Both sides are lower-cased with Locale.ROOT, so matching does not change with the device
        // language. A null keyword acts as the empty one, which every non-null name contains.
        String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        folders.clear();
        for (Playlist folder : allFolders) {
            // Folders with a null name are left out, even for an empty keyword.
            if (folder.name != null && folder.name.toLowerCase(Locale.ROOT).contains(key)) {
                folders.add(folder);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FolderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FolderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_folder, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FolderViewHolder holder, int position) {
        Playlist folder = folders.get(position);
        holder.name.setText(folder.name);
        holder.count.setText(String.valueOf(folder.items.size()));
        // Only a folder with items loads a thumbnail, taken from its first item's name and decoded
        // at 200x200 with a centre crop.
        if (!folder.items.isEmpty()) {
            Glide.with(context).load(folder.items.get(0).name).override(200, 200).centerCrop().into(holder.thumbnail);
        }
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView name;
        TextView count;

        FolderViewHolder(@NonNull View view) {
            super(view);
            thumbnail = view.findViewById(R.id.folder_thumbnail);
            name = view.findViewById(R.id.folder_name);
            count = view.findViewById(R.id.folder_count);
            view.setOnClickListener(v -> {
                // Read at click time because the holder's position may have shifted since binding;
                // NO_POSITION is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // Indexes the shown list, so after a filter the click gives the filtered
                    // folder at that row.
                    listener.onFolderClick(folders.get(position));
                }
            });
        }
    }
}
