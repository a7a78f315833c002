/*
 * Wraps an AlertDialog that lists selectable items in a RecyclerView, with a positive button and a
 * cancel button. The Builder collects the context, title, items with their click listener and the
 * positive button. build() passes these to the private constructor, which creates the dialog at
 * once. Item clicks go to the caller's listener first, and the dialog then closes only for a
 * locked item.
 */
package com.media.soltara.slideshow.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.model.SelectableItem;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.List;

import app.collections.PremiumAdapter;

public class PremiumDialog {
    private AlertDialog dialog;

    /**
     * Example: tapping an unlocked item at position 2 calls the listener with 2 and leaves the
     * dialog open. The raw List is cast item by item, so each clicked element must be a
     * SelectableItem.
     */
    private void onItemSelected(PremiumAdapter.OnItemClickListener itemListener, List items, int position) {
        itemListener.onItemClick(position);
        if(((SelectableItem)items.get(position)).locked)
            dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Inflated with a null parent because the AlertDialog hosts the view. The cancel button has no
     * listener, so clicking it only dismisses the dialog.
     */
    private PremiumDialog(Context context, int title, List<SelectableItem> items, PremiumAdapter.OnItemClickListener itemListener, String positiveLabel, DialogInterface.OnClickListener positiveListener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_premium, null);
        this.dialog = new AlertDialog.Builder(context).setTitle(title)
                .setView(view).setPositiveButton(positiveLabel, positiveListener)
                .setNegativeButton(android.R.string.cancel, null).create();
        // getWindow can return null, so the slide animation is set only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
        }
        // The adapter's click callback is routed through onItemSelected so the locked check runs
        // after every forwarded click.
        PremiumAdapter adapter = new PremiumAdapter(items, position -> onItemSelected(itemListener, items, position));
        RecyclerView itemView = view.findViewById(R.id.rv_items);
        itemView.setLayoutManager(new LinearLayoutManager(context));
        itemView.setAdapter(adapter);
    }

    public static class Builder {
        private Context context;
        private List<SelectableItem> items;
        private PremiumAdapter.OnItemClickListener itemListener;
        private int title;
        private String positiveLabel;
        private DialogInterface.OnClickListener positiveListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setItems(List<SelectableItem> items, PremiumAdapter.OnItemClickListener itemListener) {
            this.items = items;
            this.itemListener = itemListener;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }

        /**
         * Fields never set stay null or 0 and are passed on as they are; the setters can be called
         * in any order.
         */
        public PremiumDialog build() {
            return new PremiumDialog(this.context, this.title, this.items, this.itemListener, this.positiveLabel, this.positiveListener);
        }

        public PremiumDialog.Builder setPositiveButton(String label, DialogInterface.OnClickListener listener) {
            this.positiveLabel = label;
            this.positiveListener = listener;
            return this;
        }

    }
}
