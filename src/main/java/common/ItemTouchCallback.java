/*
 * Links ItemTouchHelper to an adapter's list for drag reordering. As a drag crosses rows,
 * ItemTouchHelper calls onMove with both rows' adapter positions, and the callback passes them to
 * the ItemMoveListener. That adapter can then call moveItem, which changes its list and notifies
 * the move in one step.
 */
package common;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Drag-to-reorder for a grid: rows move in all four directions and are never swiped away. Drags
 * are started by the adapter (long press), not by ItemTouchHelper itself.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Moves the item at from to to in the adapter's list and notifies the move.
     */
    public interface ItemMoveListener {
        void onItemMove(int from, int to);
    }

    private final ItemMoveListener adapter;

    /**
     * Moves list[from] to to and tells the adapter; positions below 0 (a row no longer bound) are
     * ignored.
     */
    public static <T> void moveItem(RecyclerView.Adapter<?> adapter, List<T> list, int from, int to) {
        if (from < 0 || to < 0) {
            return;
        }
        // Removing and then inserting shifts the items in between; for example, [A,B,C,D] moved
        // from 0 to 2 becomes [B,C,A,D].
        list.add(to, list.remove(from));
        adapter.notifyItemMoved(from, to);
    }

    public ItemTouchCallback(ItemMoveListener adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        // Swipe flags of 0 allow no swipe direction.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
            @NonNull RecyclerView.ViewHolder target) {
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move happened, so the dragged view keeps
        // following its new position.
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A drag begins only when code calls startDrag on the helper.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
