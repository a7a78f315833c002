/*
 * Lets the user pick a music track from three tabbed lists or a system file chooser, preview it in
 * one MediaPlayer, trim a start and end range, and pass the choice to the hosting activity. Each
 * tab is a child MusicListFragment found by its pager tag, and the search box filters only the
 * visible tab. playMusic loads a track, resets the range to the whole track and starts a 500 ms
 * polling runnable that pauses once the position reaches endTime. Range edits from the seek bar or
 * the four step buttons pause playback and seek to startTime. Confirming needs no playback error
 * and a non-empty range; it notifies the activity, moves the track to the front of the recent list
 * and navigates back.
 */
package com.media.soltara.slideshow.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bsoft.core.AdBannerLoader;
import com.google.android.material.tabs.TabLayout;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.model.Music;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.MusicPrefs;
import com.media.soltara.slideshow.view.RangeSeekBar;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The hosting activity must implement MusicSelectListener, because onSelectMusicClicked casts
 * requireActivity() to it, and that cast throws ClassCastException for any other activity.
 */
public class MusicSelectFragment extends BaseFragment implements View.OnClickListener {
    // Interfaces
    public interface MusicSelectListener {
        /**
         * Times are milliseconds within the track, and onSelectMusicClicked only calls this when
         * endTime is greater than startTime.
         */
        void onMusicSelected(Music m, long startTime, long endTime);
    }

    // Class members
    private final static int REQUEST_PICK_MUSIC = 1232;

    // View
    private ViewPager viewPager;
    private SearchView searchView;
    private View musicPlayingLayout;
    private TextView musicTitleView;
    private ImageView playPauseButton;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * Spans 0 to totalDuration in milliseconds; its selected min and max mirror startTime and
     * endTime.
     */
    private RangeSeekBar<Integer> rangeSeekBar;
    private TextView durationView;

    // Data
    private MediaPlayer mediaPlayer;
    /**
     * Track length in milliseconds from MediaUtils.getVideoDuration, used as the upper clamp for
     * endTime.
     */
    private int totalDuration;
    /**
     * startTime and endTime hold the selected range; the step buttons clamp them so that 0 <=
     * startTime <= endTime <= totalDuration, and progressChecker reads endTime.
     */
    private int startTime;
    private int endTime;
    private Music currentMusic;


    /**
     * Set when progressChecker stops at endTime; the checker has then removed itself, so
     * startPlayback must seek back to startTime and post it again.
     */
    private boolean playbackEnded = false;
    private Handler handler = new Handler();
    // Pauses playback once the end of the selected range is reached
    private Runnable progressChecker = new Runnable() {
        @Override
        public void run() {
            // Polling every 500 ms means playback can run up to about half a second past endTime;
            // with endTime 30000 and a check at 29800, the checker reposts and only pauses at the
            // next check, near 30300.
            if (mediaPlayer.getCurrentPosition() >= endTime) {
                pausePlayback();
                playbackEnded = true;
                // Also clears any other pending post of the checker, so none fires after playback
                // has been paused here.
                handler.removeCallbacks(this);
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Blocks playing and confirming until a later playMusic prepares successfully.
     */
    private boolean hasPlaybackError = false;
    /**
     * Set before the listener is called and not cleared in this class, so after one selection
     * every later confirm tap returns at once.
     */
    private boolean selectionInProgress = false;
    /**
     * The page shown before a page change; onPageSelected reads it to clear that page's filter.
     */
    private int currentTabIndex = 0;

    public static MusicSelectFragment newInstance() {
        return new MusicSelectFragment();
    }

    @Override
    protected void initViews(View v) {
        // iii. Tool bar
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(view -> {
            onNavigationClicked(view);
        });
        toolbar.inflateMenu(R.menu.menu_select_music);
        toolbar.setOnMenuItemClickListener(item -> {
            return onMenuItemClicked(item);
        });
        // Both submit and every text change filter the current tab, so the list updates on each
        // keystroke.
        searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterMusic(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterMusic(newText);
                return true;
            }
        });

        // iv. Ad banner
        if (MyApplication.appEnabled) {
            AdBannerLoader.create(requireActivity(), v.findViewById(R.id.layout_ad_banner))
                    .setAdUnitId(getString(R.string.ad_banner_id))
                    .load();
        }

        // v. View pager
        TabLayout tabLayout = v.findViewById(R.id.tab_layout);
        viewPager = v.findViewById(R.id.view_pager);
        MusicPagerAdapter adapter = new MusicPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                searchView.clearFocus();
                searchView.onActionViewCollapsed();

                // currentTabIndex still holds the page being left here, so it is that page whose
                // filter is cleared; it is updated only afterwards.
                MusicListFragment currentFragment = getPageFragment(currentTabIndex);
                if (currentFragment != null) {
                    currentFragment.filterMusic("");
                }
                currentTabIndex = position;
            }
        });
        // With PAGE_COUNT 3 the limit is 2, so all three pages stay attached and getPageFragment
        // can find the recent page while another tab is shown.
        viewPager.setOffscreenPageLimit(MusicPagerAdapter.PAGE_COUNT - 1);
        tabLayout.setupWithViewPager(viewPager);
        // With no recent music saved, the pager opens on the library tab instead of an empty
        // recent tab.
        if (MusicPrefs.isRecentMusicEmpty(requireContext())) {
            viewPager.setCurrentItem(MusicPagerAdapter.PAGE_LIBRARY);
        }

        musicPlayingLayout = v.findViewById(R.id.layout_music_playing);
        musicTitleView = v.findViewById(R.id.music_title);
        playPauseButton = v.findViewById(R.id.btn_play_pause);
        playPauseButton.setOnClickListener(view -> {
            onPlayPauseClicked(view);
        });
        rangeSeekBar = v.findViewById(R.id.ranger_seek_bar);
        rangeSeekBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
            onRangeChanged(bar, minValue, maxValue);
        });
        startTimeView = v.findViewById(R.id.start_time);
        endTimeView = v.findViewById(R.id.end_time);
        durationView = v.findViewById(R.id.text_duration);
        v.findViewById(R.id.btn_select_music).setOnClickListener(view -> {
            onSelectMusicClicked(view);
        });
        v.findViewById(R.id.btn_minus_start).setOnClickListener(this);
        v.findViewById(R.id.btn_minus_end).setOnClickListener(this);
        v.findViewById(R.id.btn_plus_start).setOnClickListener(this);
        v.findViewById(R.id.btn_plus_end).setOnClickListener(this);
        // Init media player
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            onPlaybackCompleted(mediaPlayer);
        });
    }

    public void clearSearchFocus() {
        searchView.clearFocus();
    }

    @Override
    protected void navigateBack() {
        searchView.clearFocus();
        super.navigateBack();
    }

    /**
     * An empty path returns without any change to the player or the UI.
     */
    public void playMusic(Music m) {
        if (TextUtils.isEmpty(m.path)) {
            return;
        }

        searchView.clearFocus();
        // The old checker is removed first so it cannot pause the new track against the previous
        // endTime, and the previous track's end no longer counts.
        handler.removeCallbacks(progressChecker);
        playbackEnded = false;
        // A stopped player is still reset below; this branch only restores the play icon right
        // away.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            playPauseButton.setImageResource(R.drawable.ic_play);
        }

        currentMusic = m;

        if (musicPlayingLayout.getVisibility() != View.VISIBLE) {
            musicPlayingLayout.setVisibility(View.VISIBLE);
        }

        musicTitleView.setText(m.title);

        // The range is reset from MediaUtils before the player is prepared, so it does not depend
        // on the player's own duration.
        initRangeForPath(m.path);

        // prepare is synchronous; on IOException the title and the new range stay visible, but
        // hasPlaybackError blocks play and confirm.
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(m.path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // onPlayerError returns false, so after an error MediaPlayer also calls the completion
            // listener, which restores the play icon.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> onPlayerError(mp, what, extra));
            hasPlaybackError = false;
            playPauseButton.setImageResource(R.drawable.ic_pause);
            handler.postDelayed(progressChecker, 500);
        } catch (IOException e) {
            hasPlaybackError = true;
            Toast.makeText(requireContext(), R.string.msg_cannot_play_music, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:" plus the pager's view id and the
     * item id, which by default equals the position; returns null if that page has not been
     * created yet.
     */
    private MusicListFragment getPageFragment(int pageIndex) {
        // Tag under which FragmentPagerAdapter stores its page fragments
        String tag = "android:switcher:" + R.id.view_pager + ":" + pageIndex;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment instanceof MusicListFragment) {
            return (MusicListFragment) fragment;
        }
        return null;
    }

    /**
     * Only the visible page is filtered; the page being left is reset to an empty filter in
     * onPageSelected.
     */
    private void filterMusic(String keyword) {
        MusicListFragment currentFragment = getPageFragment(viewPager.getCurrentItem());
        if (currentFragment != null) {
            currentFragment.filterMusic(keyword);
        }
    }

    /**
     * Only the icon changes; playbackEnded and the progress checker are left as they are.
     */
    private void onPlaybackCompleted(MediaPlayer mp) {
        playPauseButton.setImageResource(R.drawable.ic_play);
    }

    private void pausePlayback() {
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.ic_play);
    }

    /**
     * A zero-length range is accepted here with only a warning; startPlayback and
     * onSelectMusicClicked refuse it later.
     */
    private void onRangeChanged(RangeSeekBar bar, Integer minValue, Integer maxValue) {
        if (mediaPlayer.isPlaying()) {
            pausePlayback();
        }

        startTime = minValue;
        endTime = maxValue;
        startTimeView.setText(MediaUtils.formatDuration(startTime));
        endTimeView.setText(MediaUtils.formatDuration(endTime));
        durationView.setText(MediaUtils.formatDuration(endTime - startTime));
        mediaPlayer.seekTo(startTime);
        if (maxValue - minValue == 0) {
            Toast.makeText(requireContext(), R.string.msg_music_duration_equal_0, Toast.LENGTH_SHORT).show();
        }
    }

    private void onPlayPauseClicked(View view) {
        if (mediaPlayer.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * Checks run in order: an ongoing selection, a playback error, then an empty range; start 5000
     * and end 5000 give 0, show the toast and return.
     */
    private void onSelectMusicClicked(View view) {
        if (selectionInProgress) {
            return;
        }

        if (hasPlaybackError) {
            Toast.makeText(requireContext(), R.string.msg_music_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (endTime - startTime <= 0) {
            Toast.makeText(requireContext(), R.string.msg_music_duration_equal_0, Toast.LENGTH_SHORT).show();
            return;
        }
        selectionInProgress = true;

        ((MusicSelectListener) requireActivity()).onMusicSelected(currentMusic, startTime, endTime);

        // Move the selected music to the top of the recent list
        currentMusic.duration = totalDuration;
        // If the recent page is not attached, the listener has still been called but nothing is
        // saved. The loop removes any entry with the same path, and the break is needed because
        // going on iterating after a remove inside a for-each throws
        // ConcurrentModificationException. The track is then inserted at index 0 and the list is
        // saved through MusicPrefs.
        MusicListFragment recentFragment = getPageFragment(MusicPagerAdapter.PAGE_RECENT);
        if (recentFragment != null) {
            List<Music> recentMusics = recentFragment.getMusicList();
            for (Music m : recentMusics) {
                if (m.path.equals(currentMusic.path)) {
                    recentMusics.remove(m);
                    break;
                }
            }
            recentMusics.add(0, currentMusic);
            MusicPrefs.saveRecentMusic(requireContext(), recentMusics);
        }

        navigateBack();
    }

    private void onNavigationClicked(View view) {
        navigateBack();
    }

    /**
     * Only the choose-file item is handled, and false is returned for every item.
     */
    private boolean onMenuItemClicked(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_choose_file) {
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_music)), REQUEST_PICK_MUSIC);
        }
        return false;
    }

    /**
     * A zero range returns silently, while a playback error shows a toast; a paused track resumes
     * in place, but after progressChecker has stopped at endTime it restarts from startTime.
     */
    private void startPlayback() {
        if(hasPlaybackError){
            Toast.makeText(requireContext(), R.string.msg_cannot_play_music, Toast.LENGTH_SHORT).show();
            return;
        }

        int duration = endTime - startTime;
        // Only exactly zero is rejected; the step buttons and seek bar keep endTime from falling
        // below startTime.
        if (duration == 0) {
            return;
        }

        if (playbackEnded) {
            mediaPlayer.seekTo(startTime);
            playbackEnded = false;
            mediaPlayer.start();
            handler.postDelayed(progressChecker, 500);
        } else {
            mediaPlayer.start();
        }

        playPauseButton.setImageResource(R.drawable.ic_pause);
    }

    /**
     * Marks the track unplayable so that play and confirm refuse it until another track loads.
     */
    private boolean onPlayerError(MediaPlayer mp, int what, int extra) {
        hasPlaybackError = true;
        Toast.makeText(requireContext(), R.string.msg_cannot_play_music, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Selects the whole track: for totalDuration 185000 the bar spans 0 to 185000, startTime is 0
     * and endTime is 185000. The start label is set to a fixed "00:00" string, not formatted.
     */
    private void initRangeForPath(String path) {
        totalDuration = MediaUtils.getVideoDuration(path);
        rangeSeekBar.setRangeValues(0, totalDuration);
        rangeSeekBar.setSelectedMinValue(0);
        rangeSeekBar.setSelectedMaxValue(totalDuration);
        startTime = 0;
        endTime = totalDuration;
        startTimeView.setText("00:00");
        endTimeView.setText(MediaUtils.formatDuration(totalDuration));
        durationView.setText(MediaUtils.formatDuration(totalDuration));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser or another request code is ignored with no toast.
        if (requestCode == REQUEST_PICK_MUSIC && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null && data.getData().getPath() != null) {
                String filePath = null;
                try {
                    filePath = data.getData().getPath();
                    // A non-empty result from stripRootPrefix is used as the file path; otherwise
                    // the content is copied into the cache through copyAudioToCache. Any exception
                    // leaves filePath null, which leads to the unsupported-file toast below.
                    if (!com.media.soltara.slideshow.util.MediaFileUtil.stripRootPrefix(filePath).equals("")) {
                        filePath = com.media.soltara.slideshow.util.MediaFileUtil.stripRootPrefix(filePath);
                    } else {
                        filePath = com.media.soltara.slideshow.util.MediaFileUtil.copyAudioToCache(requireContext(), data.getData());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    filePath = null;
                }

                try {
                    // The suffix test is case-sensitive, so an upper-case extension is not caught
                    // by this list.
                    if (filePath == null
                            || filePath.endsWith(".ac3")
                            || filePath.endsWith(".amr")
                            || filePath.endsWith(".ape")
                            || filePath.endsWith(".mp4")
                            || filePath.endsWith(".avi")
                            || filePath.endsWith(".flv")
                            || filePath.endsWith(".3gp")
                            || filePath.endsWith(".mkv")) {
                        Toast.makeText(requireContext(), getString(R.string.msg_not_support_this_file), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    String title;
                    int duration;

                    // The title falls back to the file name with its extension. If reading
                    // metadata fails, it uses the name without its extension and a duration of 0;
                    // a name with no dot makes that substring throw, and the outer catch then
                    // shows the unsupported-file toast.
                    try {
                        mmr.setDataSource(filePath);
                        title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                        if (TextUtils.isEmpty(title)) {
                            title = filePath.substring(filePath.lastIndexOf("/") + 1);
                        }
                        // A missing duration gives null, and Integer.valueOf throws
                        // NumberFormatException, which lands in the catch below.
                        duration = Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        mmr.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mmr.release();
                        title = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                        duration = 0;
                    }
                    // The duration passed here is stored on the Music, but playMusic recomputes
                    // the range from MediaUtils.
                    playMusic(new Music(-1L, title, filePath, duration));
                } catch (Exception e) {
                    Toast.makeText(requireContext(), getString(R.string.msg_not_support_this_file), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(requireContext(), getString(R.string.msg_not_support_this_file), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each step button moves one bound by 1000 ms with a clamp: btn_minus_start lowers start to no
     * less than 0, btn_minus_end raises end to at most totalDuration, btn_plus_start raises start
     * up to endTime, and btn_plus_end lowers end down to startTime. For example, start 500 after
     * btn_minus_start becomes -500 and is clamped to 0.
     */
    @Override
    public void onClick(View view) {
        if (mediaPlayer.isPlaying()) {
            pausePlayback();
        }
        switch (view.getId()) {
            case R.id.btn_minus_start:
                startTime -= 1000;
                if (startTime < 0) {
                    startTime = 0;
                }
                rangeSeekBar.setSelectedMinValue(startTime);
                startTimeView.setText(MediaUtils.formatDuration(startTime));
                mediaPlayer.seekTo(startTime);
                break;
            case R.id.btn_minus_end:
                endTime += 1000;
                if (endTime > totalDuration) {
                    endTime = totalDuration;
                }
                rangeSeekBar.setSelectedMaxValue(endTime);
                endTimeView.setText(MediaUtils.formatDuration(endTime));
                break;
            case R.id.btn_plus_start:
                startTime += 1000;
                if (startTime > endTime) {
                    startTime = endTime;
                }
                rangeSeekBar.setSelectedMinValue(startTime);
                startTimeView.setText(MediaUtils.formatDuration(startTime));
                mediaPlayer.seekTo(startTime);
                break;
            case R.id.btn_plus_end:
                endTime -= 1000;
                if (endTime < startTime) {
                    endTime = startTime;
                }
                rangeSeekBar.setSelectedMaxValue(endTime);
                endTimeView.setText(MediaUtils.formatDuration(endTime));
                break;
        }
        // Runs after every button, so a tap on an end button also rewinds the player to startTime.
        durationView.setText(MediaUtils.formatDuration(endTime - startTime));
        mediaPlayer.seekTo(startTime);
        if (endTime - startTime == 0) {
            Toast.makeText(requireContext(), R.string.msg_music_duration_equal_0, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the music directory and a .nomedia marker in it, which the Android media scanner
     * respects by skipping that folder; a failed file creation is only logged.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create directory for music
        String musicDirPath = MediaUtils.getMusicDir(requireContext());
        File musicDir = new File(musicDirPath);
        if (!musicDir.exists()) {
            musicDir.mkdirs();
        }
        File f = new File(musicDirPath, ".nomedia");
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_music, container, false);
    }

    /**
     * The checker is removed first so it cannot call the player after release; the player is then
     * stopped if playing, reset and released, after which it must not be used.
     */
    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressChecker);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        searchView.clearFocus();
    }

    /**
     * Pauses playback when the fragment stops but keeps the position and range, so the play button
     * resumes from there.
     */
    @Override
    public void onStop() {
        if (mediaPlayer.isPlaying()) {
            pausePlayback();
        }
        super.onStop();
    }

    // Internal classes
    private class MusicPagerAdapter extends FragmentPagerAdapter {
        // Constants
        final static int PAGE_RECENT = 0;
        /**
         * These indexes also build the tags in getPageFragment, and the cases in getItem and
         * getPageTitle must cover 0 to PAGE_COUNT - 1.
         */
        final static int PAGE_LIBRARY = 1;
        final static int PAGE_MY_MUSIC = 2;
        final static int PAGE_COUNT = 3;

        MusicPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Called only when the adapter first creates a page at that position; a later lookup goes
         * through the fragment tag instead.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_RECENT:
                    return MusicListFragment.newInstance(MusicListFragment.TYPE_RECENT);
                case PAGE_LIBRARY:
                    return MusicListFragment.newInstance(MusicListFragment.TYPE_DOWNLOAD);
                case PAGE_MY_MUSIC:
                    return MusicListFragment.newInstance(MusicListFragment.TYPE_DEVICE);
                default:
                    return null;
            }
        }

        @Override
        @Nullable
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_LIBRARY:
                    return getString(R.string.library);
                case PAGE_RECENT:
                    return getString(R.string.recent);
                case PAGE_MY_MUSIC:
                    return getString(R.string.my_music);
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
