/*
 * Loads one list of Music on a background task and shows it in a RecyclerView. The source comes
 * from the fragment argument: a fixed set of file names checked against local storage, the recent
 * list from MusicPrefs, or a query of the device. The results go into musicList, which the adapter
 * also holds. For the download list, the fragment then asks the download controller for its models
 * before showing the list; other lists show it at once. Download state changes in three places: a
 * click sets downloading and starts the controller, onMusicLoaded marks entries already in
 * progress, and the completion broadcast clears the flag and fills in the path and duration.
 * onViewCreated sets up the list, adapter, controller and receiver that these callbacks read.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.MusicAdapter;

import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.model.BackgroundImage;
import com.media.soltara.slideshow.model.MediaItem;
import com.media.soltara.slideshow.model.Music;
import com.media.soltara.slideshow.service.DownloadController;
import com.media.soltara.slideshow.service.DownloadListener;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.MusicPrefs;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one list of music chosen by the "music_type" argument (TYPE_DEVICE, TYPE_DOWNLOAD or
 * TYPE_RECENT). It also updates rows when an in-app download finishes.
 */
public class MusicListFragment extends Fragment implements MusicAdapter.OnItemClickListener, DownloadListener {
    public static final int TYPE_DEVICE = 0;
    public static final int TYPE_DOWNLOAD = 1;
    public static final int TYPE_RECENT = 2;
    private MusicAdapter adapter;
    private View emptyView;
    /**
     * Each name's index becomes its Music id in the download list, and ids are how downloads are
     * matched to rows, so reordering this array changes which id refers to which file.
     */
    private String[] fileNames = {"Touching_Moment.mp3", "Circus_Waltz_Silent_Film_Light.mp3", "Fluffing_a_Duck.mp3",
            "Joy_to_the_World_Instrumental.mp3", "Mr_Sunny_Face.mp3", "Safety_Net.mp3", "Toy_Piano.mp3",
            "Every_Step.mp3", "Friendly_Day.mp3", "Kissing_a_Cancer.mp3", "Natural.mp3", "She_s_Gone.mp3",
            "Summer_Love.mp3", "First_Love.mp3", "If_You_Close_Your_Eyes_I_m_Still_With_You.mp3", "Missing_My_Girl.mp3"};
    /**
     * Positions passed to onDownloadClick and onMusicSelected are used directly as indices into
     * this list.
     */
    private List<Music> musicList;
    private DownloadController musicController;
    private int musicType;
    private ProgressBar progressBar;
    /**
     * Only the first entry whose id matches the completed item is updated. A non-Music item, an
     * unknown id or a broadcast after the fragment is detached changes nothing.
     */
    private BroadcastReceiver downloadReceiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isAdded() || intent==null||intent.getAction()==null||!intent.getAction().equals("action_download_complete")){
                return;
            }
            MediaItem mediaItem=intent.getParcelableExtra("extra_model_download");
            if(mediaItem instanceof Music){
                Music completed=(Music)mediaItem;
                int i;
                for(i=0;i<musicList.size();i++){
                    Music m=musicList.get(i);
                    if(completed.id==m.id){
                        m.duration=completed.duration;
                        // onDownloadClick sets downloading when a download starts; here it is cleared
                        // once completion is reported.
                        m.downloading=false;
                        m.remote=false;
                        m.path=completed.path;
                        adapter.notifyItemChanged(i);
                        return;
                    }
                }
            }
        }
    };

    @SuppressLint({"StaticFieldLeak"})
    private class MusicLoadTask extends AsyncTask<Void, Void, List<Music>> {
        // Taken on the main thread, as the fragment can be detached before the task runs.
        private final Context context = requireContext().getApplicationContext();

        @Override
        protected List<Music> doInBackground(Void... params) {
            List<Music> loaded = new ArrayList<>();
            int i;
            // TYPE_DOWNLOAD and TYPE_RECENT are checked explicitly, and every other value falls
            // through to the device query.
            if (musicType == TYPE_DOWNLOAD) {
                String dir = MediaUtils.getMusicDir(context);
                List<Music> temps=new ArrayList<>();
                String filePath;
                // For example, index 2 gives "Fluffing_a_Duck.mp3" the id 2 whether or not the
                // file is present.
                for (i = 0; i < fileNames.length; i++) {
                    String fileName = fileNames[i];
                    File file = new File(dir, fileName);
                    File downloadsCopy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                    // A copy left in the public Downloads folder is moved into the app's music
                    // folder. When the move fails, the name is looked for as if there were no copy.
                    if (downloadsCopy.exists() && downloadsCopy.renameTo(file)) {
                        filePath = dir + File.separator + fileName;
                        // A file found locally gets its full path, and its duration is read from
                        // that file.
                        temps.add(new Music(i, fileName,filePath, MediaUtils.getVideoDuration(filePath)));
                    } else if (file.exists()) {
                        filePath = dir + File.separator + fileName;
                        temps.add(new Music(i, fileName,filePath, MediaUtils.getVideoDuration(filePath)));
                    } else {
                        // A name with no local file is built from the name alone, and no duration
                        // is read.
                        temps.add(new Music(i, fileName, fileName));
                    }
                }
                loaded.addAll(temps);
            } else if (musicType == TYPE_RECENT) {
                loaded.addAll(MusicPrefs.getRecentMusic(context));
            } else {
                loaded.addAll(MediaUtils.queryMusicFiles(context));
            }
            return loaded;
        }

        @Override
        protected void onPostExecute(List<Music> result) {
            // The lists are changed here, on the main thread that the adapter and the download
            // receiver read them on.
            musicList.clear();
            musicList.addAll(result);
            // The adapter gets the result as well as the shared musicList.
            adapter.setAllMusic(result);
            // musicList is filled even after detach, but the controller query and view updates run
            // only while the fragment is added.
            if (isAdded()) {
                if (musicType == TYPE_DOWNLOAD) {
                    if (musicController != null) {
                        // This fragment is passed as the listener. When onMusicLoaded runs, it
                        // finishes with updateEmptyState, so the spinner stays up until then.
                        musicController.loadModels(MusicListFragment.this, DownloadController.ModelType.MUSIC);
                    } else {
                        updateEmptyState();
                    }
                } else {
                    updateEmptyState();
                }
            }
        }
    }

    /**
     * Hides the spinner. It shows the empty text when musicList has no entries and otherwise
     * redraws every row.
     */
    private void updateEmptyState() {
        progressBar.setVisibility( View.GONE);
        if (musicList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * musicType should be one of the TYPE_ constants. Any value other than TYPE_DOWNLOAD or
     * TYPE_RECENT loads device music.
     */
    public static MusicListFragment newInstance(int musicType) {
        // The value is read back under the same key in onViewCreated, so creating the fragment
        // without this method leaves getArguments() null there.
        Bundle args = new Bundle();
        args.putInt("music_type", musicType);
        MusicListFragment fragment = new MusicListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Background images do not apply to a music list, so this callback does nothing.
     */
    @Override
    public void onBackgroundImagesLoaded(List<BackgroundImage> models) {
    }

    /**
     * Sets downloading on each listed entry that is remote and whose id appears in models. Ids not in
     * musicList are skipped.
     */
    @Override
    public void onMusicLoaded(List<Music> models) {
        if (isAdded()) {
            int i;
            // Each model is found by a linear scan of musicList by id. For example, in the
            // download list, model id 3 stops at index 3 after three steps. A model with no match
            // ends with checkindex equal to the size and is skipped.
            for (i = 0; i < models.size(); i++) {
                int checkindex = 0;
                while (checkindex < musicList.size() && models.get(i).id != musicList.get(checkindex).id) {
                    checkindex++;
                }
                if (checkindex < musicList.size() && musicList.get(checkindex).remote) {
                    musicList.get(checkindex).downloading = true;
                }
            }
            updateEmptyState();
        }
    }


    /**
     * Returns whatever the adapter currently holds rather than the musicList field.
     */
    public List<Music> getMusicList() {
        return adapter.getItems();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_list, container, false);
    }

    @Override
    public void onDestroyView() {
        try{
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // Here it is printed, and teardown goes on to super.onDestroyView.
            requireContext().unregisterReceiver(downloadReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller can be null. The download branches check for this before using it.
        musicController= ((MyApplication)requireContext().getApplicationContext()).getDownloadService();
        // This is registered per view and paired with the unregister in onDestroyView.
        requireContext().registerReceiver(downloadReceiver, new IntentFilter("action_download_complete"));
        this.musicType = getArguments().getInt("music_type");
        this.progressBar = view.findViewById(R.id.progress_bar);
        this.emptyView = view.findViewById(R.id.text_no_music);
        this.musicList = new ArrayList<>();
        // The adapter gets the same list instance, so clearing and refilling musicList in place is
        // what keeps the adapter's data current.
        this.adapter = new MusicAdapter(requireContext(), this.musicList, this);
        RecyclerView recyclerView = view.findViewById(R.id.rv_musics);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setAdapter(this.adapter);
        // Any change in scroll state asks the parent MusicSelectFragment, when there is one, to
        // drop focus from its search field.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Fragment parent= getParentFragment();
                if(parent instanceof MusicSelectFragment){
                    ((MusicSelectFragment)parent).clearSearchFocus();
                }
            }
        });
        // THREAD_POOL_EXECUTOR runs the load alongside other AsyncTasks instead of queuing it
        // behind them on the default serial executor.
        new MusicLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    @SuppressLint({"StaticFieldLeak"})
    public void onDownloadClick(int position) {
        // The entry is taken before the network check, so the flag is set on this object even if
        // the list is refilled while the check runs.
        Music music = musicList.get(position);
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... voids) {
                // The connectivity check runs off the main thread because it may block.
                return MediaUtils.hasInternetAccess();
            }

            @Override
            protected void onPostExecute(Boolean active) {
                if (active) {
                    // While downloading is set, further clicks on the same row start no second
                    // download.
                    if (!music.downloading&&musicController!=null) {
                        music.downloading = true;
                        adapter.notifyItemChanged(position);
                        musicController.startDownload(music);
                    }
                } else if (isAdded()) {
                    NoInternetDialog.newInstance().show(requireActivity().getSupportFragmentManager(), "dialog");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onMusicSelected(int position) {
        // The player is found as the fragment in main_layout of the activity, not as this
        // fragment's parent. If another fragment is there, the selection is dropped.
        Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof MusicSelectFragment) {
            ((MusicSelectFragment) fragment).playMusic(musicList.get(position));
        }
    }

    /**
     * Calls that arrive before onViewCreated has built the adapter are ignored.
     */
    public void filterMusic(String keyword){
        if(adapter!=null){
            adapter.filter(keyword);
        }
    }
}
