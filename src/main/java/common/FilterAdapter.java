/*
 * Lists one row per filter name and tracks the selected id locally. A click on another row moves
 * the selection, rebinds every row so that only the new one shows as selected, and reports the id
 * and the name to the listener.
 */
package common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The colour filters the preview offers, from R.array.filter_names. A filter's id is its index
 * there (0 = no filter), the same index the renderer's filter shaders use.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    public interface FilterListener {
        void onFilterSelected(int filterId, String filterName);

        void onFilterCleared();
    }

    private final Context context;
    private final String[] names;
    private final FilterListener listener;
    /**
     * The row index shown as selected; it starts at the caller's filter id and changes only on a
     * click.
     */
    private int selectedId;

    public FilterAdapter(Context context, int selectedFilterId, FilterListener listener) {
        this.context = context;
        this.names = context.getResources().getStringArray(R.array.filter_names);
        this.selectedId = selectedFilterId;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        holder.name.setText(names[position]);
        // A row is selected when its position equals selectedId, so an id outside the array
        // selects no row.
        holder.itemView.setSelected(position == selectedId);
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    class FilterViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        FilterViewHolder(@NonNull View view) {
            super(view);
            name = view.findViewById(R.id.text_filter_name);
            view.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // NO_POSITION, seen while a layout change is pending, is skipped, and a click on
                // the already selected row does nothing, so the listener never hears a repeat.
                if (position == RecyclerView.NO_POSITION || position == selectedId) {
                    return;
                }
                selectedId = position;
                // Rebinds all rows, because the previously selected row must lose its selected
                // state as well.
                notifyDataSetChanged();
                listener.onFilterSelected(position, names[position]);
            });
        }
    }
}
