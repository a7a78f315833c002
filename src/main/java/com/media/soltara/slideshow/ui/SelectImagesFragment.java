/*
 * A picture chooser screen that lists the device's image folders from a background query, then
 * shows one folder's images in a grid. The arguments set one of three modes. TYPE_SELECT gathers
 * an ordered set in a draggable bottom sheet, then either hands it to the host activity or fills
 * RenderRepository and opens the preview. TYPE_PICK returns one path through
 * OnPathSelectedListener, and TYPE_EDIT opens the photo editor after a short delay. The images,
 * selectedImages and folders lists back the adapters and are changed from UI callbacks and
 * onPostExecute. Back navigation collapses the sheet, returns from grid to folders, closes search,
 * then leaves.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.soltara.editimage.activity.EditImageActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.media.soltara.slideshow.PlaylistManager;
import com.media.soltara.slideshow.TransitionList;
import com.media.soltara.slideshow.model.Playlist;
import com.media.soltara.slideshow.model.PlaylistItem;
import com.media.soltara.slideshow.util.Logger;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PrefUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;
import com.mivitro.core.RenderItem;
import com.mivitro.core.RenderRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.collections.Analytics;
import common.ItemTouchCallback;
import common.FolderAdapter;
import common.ImagesAdapter;
import common.SelectedAdapter;

/**
 * Serves as the callback target for all three adapters: image taps, folder taps, and removal or
 * drag start in the selected strip.
 */
public class SelectImagesFragment extends BaseFragment
		implements ImagesAdapter.OnItemClickListener, FolderAdapter.OnFolderClickListener, SelectedAdapter.OnSelectedItemListener {
	/**
	 * Mode constants read in initViews. Only TYPE_SELECT builds bottomSheetBehavior,
	 * selectedAdapter, imageCountText and itemTouchHelper, so they stay null in the other modes.
	 * The code that uses them is reached only in TYPE_SELECT: the Next button, the sheet arrow,
	 * and the clear and select-all items, which onFolderClick shows only in that mode.
	 */
	public static final int TYPE_SELECT = 0;
	public static final int TYPE_PICK = 1;
	public static final int TYPE_EDIT = 2;

	private static final String SELECT_TYPE_KEY = "select_type";
	/**
	 * Passed to EditImageActivity.start, so the editor's result comes back to the activity under
	 * this code.
	 */
	private static final int EDIT_REQUEST_CODE = 21;
	private ProgressBar progressBar;
	private Handler handler;
	private ImageView arrowIcon;
	private BottomSheetBehavior bottomSheetBehavior;
	private Menu menu;
	private Toolbar toolbar;
	private SearchView searchView;
	private RecyclerView foldersRecycler;
	private RecyclerView imagesRecycler;
	private RecyclerView selectedImagesRecycler;
	private TextView imageCountText;
	/**
	 * A value of -1 makes Next build a new video from the selection. Any other value makes Next
	 * hand the selection back to the host activity.
	 */
	private int imagePosition;
	private int selectType;
	/**
	 * The cap starts at 200. In TYPE_SELECT it is lowered by the number of items already in
	 * RenderRepository; for example, 15 queued items leave 185.
	 */
	private int maxSelectable = 200;
	/**
	 * Backs the grid. It is replaced with a folder's items on folder click and preloaded with the
	 * first folder once loading finishes.
	 */
	private List<PlaylistItem> images = new ArrayList<>();
	/**
	 * Holds items in the order they were chosen. Selecting an item increments its order and
	 * removing it decrements it; clear sets it to 0.
	 */
	private List<PlaylistItem> selectedImages = new ArrayList<>();
	private List<Playlist> folders = new ArrayList<>();
	private FolderAdapter folderAdapter;
	private ImagesAdapter imagesAdapter;
	private SelectedAdapter selectedAdapter;
	private OnPathSelectedListener pathListener;
	private ItemTouchHelper itemTouchHelper;

	/**
	 * Stores both values as fragment arguments so the framework restores them when it recreates
	 * the fragment; initViews reads them back.
	 */
	public static SelectImagesFragment newInstance(int selectType, int imagePosition) {
		SelectImagesFragment fragment = new SelectImagesFragment();
		Bundle args = new Bundle();
		args.putInt(SELECT_TYPE_KEY, selectType);
		args.putInt("image_position", imagePosition);
		fragment.setArguments(args);
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_select_images, container, false);
	}

	@SuppressLint("StaticFieldLeak")
	@Override
	protected void initViews(View view) {
		// Copies the default music in the background. Nothing here waits for it to finish. The
		// context is taken here, as the fragment can be detached before the copy runs.
		Context context = requireContext().getApplicationContext();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... urls) {
				MediaUtils.copyDefaultMusic(context, R.raw.music_default);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// getArguments is assumed non-null, which holds when the fragment is built through
		// newInstance.
		selectType = getArguments().getInt(SELECT_TYPE_KEY);
		imagePosition = getArguments().getInt("image_position");
		setupToolbar(view);

		folderAdapter = new FolderAdapter(requireContext(), folders, this, selectType);
		foldersRecycler = view.findViewById(R.id.rv_folders);
		foldersRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
		foldersRecycler.setAdapter(folderAdapter);
		foldersRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Any scroll of the folder list takes focus away from the search field.
				searchView.clearFocus();
			}
		});
		progressBar = view.findViewById(R.id.progress_bar);

		imagesAdapter = new ImagesAdapter(requireContext(), images, this);
		imagesRecycler = view.findViewById(R.id.rv_images);
		imagesRecycler.setLayoutManager(new GridLayoutManager(requireContext(), 3));
		imagesRecycler.setAdapter(imagesAdapter);

		TextView txtPress = view.findViewById(R.id.text_press_hold);
		txtPress.setText(getString(R.string.press) + " & " + getString(R.string.hold_to_move));

		View bottomSheet = view.findViewById(R.id.bottom_sheet);
		// Pick and edit handle a single tap each, so they have no selection sheet.
		if (selectType == TYPE_PICK || selectType == TYPE_EDIT) {
			bottomSheet.setVisibility(View.GONE);
		} else {
			// The cap counts RenderRepository items present when the view is built, so one limit
			// covers both queued and newly chosen items.
			maxSelectable -= RenderRepository.getInstance().size();
			selectedAdapter = new SelectedAdapter(requireContext(), selectedImages, this);
			selectedImagesRecycler = view.findViewById(R.id.rv_images_selected);
			selectedImagesRecycler.setLayoutManager(new GridLayoutManager(requireContext(), 4));
			selectedImagesRecycler.setAdapter(selectedAdapter);

			// Drag-to-reorder of the selected strip goes through ItemTouchCallback on
			// selectedAdapter; onStartDrag begins a drag from a held handle.
			itemTouchHelper = new ItemTouchHelper(new ItemTouchCallback(selectedAdapter));
			itemTouchHelper.attachToRecyclerView(selectedImagesRecycler);

			view.findViewById(R.id.btn_next).setOnClickListener(this::onNextClicked);
			imageCountText = view.findViewById(R.id.image_count);
			updateSelectedCount(0);

			arrowIcon = view.findViewById(R.id.ic_arrow);
			arrowIcon.setOnClickListener(this::toggleBottomSheet);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// The sheet peeks at one third of the screen height; for example, a 1920 px tall
			// display gives a 640 px peek.
			int peekHeight = displayMetrics.heightPixels / 3;
			bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
			bottomSheetBehavior.setPeekHeight(peekHeight);
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
			bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
				@Override
				public void onStateChanged(@NonNull View view, int state) {
					// The arrow is turned 180 degrees in every state except collapsed, including
					// while the sheet is dragging or settling.
					if (state == BottomSheetBehavior.STATE_COLLAPSED) {
						arrowIcon.setRotation(0);
					} else {
						arrowIcon.setRotation(180);
					}
				}

				@Override
				public void onSlide(@NonNull View view, float v) {

				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// A bottom margin equal to the peek height keeps the grid's last rows from sitting
			// under the collapsed sheet.
			params.setMargins(0, 0, 0, peekHeight);
			view.findViewById(R.id.layout_image).setLayoutParams(params);
		}
		// Started only after the adapters exist, because onPostExecute notifies both of them.
		new LoadFoldersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onSelectedItemRemoved(int position) {
		// Positions outside the list are ignored rather than throwing.
		if (position < 0 || position >= selectedImages.size()) {
			return;
		}
		PlaylistItem image = selectedImages.remove(position);
		image.order--;
		selectedAdapter.notifyItemRemoved(position);
		updateSelectedCount(selectedImages.size());
		// While the folder list is showing, the grid is hidden, and onFolderClick refreshes it all
		// anyway.
		if (foldersRecycler.getVisibility() == View.VISIBLE) {
			return;
		}
		// Every grid row with the same id is refreshed; the loop does not stop at the first match.
		for (int i = 0; i < images.size(); i++) {
			if (image.id == images.get(i).id) {
				imagesAdapter.notifyItemChanged(i);
			}
		}
	}

	public void setPathListener(OnPathSelectedListener pathListener) {
		this.pathListener = pathListener;
	}

	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
		itemTouchHelper.startDrag(viewHolder);
	}

	@SuppressLint("StaticFieldLeak")
	private class LoadFoldersTask extends AsyncTask<Void, Void, List<Playlist>> {
		@Override
		protected List<Playlist> doInBackground(Void... voids) {
			// If the fragment is detached, an empty list is returned, and onPostExecute then stops
			// early when no folders were already loaded.
			if (isAdded()) {
				return MediaUtils.queryImageFolders(requireContext());
			}
			return new ArrayList<>();
		}

		@Override
		protected void onPostExecute(List<Playlist> found) {
			super.onPostExecute(found);
			// The shown list and the adapter change here, on the main thread that lays them out.
			folders.addAll(found);
			folderAdapter.addFolders(found);
			if (folders.isEmpty()) {
				return;
			}
			// The first folder's images are loaded into the grid while the folder list is still on
			// screen, so the grid is ready before any tap.
			folderAdapter.notifyDataSetChanged();
			images.addAll(folders.get(0).items);
			imagesAdapter.notifyDataSetChanged();
		}
	}

	private void setupToolbar(View view) {
		toolbar = view.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(this::onNavigationClick);
		toolbar.inflateMenu(R.menu.menu_select_picture);
		toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
		menu = toolbar.getMenu();
		menu.findItem(R.id.action_clear).setVisible(false);
		menu.findItem(R.id.action_select_all).setVisible(false);
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				// Both submit and every text change filter the folder adapter, so results update
				// as the user types.
				filterFolders(s);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				filterFolders(s);
				return true;
			}
		});
		searchView.setOnSearchClickListener(this::onSearchClick);
		searchView.setOnCloseListener(this::onSearchClosed);
	}

	private void filterFolders(String s) {
		folderAdapter.filter(s);
	}

	/**
	 * Returning false lets SearchView run its default close behaviour after sort is shown again.
	 */
	private boolean onSearchClosed() {
		menu.findItem(R.id.action_sort).setVisible(true);
		return false;
	}

	/**
	 * Sort is hidden while the search field is open and brought back by onSearchClosed or
	 * navigateBack.
	 */
	private void onSearchClick(View view) {
		menu.findItem(R.id.action_sort).setVisible(false);
	}

	private void onNavigationClick(View view) {
		navigateBack();
	}

	/**
	 * Each sort case reorders the folders list in place, logs it, and refreshes the folder
	 * adapter. The method returns false for every item.
	 */
	private boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_sort_by_title_az:
				Collections.sort(folders, new Playlist.PlaylistComparator(Playlist.SORT_BY_NAME, Playlist.ORDER_ASCENDING));
				printDebugInfo();
				folderAdapter.notifyDataSetChanged();
				break;
			case R.id.menu_sort_by_title_za:
				Collections.sort(folders,
						new Playlist.PlaylistComparator(Playlist.SORT_BY_NAME, Playlist.ORDER_DESCENDING));
				printDebugInfo();
				folderAdapter.notifyDataSetChanged();
				break;
			case R.id.menu_sort_by_time_desc:
				Collections.sort(folders,
						new Playlist.PlaylistComparator(Playlist.SORT_BY_DATE, Playlist.ORDER_DESCENDING));
				printDebugInfo();
				folderAdapter.notifyDataSetChanged();
				break;
			case R.id.menu_sort_by_time_asc:
				Collections.sort(folders,
						new Playlist.PlaylistComparator(Playlist.SORT_BY_DATE, Playlist.ORDER_ASCENDING));
				printDebugInfo();
				folderAdapter.notifyDataSetChanged();
				break;
			case R.id.action_select_all:
				selectAllImages();
				break;
			case R.id.action_clear:
				// Clear sets order to 0 on every selected item instead of decrementing it, then
				// refreshes both adapters and the counter.
				for (PlaylistItem image : selectedImages) {
					image.order = 0;
				}
				selectedImages.clear();
				selectedAdapter.notifyDataSetChanged();
				updateSelectedCount(0);
				imagesAdapter.notifyDataSetChanged();
				break;
		}
		return false;
	}

	private void toggleBottomSheet(View view) {
		// Any state other than collapsed, such as expanded or half-expanded, is treated as open
		// and collapsed.
		if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		} else {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}
	}

	private void onNextClicked(View view) {
		// Building a new video needs at least two images; with one selected, only the toast is
		// shown.
		if (imagePosition == -1 && selectedImages.size() < 2) {
			Toast.makeText(requireContext(), getString(R.string.msg_not_enough_image), Toast.LENGTH_SHORT).show();
		} else if (imagePosition == -1) {
			Analytics.logEvent("key_go_to_preview_video_maker");
			// Both repositories are emptied first, then each selected image becomes one RenderItem
			// in selection order. Each item gets the stored duration and a transition that
			// TransitionList picks using the unlock flag.
			RenderRepository.getInstance().clear();
			PlaylistManager.getInstance().clear();
			int imageDuration = PrefUtils.getTransitionDuration(requireContext());
			boolean isTransitionUnlocked = MediaUtils.isTransitionUnlocked(requireContext());
			for (PlaylistItem image : selectedImages) {
				RenderItem request = new RenderItem(image.name, imageDuration,
						TransitionList.randomTransition(isTransitionUnlocked));
				RenderRepository.getInstance().add(request);
			}
			// Request 11: MainActivity has Home reload its drafts when the preview returns.
			requireActivity().startActivityForResult(new Intent(requireContext(), PreviewActivity.class), 11);
			requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			// The host activity must implement OnImagesSelectedListener, or this cast throws
			// ClassCastException. The listener receives the fragment's own selectedImages list,
			// not a copy.
			OnImagesSelectedListener listener = (OnImagesSelectedListener) requireActivity();
			listener.onImagesSelected(selectedImages);
			requireActivity().getSupportFragmentManager().popBackStack();
		}
	}

	private void selectAllImages() {
		// When the cap is already reached, only the toast is shown.
		if (selectedImages.size() >= maxSelectable) {
			Toast.makeText(requireContext(), getString(R.string.msg_cannot_select_more_picture), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		for (PlaylistItem image : images) {
			if (selectedImages.size() >= maxSelectable) {
				break;
			}
			// Images already marked selected and files no longer on disk are skipped, and the loop
			// stops at the cap. For example, with a cap of 185, 180 chosen and 10 eligible images,
			// 5 are added.
			if (image.selected || !new File(image.name).exists()) {
				continue;
			}
			image.order++;
			selectedImages.add(image);
		}
		imagesAdapter.notifyDataSetChanged();
		selectedAdapter.notifyDataSetChanged();
		updateSelectedCount(selectedImages.size());
	}

	private void updateSelectedCount(int size) {
		// Builds HTML so the count and cap, such as 3/200, show in a coloured span between the two
		// localised words.
		imageCountText.setText(Html.fromHtml(requireContext().getString(R.string.selected) + " <font color=#ff1940>"
				+ size + "/" + maxSelectable + "</font> " + requireContext().getString(R.string.pictures)));
	}

	@Override
	protected void navigateBack() {
		// Back steps run in this order: collapse an expanded sheet, return from the grid to the
		// folder list, close an open search and clear its filter, and otherwise leave the screen.
		if (selectType == TYPE_SELECT && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		} else if (foldersRecycler.getVisibility() != View.VISIBLE) {
			foldersRecycler.setVisibility(View.VISIBLE);
			toolbar.setTitle(R.string.select_pictures);
			menu.findItem(R.id.action_clear).setVisible(false);
			menu.findItem(R.id.action_select_all).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(true);
			menu.findItem(R.id.action_sort).setVisible(true);
		} else {
			searchView.clearFocus();
			if (!searchView.isIconified()) {
				searchView.onActionViewCollapsed();
				folderAdapter.filter("");
				menu.findItem(R.id.action_sort).setVisible(true);
			} else {
				super.navigateBack();
			}
		}
	}

	@Override
	public void onImageClick(int position) {
		// Images marked selected are rejected with an error toast in every mode.
		if (images.get(position).selected) {
			Toast.makeText(requireContext(), R.string.msg_image_error, Toast.LENGTH_SHORT).show();
			return;
		}
		if (selectType == TYPE_EDIT) {
			if (handler == null) {
				handler = new Handler();
			}
			progressBar.setVisibility(View.VISIBLE);
			// Pending opens are cancelled on each tap, so with rapid taps only the last one opens
			// the editor, 500 ms later, with the spinner shown meanwhile.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(()-> openEditor(position), 500);
			return;
		}
		if (selectType == TYPE_PICK) {
			if (pathListener != null) {
				// Without a listener the tap does nothing and the fragment stays.
				pathListener.onPathSelected(images.get(position).name);
				requireActivity().getSupportFragmentManager().popBackStack();
			}
			return;
		}
		if (selectedImages.size() >= maxSelectable) {
			Toast.makeText(requireContext(), R.string.msg_cannot_select_more_picture, Toast.LENGTH_SHORT).show();
		} else {
			PlaylistItem img = images.get(position);
			// The tapped item is appended at the end of the strip, and its grid cell is refreshed
			// to reflect the new order.
			img.order++;
			imagesAdapter.notifyItemChanged(position);
			selectedImages.add(img);
			selectedAdapter.notifyItemInserted(selectedImages.size() - 1);
			updateSelectedCount(selectedImages.size());
		}
	}

	private void openEditor(final int position) {
		progressBar.setVisibility(View.GONE);
		String outputDir = MediaUtils.getPhotoEditorDir();
		String inputPath = images.get(position).name;
		Analytics.logEvent("key_image_selected_edit_photo");
		EditImageActivity.start(requireActivity(), inputPath, outputDir, true, EDIT_REQUEST_CODE);
	}

	@Override
	public void onFolderClick(Playlist folder) {
		// The grid list is replaced rather than reassigned, because the adapter holds this same
		// list object.
		images.clear();
		images.addAll(folder.items);
		imagesAdapter.notifyDataSetChanged();
		foldersRecycler.setVisibility(View.GONE);
		imagesRecycler.scrollToPosition(0);
		toolbar.setTitle(folder.name);
		searchView.clearFocus();
		searchView.onActionViewCollapsed();
		// Clear and select-all appear only in select mode; search and sort stay hidden while a
		// folder's grid is showing.
		menu.findItem(R.id.action_clear).setVisible(selectType == TYPE_SELECT);
		menu.findItem(R.id.action_select_all).setVisible(selectType == TYPE_SELECT);
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_sort).setVisible(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focus is taken from the search field each time the screen resumes.
		searchView.clearFocus();
	}

	@Override
	public void onDestroyView() {
		// An editor open still pending from a tap does not run once the screen is gone.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroyView();
	}

	public interface OnImagesSelectedListener {

		void onImagesSelected(List<PlaylistItem> images);

		void onImagesCleared();
	}

	public interface OnPathSelectedListener {

		void onPathSelected(String path);
	}

	/**
	 * Logs each folder's date and name after a sort, so the resulting order can be checked in the
	 * log.
	 */
	public void printDebugInfo() {
		Logger.logInfo("xxxxx \n");
		for (Playlist folder : folders) {
			Logger.logInfo("xxxxx time=" + folder.dateMillis + "    name=" + folder.name);
		}
	}
}
