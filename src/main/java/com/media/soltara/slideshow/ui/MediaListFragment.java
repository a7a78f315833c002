/*
 * Shows the saved videos or photos of one media type in a list and acts on them. newInstance
 * stores the type in the arguments, and initViews reads it, builds an adapter around the shared
 * items list and starts a background task that fills that list from the database, sorted. Tapping
 * a row plays a video or previews a photo. The row's more button records selectedPosition and
 * opens a popup whose actions (delete, detail, open with, rename, share) all read that field. The
 * adapter keeps the multi-selection and reports it through SelectionListener, which
 * toggleSelectAll calls without a null check, so the listener must be set first.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.collections.Analytics;
import app.collections.SlideshowDatabase;
import app.collections.VideoAdapter;

import com.media.soltara.slideshow.exoplayer.ExoPlayerActivity;
import com.media.soltara.slideshow.model.MediaFile;
import com.media.soltara.slideshow.util.DocumentUtils;
import com.media.soltara.slideshow.util.FileUriUtils;
import com.media.soltara.slideshow.util.Logger;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PrefUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaListFragment extends BaseFragment implements VideoAdapter.VideoActionListener {

    /**
     * Argument key under which newInstance stores the media type and initViews reads it back.
     */
    public static final String TYPE_KEY = "type_load_file";
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    /**
     * Backing list given to the adapter when it is made; the load task, rename and refresh all
     * change this same list object in place with clear, addAll, set and sort.
     */
    private List<MediaFile> items;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * Either SlideshowDatabase.TYPE_VIDEO or another value, which every check in this class treats
     * as photos.
     */
    private int mediaType;
    /**
     * Row whose more button was tapped last; the popup actions and the rename handler read it
     * instead of taking a position, so onMoreClick must run before them.
     */
    private int selectedPosition;

    private SelectionListener listener;

    // Only letters, digits, '_', '-' and spaces are accepted in file names
    public InputFilter filenameFilter = (source, start, end, dest, dstart, dend) -> {
        // The InputFilter contract returns "" to drop the whole inserted range and null to keep
        // it, so pasting "a/b" inserts nothing because '/' fails the test, while "my clip-2" is
        // kept.
        for (int i = start; i < end; i++) {
            if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.toString(source.charAt(i)).equals("_") && !Character.toString(source.charAt(i)).equals("-")
                    && !Character.toString(source.charAt(i)).equals(" ")) {
                return "";
            }
        }
        return null;
    };

    private void openWith(int position) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = mediaType == SlideshowDatabase.TYPE_VIDEO ? "video/mp4" : "image/*";
        File file = new File(items.get(position).path);
        Uri uri = FileUriUtils.getFileUri(getContext(), file);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void handleRenameInput(EditText editText, DialogInterface dialog, int which) {
        String input = editText.getText().toString().trim();
        // Trimming first means an input of only spaces counts as empty, and the file is left as it
        // was.
        if (TextUtils.isEmpty(input)) {
            Toast.makeText(getActivity(), R.string.msg_title_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        renameFile(input);
    }

    /**
     * Builds the new path from the old file's directory, the typed name and an extension chosen by
     * mediaType, renames on disk, and updates the model, database and list only after that
     * succeeds. Example: old path /sdcard/Movies/clip.mp4 with input trip gives
     * /sdcard/Movies/trip.mp4.
     */
    private void renameFile(String input) {
        String newFileName;
        MediaFile model = items.get(selectedPosition);
        String oldFilePath = model.path;
        String extension = mediaType == SlideshowDatabase.TYPE_VIDEO ? ".mp4" : ".jpg";
        // The old path must contain a separator, since otherwise lastIndexOf gives -1 and
        // substring throws; a photo always gets .jpg here, whatever its old extension.
        newFileName = oldFilePath.substring(0, oldFilePath.lastIndexOf(File.separator)) + File.separator + input + extension;
        // The match ignores case and includes the selected item itself, so entering its current
        // name reports the name as taken and renames nothing.
        for (MediaFile other : items) {
            if (newFileName.equalsIgnoreCase(other.path)) {
                Toast.makeText(getActivity(), R.string.msg_title_exist, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        File oldFile = new File(oldFilePath);
        File newFile = new File(newFileName);
        if (oldFile.renameTo(newFile)) {
            model.title = input;
            model.path = newFileName;
            // The database update finds the stored record by its old path.
            SlideshowDatabase.getInstance(requireActivity()).updateVideo(requireContext(), model, oldFilePath);
            Toast.makeText(getActivity(), R.string.msg_rename_success, Toast.LENGTH_SHORT).show();
            items.set(selectedPosition, model);
            // Sorting again after the title and path change keeps MediaFile's natural order, so
            // the renamed row may move to another position.
            Collections.sort(items);
            adapter.updateAllVideos(items);
            adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public static MediaListFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(TYPE_KEY, type);
        MediaListFragment fragment = new MediaListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every branch returns false, and each action reads the selectedPosition stored by
     * onMoreClick.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                showDeleteDialog(selectedPosition);
                return false;
            case R.id.action_detail:
                showDetail(selectedPosition);
                return false;
            case R.id.action_open_with:
                openWith(selectedPosition);
                return false;
            case R.id.action_rename:
                showRenameDialog(selectedPosition);
                return false;
            case R.id.action_share:
                shareItem(selectedPosition);
                return false;
            default:
                return false;
        }
    }

    /**
     * Runs from the delete dialog's positive button. A file already missing from disk is still
     * removed from the database and the list and reported as deleted; only a failed delete of an
     * existing file keeps the row.
     */
    private void deleteItem(int position, DialogInterface dialog, int which) {
        MediaFile item = items.get(position);
        File file = new File(item.path);
        if (file.exists()) {
            if (file.delete()) {
                SlideshowDatabase.getInstance(requireActivity()).deleteVideo(requireContext(), item);
                adapter.removeAt(position);
                adapter.notifyItemRemoved(position);
                Toast.makeText(requireContext(), R.string.msg_delete_success, Toast.LENGTH_SHORT).show();
                // The empty view is shown when the last row goes and is not hidden again here.
                if (items.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(requireContext(), R.string.msg_delete_failed, Toast.LENGTH_SHORT).show();
            }
        } else {
            SlideshowDatabase.getInstance(requireActivity()).deleteVideo(requireContext(), item);
            adapter.removeAt(position);
            adapter.notifyItemRemoved(position);
            Toast.makeText(requireContext(), R.string.msg_delete_success, Toast.LENGTH_SHORT).show();
            if (items.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sorts the shared list again and redraws it, then stores the two indexes as the sort field
     * and sort direction preferences.
     */
    public void refreshAfterUpdate(int firstIdx, int currentIdx) {
        Collections.sort(items);
        adapter.updateAllVideos(items);
        adapter.notifyDataSetChanged();
        PrefUtils.setSortField(requireContext(), firstIdx);
        PrefUtils.setSortDirection(requireContext(), currentIdx);
    }

    @Override
    public void onMoreClick(View v, int position) {
        selectedPosition = position;
        // The popup is anchored to the tapped more button.
        final PopupMenu popupMenu = new PopupMenu(requireActivity(), v);
        popupMenu.inflate(R.menu.menu_action);
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
        popupMenu.show();
    }

    public void applySearch(String query) {
        // Scrolling to the top first means the view starts at the beginning of the filtered
        // results.
        recyclerView.scrollToPosition(0);
        adapter.filter(query);
    }

    public void clearSelection() {
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews(View v) {
        Bundle args = getArguments();
        // getArguments is null unless the fragment came from newInstance or was given arguments,
        // in which case this line throws; a missing key falls back to videos.
        mediaType = args.getInt(TYPE_KEY, SlideshowDatabase.TYPE_VIDEO);
        progressBar = v.findViewById(R.id.progress_bar);
        emptyView = v.findViewById(R.id.text_no_video);
        emptyView.setText(getString(mediaType == SlideshowDatabase.TYPE_VIDEO ? R.string.msg_no_video : R.string.msg_no_photo));
        // The list and adapter exist before loading starts, so the list stays empty with the
        // progress bar visible until onPostExecute fills it.
        items = new ArrayList<>();
        adapter = new VideoAdapter(requireContext(), items, this, mediaType);
        recyclerView = v.findViewById(R.id.rv_videos);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        new LoadMediaTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint({"StaticFieldLeak"})
    private class LoadMediaTask extends AsyncTask<Void, Void, List<MediaFile>> {
        // Taken on the main thread when the task is made, while the fragment is attached.
        private final Context context = requireContext().getApplicationContext();

        @Override
        protected void onPostExecute(List<MediaFile> allVideo) {
            // The items list is cleared and refilled in place because the adapter was built around
            // this same object.
            items.clear();
            items.addAll(allVideo);
            adapter.updateAllVideos(allVideo);
            progressBar.setVisibility(View.GONE);
            // An empty result shows the message instead of notifying the adapter.
            if (items.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected List<MediaFile> doInBackground(Void... arg) {
            // Any mediaType other than TYPE_VIDEO loads TYPE_IMAGE rows, and sorting here keeps
            // that work off the main thread.
            List<MediaFile> allVideo = SlideshowDatabase.getInstance(context).getVideosByType(mediaType == SlideshowDatabase.TYPE_VIDEO ? SlideshowDatabase.TYPE_VIDEO : SlideshowDatabase.TYPE_IMAGE);
            Collections.sort(allVideo);
            // The size check keeps get(0) from throwing on an empty list.
            if (allVideo.size() > 0) {
                Logger.logWarning("xxx 1234: " + allVideo.size() +"___"+ allVideo.get(0).id);
            }
            // This runs on the worker thread. The adapter's list and the views are changed only in
            // onPostExecute, which runs on the main thread.
            return allVideo;
        }
    }


    /**
     * The dialog opens with the current title fully selected, so typing replaces it. The filter is
     * set after setText, so it applies only to what is typed or pasted next.
     */
    public void showRenameDialog(int position) {
        MediaFile dto = items.get(position);
        final View dialogView = View.inflate(requireContext(), R.layout.dialog_edit, null);
        final EditText editTextTitle = dialogView.findViewById(R.id.edit_text);
        editTextTitle.setText(dto.title);
        editTextTitle.setSelection(dto.title.length());
        editTextTitle.selectAll();
        editTextTitle.setFilters(new InputFilter[]{filenameFilter});
        Dialog showDialog = new AlertDialog.Builder(requireActivity()).setTitle(R.string.rename).setView(dialogView).setPositiveButton(
                android.R.string.ok, (dialog, which) -> handleRenameInput(editTextTitle, dialog, which)).setNegativeButton(android.R.string.cancel, null).create();
        // getWindow can return null, so the keyboard is requested only when a window exists.
        if (showDialog.getWindow() != null) {
            showDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        showDialog.show();
    }

    public void showDeleteDialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // The lambda captures position, so the row deleted is the one chosen when the dialog
        // opened.
        builder.setTitle(R.string.delete).setMessage(R.string.msg_delete_video).setPositiveButton(R.string.delete,
                (dialog, i) -> deleteItem(position, dialog, i)).setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onSelectionChanged(int count) {
        if (listener != null) {
            listener.onSelectedCountChanged(adapter.getSelectedCount());
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        if (mediaType == SlideshowDatabase.TYPE_VIDEO) {
            Analytics.logEvent("key_play_video");
            MediaFile dto = items.get(position);
            Intent intent = new Intent(requireActivity(), ExoPlayerActivity.class);
            intent.putExtra("video_path", dto.path);
            intent.putExtra("video_title", dto.title);
            startActivity(intent);
        } else {
            Analytics.logEvent("key_preview_photo");
            // From Lollipop on, the tapped row view is passed as a shared element named profile so
            // the preview can animate from it; older versions start the preview without a
            // transition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MediaFile dto = items.get(position);
                Intent intent = new Intent(requireActivity(), PreviewPhotoFragment.class);
                intent.putExtra("key_photo_path", dto.path);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(), view, "profile");
                startActivity(intent, options.toBundle());
            } else {
                MediaFile dto = items.get(position);
                Intent intent = new Intent(requireActivity(), PreviewPhotoFragment.class);
                intent.putExtra("key_photo_path", dto.path);
                startActivity(intent);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_studio_detail, container, false);
    }

    public boolean hasSelection() {
        return adapter.getSelectedCount() > 0;
    }

    /**
     * Acts only when something is selected: a partial selection becomes all rows and a full
     * selection is cleared. Example: 5 rows with 2 selected gives 5 checked and
     * onSelectedCountChanged(5), while 5 of 5 selected gives 0.
     */
    public void toggleSelectAll() {
        if (adapter.getSelectedCount() == 0) {
            return;
        }
        boolean shouldSelectAll = adapter.getSelectedCount() != items.size();
        for (MediaFile dto : items) {
            // The checked flags on the models are set directly, and the adapter's own selection is
            // then set to match.
            dto.checked = shouldSelectAll;
        }
        adapter.notifyDataSetChanged();
        if (shouldSelectAll) {
            adapter.selectAll();
            listener.onSelectedCountChanged(items.size());
        } else {
            adapter.clearSelection();
            listener.onSelectedCountChanged(0);
        }
    }

    /**
     * For each selected item the document, the database row and the file are removed, and then the
     * row is taken out of the adapter; the success message is shown once, after the loop.
     */
    public void deleteSelected() {
        List<MediaFile> selectedItems = adapter.getSelectedVideos();
        if (selectedItems.isEmpty()) {
            return;
        }
        for (MediaFile dto : selectedItems) {
            DocumentUtils.deleteDocument(requireContext(), dto.path);
            SlideshowDatabase.getInstance(requireActivity()).deleteVideo(requireContext(), dto);
            File file = new File(dto.path);
            // The file is deleted here only if it is still on disk after the DocumentUtils call.
            if (file.exists()) {
                file.delete();
            }
            adapter.removeItem(dto);

        }
        Toast.makeText(requireContext(), R.string.msg_delete_success, Toast.LENGTH_SHORT).show();
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        // Shown once no rows remain.
        if (items.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the file through a chooser with ACTION_SEND, putting the URI in EXTRA_STREAM with read
     * permission so the chosen app can open it.
     */
    public void shareItem(int position) {
        String mimeType = mediaType == SlideshowDatabase.TYPE_VIDEO ? "video/mp4" : "image/jpg";
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        File file = new File(items.get(position).path);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getFileUri(getContext(), file));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    /**
     * The message is built as one string with blank lines between entries, and the dialog has only
     * an OK button.
     */
    public void showDetail(int position) {
        MediaFile dto = items.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Lines of type 0 add the duration and the resolution. The
        // size line reads the file length, which File.length reports as 0 when the file is
        // missing.
        builder.setTitle(R.string.detail).setMessage(getString(R.string.title) + ": " + dto.title + "\n\n" +
                getString(R.string.path) + ":\n" + dto.path + (mediaType == SlideshowDatabase.TYPE_VIDEO ? "\n\n" + getString(R.string.duration) + ": " +
                MediaUtils.formatDuration(dto.duration) : "") + (mediaType == SlideshowDatabase.TYPE_VIDEO ?
                "\n\n" + getString(R.string.video_resolution) + ": " + dto.resolution : "") +
                "\n\n" + getString(R.string.text_size) + " " +
                MediaUtils.formatFileSize(new File(dto.path).length(), true)).setPositiveButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Implemented by the host to follow multi-selection; this class calls only
     * onSelectedCountChanged, passing the total number of selected rows.
     */
    public interface SelectionListener {
        boolean isSelectionActive();

        void onSelectionExit();

        void onSelectedCountChanged(int selectedCount);
    }
}
