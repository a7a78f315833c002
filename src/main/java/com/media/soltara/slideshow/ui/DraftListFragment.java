/*
 * Shows the saved slideshow drafts in a list and lets the user open one in the preview screen,
 * delete one, or select several and delete them. The drafts list is one ArrayList handed to
 * DraftAdapter; LoadDraftsTask refills it in place from a database read, and the delete paths
 * remove from it and notify the adapter. Selection counts come from the adapter through
 * onSelectionChanged into updateSelectionTitle, which switches the toolbar between a count and the
 * screen title. The handlers rely on the toolbar, menu, adapter and list set in initViews. Each
 * delete sends a "key_reload_draft" broadcast, and returning from preview reloads the list.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.AdBannerLoader;
import com.media.soltara.slideshow.model.MediaRecord;
import com.media.soltara.slideshow.util.PrefUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.ArrayList;
import java.util.List;

import app.collections.DraftAdapter;
import app.collections.Analytics;
import app.collections.SlideshowDatabase;

public class DraftListFragment extends BaseFragment implements DraftAdapter.DraftClickListener {

    /**
     * Passed to startActivityForResult so onActivityResult can recognise the return from the
     * preview screen.
     */
    private static final int REQUEST_PREVIEW_CODE = 1221;

    private DraftAdapter draftAdapter;
    private TextView emptyText;
    private ProgressBar progressBar;
    /**
     * Handed to the DraftAdapter constructor and afterwards only changed in place; positions
     * reported by the adapter index into it.
     */
    private List<MediaRecord> drafts;

    private Toolbar toolbar;
    private Menu menu;

    /**
     * Any count above zero shows the select-group menu items and the count as the title, so 3
     * selected gives the title "3"; zero hides them and restores the screen title.
     */
    public void updateSelectionTitle(int numberOfSelection) {
        if (numberOfSelection > 0) {
            menu.setGroupVisible(R.id.group_select, true);
            toolbar.setTitle(String.valueOf(numberOfSelection));
        } else {
            menu.setGroupVisible(R.id.group_select, false);
            toolbar.setTitle(R.string.my_drafts);
        }
    }

    @Override
    protected void initViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        toolbar.inflateMenu(R.menu.menu_draft);
        menu = toolbar.getMenu();
        // Starts outside selection mode, so the select-group actions stay hidden until something
        // is selected.
        updateSelectionTitle(0);
        toolbar.setOnMenuItemClickListener(this::onMenuItemSelected);

        // The banner loads only when the remove-ads preference is false, and an unset preference
        // counts as false.
        if (!PrefUtils.getBoolean(requireContext(), "pref_remove_ads", false)) {
            AdBannerLoader.create(requireActivity(), view.findViewById(R.id.layout_ad_banner))
                    .setAdUnitId(getString(R.string.ad_banner_id))
                    .load();
        }

        progressBar = view.findViewById(R.id.progress_bar);
        emptyText = view.findViewById(R.id.text_no_video);
        // Empty until LoadDraftsTask finishes; the adapter is built over it now so the
        // RecyclerView can be attached at once.
        drafts = new ArrayList<>();
        draftAdapter = new DraftAdapter(requireContext(), drafts, this);

        RecyclerView recyclerView = view.findViewById(R.id.rv_drafts);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(draftAdapter);

        // The database read runs off the main thread; its result is applied in onPostExecute.
        new LoadDraftsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onNavigationClick(View v) {
        navigateBack();
    }

    @Override
    protected void navigateBack() {
        // Leaving selection mode takes precedence over closing the screen
        if (draftAdapter.getSelectedCount() > 0) {
            draftAdapter.clearSelection();
            draftAdapter.refreshItems();
            updateSelectionTitle(0);
        } else {
            super.navigateBack();
        }
    }

    /**
     * Returns true only for the two handled items, so any other item is left to default handling.
     */
    private boolean onMenuItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == R.id.action_delete_all) {
            showDeleteAllDialog();
            return true;
        } else if (itemId == R.id.action_select_all) {
            toggleSelectAll();
            return true;
        }
        return false;
    }

    @Override
    public void onSelectionChanged(int numberOfSelection) {
        updateSelectionTitle(draftAdapter.getSelectedCount());
    }

    private void showDeleteAllDialog() {
        new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_confirm_delete_drafts)
                .setPositiveButton(android.R.string.ok, this::onDeleteAllConfirmed)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The toolbar is reset after deleteSelectedDrafts because that call clears the adapter's
     * selection.
     */
    private void onDeleteAllConfirmed(DialogInterface dialogInterface, int i) {
        deleteSelectedDrafts();
        updateSelectionTitle(0);
    }

    private void toggleSelectAll() {
        // Selects everything unless everything is already selected: with 5 drafts and 2 selected,
        // enabled is true and all 5 become selected; with 5 of 5 selected, enabled is false and
        // all are cleared.
        boolean enabled = draftAdapter.getSelectedCount() != drafts.size();
        for (MediaRecord draft : drafts) {
            // The enabled flag on each record is set as well as the adapter's own selection.
            draft.enabled = enabled;
        }
        draftAdapter.refreshItems();
        if (enabled) {
            draftAdapter.selectAll();
            updateSelectionTitle(drafts.size());
        } else {
            draftAdapter.clearSelection();
            updateSelectionTitle(0);
        }
    }

    private void deleteSelectedDrafts() {
        // This local list shadows the field; this.drafts below is the list shared with the
        // adapter.
        List<MediaRecord> drafts = draftAdapter.getSelectedItems();
        // With nothing selected the method does nothing: no database call, toast or broadcast.
        if (drafts.isEmpty())
            return;
        for (MediaRecord draft : drafts) {
            SlideshowDatabase.getInstance(requireActivity()).deleteDraft(draft.id);
            // List.remove(Object) removes the first element equal to the draft.
            this.drafts.remove(draft);
        }
        Toast.makeText(requireContext(), R.string.msg_delete_success, Toast.LENGTH_SHORT).show();
        draftAdapter.clearSelection();
        draftAdapter.refreshItems();
        // Lets other receivers know the drafts changed.
        requireActivity().sendBroadcast(new Intent("key_reload_draft"));
        // Only shows the empty text; a deletion can never make an empty list non-empty, so it is
        // not hidden here.
        if (this.drafts.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDeleteDraftClick(int position) {
        // The record and its position are both taken at click time and reused when the dialog is
        // confirmed.
        final MediaRecord mediaDraft = drafts.get(position);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete)
                .setMessage(R.string.msg_delete_draft)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> deleteDraft(mediaDraft, position, dialogInterface, i))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void deleteDraft(MediaRecord draft, int position, DialogInterface dialogInterface, int i) {
        SlideshowDatabase.getInstance(requireContext()).deleteDraft(draft.id);
        // Removes by the index captured at click, then tells the adapter which single position was
        // removed.
        drafts.remove(position);
        draftAdapter.notifyDraftRemoved(position);
        requireActivity().sendBroadcast(new Intent("key_reload_draft"));
        if (drafts.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        }
        Toast.makeText(requireContext(), R.string.msg_delete_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDraftClick(int position) {
        // The draft's fields go to the preview screen as named extras; it is started for a result
        // so returning triggers a reload.
        Analytics.logEvent("key_go_to_preview_video_maker");
        MediaRecord draft = drafts.get(position);
        Intent intent = new Intent(requireContext(), PreviewActivity.class);
        intent.putExtra("draft_id", draft.id);
        intent.putExtra("video_ratio", draft.videoRatio);
        intent.putExtra("frame_res_id", draft.framePosition);
        intent.putExtra("background_image_path", draft.backgroundPath);
        intent.putExtra("radius_blur", draft.blurRadius);
        startActivityForResult(intent, REQUEST_PREVIEW_CODE);
        // Replaces the default activity transition with fades; it is called straight after
        // starting the activity.
        requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result code, including a cancel, triggers a reload; the returned Intent is not
        // read.
        if (requestCode == REQUEST_PREVIEW_CODE) {
            new LoadDraftsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_draft, container, false);
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadDraftsTask extends AsyncTask<Void, Void, List<MediaRecord>> {
        // Taken on the main thread when the task is made, while the fragment is attached.
        private final Context context = requireContext().getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so the progress bar can be shown here.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<MediaRecord> doInBackground(Void... voids) {
            // Only reads; the list shared with the adapter is refilled on the main thread in
            // onPostExecute.
            return SlideshowDatabase.getInstance(context).getAllDrafts();
        }

        @Override
        protected void onPostExecute(List<MediaRecord> loaded) {
            super.onPostExecute(loaded);
            // Cleared and refilled rather than replaced, so the list the adapter was given stays
            // the same object.
            drafts.clear();
            drafts.addAll(loaded);
            progressBar.setVisibility(View.GONE);
            // The empty text is toggled both ways because a reload can find drafts after an
            // earlier deletion emptied the list.
            if (drafts.isEmpty()) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
            }
            draftAdapter.refreshItems();
        }
    }
}
