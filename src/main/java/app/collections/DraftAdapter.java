/*
 * Binds each MediaRecord of the given list to a row and turns taps into listener calls carrying
 * the adapter position. Selection lives in the records' enabled flags, not in the adapter.
 * Selection mode is therefore on exactly while getSelectedCount, which walks the whole list, is
 * above zero. A toggle redraws all rows and reports the new count. selectAll and clearSelection
 * only set the flags, so rows show their change after refreshItems.
 */
package app.collections;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.media.soltara.slideshow.model.MediaRecord;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of drafts: each row shows the draft's preview image, its length and date, and a delete
 * button. A long press selects a row (MediaRecord.enabled is the selection flag); while any row is
 * selected a tap toggles selection instead of opening the draft. The list instance given is the
 * one shown, so its owner can refill it in place.
 */
public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.DraftHolder> {
    private final Context context;
    private final List<MediaRecord> drafts;
    private final DraftClickListener listener;

    public interface DraftClickListener {
        void onSelectionChanged(int count);

        void onDeleteDraftClick(int position);

        void onDraftClick(int position);
    }

    public DraftAdapter(Context context, List<MediaRecord> drafts, DraftClickListener listener) {
        this.context = context;
        this.drafts = drafts;
        this.listener = listener;
    }

    /**
     * Counts by scanning every draft on each call.
     */
    public int getSelectedCount() {
        return getSelectedItems().size();
    }

    /**
     * Returns a new list in list order. Changing this list does not touch the adapter's list, but
     * the records inside are shared.
     */
    public List<MediaRecord> getSelectedItems() {
        List<MediaRecord> selected = new ArrayList<>();
        for (MediaRecord draft : drafts) {
            if (draft.enabled) {
                selected.add(draft);
            }
        }
        return selected;
    }

    public void selectAll() {
        setAllSelected(true);
    }

    public void clearSelection() {
        setAllSelected(false);
    }

    /**
     * Makes no notify and no listener call.
     */
    private void setAllSelected(boolean selected) {
        for (MediaRecord draft : drafts) {
            draft.enabled = selected;
        }
    }

    public void refreshItems() {
        notifyDataSetChanged();
    }

    /**
     * The caller removes the draft from the list first. This call then animates that one row out
     * and shifts the rows after it.
     */
    public void notifyDraftRemoved(int position) {
        notifyItemRemoved(position);
    }

    @NonNull
    @Override
    public DraftHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DraftHolder(LayoutInflater.from(context).inflate(R.layout.item_draft, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DraftHolder holder, int position) {
        MediaRecord draft = drafts.get(position);
        // Glide loads the preview from draft.path off the main thread, and a new load into a
        // reused view replaces the earlier one.
        Glide.with(context).load(draft.path).into(holder.thumbnail);
        // duration is in ms. For example, 95000 ms becomes 95 s, shown as "01:35".
        holder.duration.setText(DateUtils.formatElapsedTime(draft.duration / 1000));
        // timestamp is shown in the device's short date format.
        holder.date.setText(DateFormat.getDateFormat(context).format(draft.timestamp));
        // Selection mode shows a check box on every row and hides the delete button. This counts
        // across all drafts for each bound row.
        boolean selecting = getSelectedCount() > 0;
        holder.checkBox.setVisibility(selecting ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(draft.enabled);
        holder.deleteButton.setVisibility(selecting ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return drafts.size();
    }

    private void onRowClick(DraftHolder holder) {
        int position = holder.getAdapterPosition();
        // Taps on a row that is being removed are ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // In selection mode a tap toggles the row; otherwise it opens the draft.
        if (getSelectedCount() > 0) {
            toggleSelection(position);
        } else {
            listener.onDraftClick(position);
        }
    }

    private boolean onRowLongClick(DraftHolder holder) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            toggleSelection(position);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    private void onDeleteClick(DraftHolder holder) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            listener.onDeleteDraftClick(position);
        }
    }

    private void toggleSelection(int position) {
        MediaRecord draft = drafts.get(position);
        draft.enabled = !draft.enabled;
        // Entering or leaving selection mode changes every row's check box.
        notifyDataSetChanged();
        // The count is reported after the toggle; 0 means selection mode has just ended.
        listener.onSelectionChanged(getSelectedCount());
    }

    class DraftHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView duration;
        final TextView date;
        final View deleteButton;
        final CheckBox checkBox;

        DraftHolder(@NonNull View view) {
            super(view);
            thumbnail = view.findViewById(R.id.draft_thumbnail);
            duration = view.findViewById(R.id.draft_duration);
            date = view.findViewById(R.id.draft_date);
            deleteButton = view.findViewById(R.id.btn_delete_draft);
            checkBox = view.findViewById(R.id.checkbox);
            // The listeners are set once per holder and read the holder's current position when
            // they fire, so recycled rows report the right draft.
            view.setOnClickListener(v -> onRowClick(this));
            view.setOnLongClickListener(v -> onRowLongClick(this));
            deleteButton.setOnClickListener(v -> onDeleteClick(this));
        }
    }
}
