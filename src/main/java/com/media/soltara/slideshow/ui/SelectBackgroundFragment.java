/*
 * Lets the user pick a background image, from the gallery picker on the first list item or from a
 * fixed set of downloadable images, preview it with an adjustable blur, and return the path and
 * blur radius to the calling activity. onViewCreated registers downloadReceiver, binds the adapter
 * to an empty backgrounds list and starts LoadBackgroundsTask, which marks which files already
 * exist and then asks DownloadController for its models, answered in onBackgroundImagesLoaded. A
 * tap reaches onBackgroundClick or, through the picker, onPathSelected; both decode the image into
 * originalBitmap, which the seek bar blurs again and again. onSaveClicked later reads imagePath
 * and blurRadius.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.model.BackgroundImage;
import com.media.soltara.slideshow.model.MediaItem;
import com.media.soltara.slideshow.model.Music;
import com.media.soltara.slideshow.service.DownloadController;
import com.media.soltara.slideshow.service.DownloadListener;
import com.media.soltara.slideshow.util.Logger;
import com.media.soltara.slideshow.util.MediaUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import collections.BackgroundAdapter;
import collections.BlurHelper;
import app.collections.OverlayBitmaps;

public class SelectBackgroundFragment extends Fragment implements BackgroundAdapter.OnBackgroundClickListener, SelectImagesFragment.OnPathSelectedListener,
    DownloadListener {
    private SeekBar blurSeekBar;
    private BackgroundAdapter adapter;
    private List<BackgroundImage> backgrounds;
    private String imagePath;
    private ImageView imageView;
    /**
     * Unblurred decode of the current image, kept so that every blur starts from it and not from
     * an already blurred bitmap.
     */
    private Bitmap originalBitmap;
    private View blurView;
    /**
     * Radius given to BlurHelper.blur and returned as radius_blur; 1 means no blur is drawn, and
     * the seek bar sets it to progress + 1.
     */
    private int blurRadius = 1;
    /**
     * Taken from MyApplication in onViewCreated; it can be null, so each use checks it first.
     */
    private DownloadController dataManager;
    /**
     * Index of the last list item whose file was shown, -1 until one is.
     */
    private int selectedPosition = -1;

    /**
     * Finishes without calling setResult, so the caller gets Activity.RESULT_CANCELED by default.
     */
    private void onBackClicked(View v) {
        requireActivity().finish();
    }

    /**
     * With no image chosen it reports RESULT_CANCELED and returns false; otherwise it sends the
     * path and radius with RESULT_OK, and returns true for every item.
     */
    private boolean onSaveClicked(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            if (TextUtils.isEmpty(imagePath)) {
                requireActivity().setResult(Activity.RESULT_CANCELED);
                requireActivity().finish();
                // Called after finish so the fade animations apply to the closing transition.
                requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                return false;
            }
            Intent intent = new Intent();
            intent.putExtra("background_image_path", imagePath);
            intent.putExtra("radius_blur", blurRadius);
            requireActivity().setResult(Activity.RESULT_OK, intent);
            requireActivity().finish();
            requireActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        return true;
    }

    @Override
    public void onBackgroundClick(int position) {
        // Position 0 is the entry with an empty name and drawable -1, so it opens the picker
        // instead of a file; the picked path comes back in onPathSelected because of
        // setPathListener(this).
        if (position == 0) {
            SelectImagesFragment imagePickerFragment = SelectImagesFragment.newInstance(SelectImagesFragment.TYPE_PICK, -1);
            imagePickerFragment.setPathListener(this);
            // The picker is added on top and put on the back stack, so pressing back returns to
            // this fragment with its state unchanged.
            requireActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in,
                R.anim.fade_out).add(R.id.main_layout, imagePickerFragment).addToBackStack(null).commit();
        } else {
            // The path is null while the image has not been downloaded.
            // It becomes the chosen path only when its file exists.
            String path = backgrounds.get(position).path;
            File file = new File(path);
            if (file.exists()) {
                imagePath = path;
                showBlurView();
                selectedPosition = position;
                // The screen width is passed as both bounds, e.g. a 1080 px wide screen gives
                // decodeScaled(path, 1080, 1080).
                DisplayMetrics displayMetrics = new DisplayMetrics();
                requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                originalBitmap =
                    OverlayBitmaps.decodeScaled(imagePath, displayMetrics.widthPixels, displayMetrics.widthPixels);
                // The plain bitmap is shown first; when a radius other than 1 was already chosen
                // it is replaced by a blurred copy, so the slider setting carries over to the new
                // image.
                imageView.setImageBitmap(originalBitmap);
                if (blurRadius != 1) {
                    Bitmap blur = BlurHelper.blur(requireContext(), originalBitmap, blurRadius, true);
                    imageView.setImageBitmap(blur);
                }
            } else {
                // The file disappeared after the list was built. Clearing path makes the item
                // show as not downloaded again.
                backgrounds.get(position).path = null;
                adapter.notifyItemChanged(position);
                Toast.makeText(requireContext(), R.string.msg_picture_not_exist, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onMusicLoaded(List<Music> musics) {
    }

    @Override
    public void onPathSelected(String path) {
        // Same steps as the list branch, but selectedPosition is left unchanged and a missing file
        // only shows a toast.
        File file = new File(path);
        if (file.exists()) {
            imagePath = path;
            showBlurView();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            originalBitmap =
                OverlayBitmaps.decodeScaled(imagePath, displayMetrics.widthPixels, displayMetrics.widthPixels);
            imageView.setImageBitmap(originalBitmap);
            if (blurRadius != 1) {
                Bitmap blur = BlurHelper.blur(requireContext(), originalBitmap, blurRadius, true);
                imageView.setImageBitmap(blur);
            }
        } else {
            Toast.makeText(requireContext(), R.string.msg_picture_not_exist, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the background directory, which LoadBackgroundsTask checks for existing files.
        String saveDir = MediaUtils.getBackgroundDir(requireContext());
        File saveFolder = new File(saveDir);
        if (!saveFolder.exists()) saveFolder.mkdirs();
        // Keeps the downloaded backgrounds out of the media gallery
        File noMedia = new File(saveDir, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On a completed download of a BackgroundImage it copies the path into the list entry with the
     * same imageName, clears downloading and redraws that row, stopping at the first match; other
     * MediaItem types and a detached fragment are ignored.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded()) if (intent != null && intent.getAction() != null && intent.getAction().equals(
                "action_download_complete")) {
                MediaItem mediaItem = intent.getParcelableExtra("extra_model_download");
                if (mediaItem instanceof BackgroundImage) {
                    BackgroundImage backgroundImage = (BackgroundImage) mediaItem;
                    for (int i = 0; i < backgrounds.size(); i++) {
                        BackgroundImage listed = backgrounds.get(i);
                        // Entries are matched by imageName, not by reference, because the extra is
                        // an object read from the intent.
                        if (backgroundImage.imageName.equals(listed.imageName)) {
                            backgrounds.get(i).downloading = false;
                            backgrounds.get(i).path = backgroundImage.path;
                            adapter.notifyItemChanged(i);
                            return;
                        }
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_background, container, false);
    }

    /**
     * Undoes the registration in onViewCreated; the catch covers unregisterReceiver throwing when
     * the receiver is not registered.
     */
    @Override
    public void onDestroyView() {
        try {
            requireContext().unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering here and unregistering in onDestroyView ties the receiver to the view's
        // lifetime.
        requireContext().registerReceiver(downloadReceiver, new IntentFilter("action_download_complete"));
        dataManager = ((MyApplication) requireContext().getApplicationContext()).getDownloadService();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        toolbar.inflateMenu(R.menu.menu_save_background);
        toolbar.getMenu().findItem(R.id.action_save).setOnMenuItemClickListener(this::onSaveClicked);
        blurView = view.findViewById(R.id.view_blur);
        imageView = view.findViewById(R.id.image_view);
        blurSeekBar = view.findViewById(R.id.blur_seek_bar);
        // Progress 0 to 24 becomes a radius of 1 to 25 through the + 1 below.
        blurSeekBar.setMax(24);
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The blur runs only when the finger lifts, not on each progress change; before
                // any image is chosen even the radius stays as it was. Example: progress 9 gives
                // radius 10.
                if (originalBitmap != null) {
                    blurRadius = seekBar.getProgress() + 1;
                    Bitmap blur = BlurHelper.blur(requireContext(), originalBitmap, blurRadius, true);
                    imageView.setImageBitmap(blur);
                }
            }
        });
        // Starts empty and is shared with the adapter; LoadBackgroundsTask fills it later.
        backgrounds = new ArrayList<>();
        adapter = new BackgroundAdapter(requireContext(), backgrounds, this);
        RecyclerView recyclerView = view.findViewById(R.id.rv_images);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        // THREAD_POOL_EXECUTOR lets the task run in parallel instead of queueing on the default
        // serial executor.
        new LoadBackgroundsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadBackgroundsTask extends AsyncTask<Void, Void, List<BackgroundImage>> {
        /**
         * fileNames and drawableIds are parallel arrays: index i gives the name and drawable of
         * one BackgroundImage, so both must keep the same length and order, with index 0 as the
         * picker tile.
         */
        private String[] fileNames = {
            "",
            "fractal_tangled_pattern_144125_1920x1080.jpg",
            "hydrangea_flowers_inflorescence_144118_1920x1080.jpg", "stairs_spiral_top_view_144104_1920x1080.jpg",
            "sea_sunset_landscape_144074_1920x1080.jpg", "europe_park_walls_hdr_73505_1920x1080.jpg",
            "hong_kong_china_skyscrapers_night_city_city_lights_119347_1920x1080.jpg",
            "couple_silhouettes_night_love_sky_119106_1920x1080.jpg",
            "kiss_couple_love_tenderness_120361_1920x1080.jpg", "paragliding_sky_flight_91710_1920x1080.jpg",
            "wall_brick_surface_texture_118493_1920x1080.jpg", "wood_surface_texture_boards_118443_1920x1080.jpg",
            "wall_bricks_texture_117134_1920x1080.jpg", "inscription_lighting_neon_118059_1920x1080.jpg",
            "note_motivation_text_words_119310_1920x1080.jpg", "key_daisies_inscription_dream_119219_1920x1080.jpg",
            "mountains_snow_winter_127723_1920x1080.jpg"
        };
        private int[] drawableIds = {
            -1,
            R.drawable.bg3,
            R.drawable.bg5, R.drawable.bg14,
            R.drawable.bg13, R.drawable.bg2,
            R.drawable.bg4, R.drawable.bg1,
            R.drawable.bg8, R.drawable.bg11,
            R.drawable.bg15, R.drawable.bg17,
            R.drawable.bg16, R.drawable.bg6,
            R.drawable.bg10, R.drawable.bg7,
            R.drawable.bg9
        };

        @Override
        protected List<BackgroundImage> doInBackground(Void... voids) {
            List<BackgroundImage> backgroundImages = new ArrayList<>();
            // If the fragment is detached before the task runs, an empty list is returned.
            if (isAdded()) {
                String saveDir = MediaUtils.getBackgroundDir(requireContext());
                for (int i = 0; i < fileNames.length; i++) {
                    String name = fileNames[i];
                    // The path is set only when the file is already in saveDir; otherwise null
                    // marks the image as not downloaded.
                    String path = new File(saveDir, name).exists() ? saveDir + File.separator + name : null;
                    backgroundImages.add(new BackgroundImage(name, path, drawableIds[i]));
                }
            }
            return backgroundImages;
        }

        @Override
        protected void onPostExecute(List<BackgroundImage> backgroundImages) {
            super.onPostExecute(backgroundImages);
            // The list is filled here, on the main thread. The adapter is not told about it until
            // the lines below or onBackgroundImagesLoaded run.
            backgrounds.addAll(backgroundImages);
            // The else binds to the inner if: with a controller the adapter is refreshed later by
            // onBackgroundImagesLoaded, without one it is refreshed here, and when detached
            // neither happens.
            if (isAdded()) if (dataManager != null) {
                Logger.logInfo("cccccccccc         11111111");
                dataManager.loadModels(SelectBackgroundFragment.this, DownloadController.ModelType.BACKGROUND_IMAGE);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * For each list entry it looks for the first controller model with the same imageName and, if
     * that model's path is empty, sets downloading on the entry. The full refresh afterwards also
     * shows the items added in onPostExecute.
     */
    @Override
    public void onBackgroundImagesLoaded(List<BackgroundImage> images) {
        if (isAdded()) {
            for (int i = 0; i < backgrounds.size(); i++) {
                for (int j = 0; j < images.size(); j++) {
                    if (backgrounds.get(i).imageName.equals(images.get(j).imageName)) {
                        if (TextUtils.isEmpty(images.get(j).path)) {
                            backgrounds.get(i).downloading = true;
                        }
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onBackgroundDownload(int position) {
        // The item is read before the network check; position is reused afterwards to redraw the
        // same row.
        BackgroundImage image = backgrounds.get(position);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // The check runs in doInBackground so the main thread is not held while it works.
                return MediaUtils.hasInternetAccess();
            }

            @Override
            protected void onPostExecute(Boolean hasInternet) {
                if (hasInternet) {
                    // downloading is set just before startDownload and cleared by downloadReceiver,
                    // so repeated taps do not start a second download of the same image.
                    if (image.downloading) return;

                    // With no controller the tap is ignored.
                    if (dataManager == null) return;

                    image.downloading = true;
                    adapter.notifyItemChanged(position);
                    dataManager.startDownload(image);
                } else if (isAdded()) {
                    NoInternetDialog.newInstance().show(requireActivity().getSupportFragmentManager(), "dialog");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Shows the blur controls when the first image is chosen; nothing hides them again.
     */
    public void showBlurView() {
        if (blurView.getVisibility() == View.GONE) blurView.setVisibility(View.VISIBLE);
    }
}
