/*
 * Lets the user reorder the slideshow's images in a four-column grid. initViews copies
 * RenderRepository's items into a local list, and the adapter draws and reorders only that copy as
 * ItemTouchCallback reports moves. Nothing reaches the repository until done rewrites it from the
 * copy. A long press starts a drag. The host activity must implement SwapListener, or done throws
 * a ClassCastException.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mivitro.core.RenderItem;
import com.mivitro.core.RenderRepository;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.ArrayList;
import java.util.List;

import common.ItemTouchCallback;

/**
 * Reorders the slideshow's images by drag and drop. Done writes the new order into RenderRepository
 * and tells the host activity (a SwapListener); back leaves the order as it was.
 */
public class SwapImageFragment extends BaseFragment {

    public interface SwapListener {
        void onImagesReset();
    }

    private final List<RenderItem> items = new ArrayList<>();
    private ItemTouchHelper itemTouchHelper;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_swap_image, container, false);
    }

    @Override
    protected void initViews(View view) {
        // Cleared before copying because the field outlives the view and initViews runs again
        // whenever the view is re-created. Without the clear the images would appear twice; with
        // it, any unsaved reordering is replaced by the repository's order.
        items.clear();
        items.addAll(RenderRepository.getInstance().getItems());
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> navigateBack());
        view.findViewById(R.id.btn_done).setOnClickListener(this::onDoneClicked);

        SwapAdapter adapter = new SwapAdapter();
        itemTouchHelper = new ItemTouchHelper(new ItemTouchCallback(adapter));
        RecyclerView recyclerView = view.findViewById(R.id.rv_images);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 4));
        recyclerView.setAdapter(adapter);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void onDoneClicked(View view) {
        RenderRepository repository = RenderRepository.getInstance();
        // Cleared and refilled in the copy's order. The RenderItem objects stay the same; only
        // their order changes.
        repository.clear();
        for (RenderItem item : items) {
            repository.add(item);
        }
        ((SwapListener) requireActivity()).onImagesReset();
        navigateBack();
    }

    private class SwapAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements ItemTouchCallback.ItemMoveListener {

        @Override
        public void onItemMove(int from, int to) {
            // Called by ItemTouchCallback as the dragged item passes others. The move is applied
            // to the local copy only.
            ItemTouchCallback.moveItem(this, items, from, to);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image, parent, false);
            // An anonymous subclass, because ViewHolder is abstract. The long-press lambda
            // captures this holder, so the drag starts on the item that was pressed.
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
            };
            view.setOnLongClickListener(v -> {
                itemTouchHelper.startDrag(holder);
                return true;
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageView thumbnail = holder.itemView.findViewById(R.id.image_thumbnail);
            // Thumbnails are loaded at 200 by 200 px and centre-cropped, so every cell shows a
            // square image whatever the photo's ratio.
            Glide.with(thumbnail).load(items.get(position).path).override(200, 200).centerCrop().into(thumbnail);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
