/*
 * Shows a list of items with radio buttons and lock badges. A row click goes through its holder to
 * onItemClick, which rewrites every item's selected flag so that only the clicked one is set,
 * rebinds all rows and reports the position. The items list belongs to the caller and is changed
 * in place, so the caller sees the new selection.
 */
package app.collections;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.model.SelectableItem;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.List;

/**
 * A single-choice list of SelectableItems: each row shows the item's name with a radio button and a
 * lock badge on locked items. A tap selects the item, clears the others and tells the listener.
 */
public class PremiumAdapter extends RecyclerView.Adapter<PremiumAdapter.ItemHolder> {
    private final List<SelectableItem> items;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public PremiumAdapter(List<SelectableItem> items, OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_premium, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        SelectableItem item = items.get(position);
        holder.radioButton.setText(item.name);
        // Binding from item.selected stops a recycled row from showing an earlier row's check.
        holder.radioButton.setChecked(item.selected);
        holder.lock.setVisibility(item.locked ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void onItemClick(ItemHolder holder) {
        // The position is read at click time rather than captured at bind time, so a row that has
        // moved since binding still reports its current place.
        int position = holder.getAdapterPosition();
        // NO_POSITION means the row is being removed or has not yet been laid out for new data, so
        // the click is dropped.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            items.get(i).selected = i == position;
        }
        // A full refresh is needed because the row that lost its check may be anywhere in the
        // list.
        notifyDataSetChanged();
        // The listener runs after the flags change, so it can read the new selection.
        listener.onItemClick(position);
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        final RadioButton radioButton;
        final View lock;

        ItemHolder(@NonNull View view) {
            super(view);
            radioButton = view.findViewById(R.id.radio_item);
            lock = view.findViewById(R.id.image_lock);
            // Each holder sets one click listener when it is made and passes itself, so the
            // position is looked up only when the row is clicked.
            view.setOnClickListener(v -> onItemClick(this));
        }
    }
}
