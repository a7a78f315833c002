/*
 * Shows a saved video and lets the user play it in ExoPlayerActivity or send it to another app.
 * newInstanceWithOptions puts the title, path and flags into the arguments bundle, and initViews
 * reads the path and title back before anything else uses them. initViews also loads the thumbnail
 * and routes the play button and every share button to onClick. onClick either starts
 * ExoPlayerActivity or builds an ACTION_SEND intent for a file URI from FileUriUtils, through
 * shareToApp or shareVideo. The toolbar's back button goes through navigateBack, which finishes
 * the activity when the host is a SaveActivity.
 */
package com.media.soltara.slideshow.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bsoft.core.NativeAdLoader;
import com.bumptech.glide.Glide;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.exoplayer.ExoPlayerActivity;
import com.media.soltara.slideshow.util.FileUriUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;

import app.collections.Analytics;

/**
 * Shows a finished video's thumbnail with play and share buttons. It expects the arguments set by
 * newInstanceWithOptions.
 */
public class VideoPlayerFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument keys for the two flags; the title and path use string literals instead of
     * constants.
     */
    private final static String KEY_AUTO_PLAY = "auto_play";
    private final static String KEY_HAS_MENU = "has_menu";

    /**
     * Both fields are filled from the arguments in initViews, so shareVideo, shareToApp and
     * onClick need initViews to have run first.
     */
    private String videoPath;
    private String videoTitle;

    private BetterVideoPlayer videoPlayer;

    private void onBackClicked(View v) {
        navigateBack();
    }

    /**
     * Default options are auto play on and no menu.
     */
    public static VideoPlayerFragment newInstance(String title, String path) {
        return newInstanceWithOptions(title, path, true, false);
    }

    public static VideoPlayerFragment newInstanceWithOptions(String title, String path, boolean autoPlay, boolean hasMenu) {
        Bundle args = new Bundle();
        // These keys must match the ones read in initViews. A fragment built without these
        // arguments fails there, because getArguments() is null.
        args.putString("video_title", title);
        args.putString("video_path", path);
        args.putBoolean(KEY_AUTO_PLAY, autoPlay);
        args.putBoolean(KEY_HAS_MENU, hasMenu);
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the general system chooser, while the four app buttons go through shareToApp with a
     * fixed package.
     */
    public void shareVideo() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/mp4");
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the file through the URI
        // built by FileUriUtils.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getFileUri(getContext(), new File(videoPath)));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    @Override
    protected void initViews(View v) {
        // The title and path must be read first, because the toolbar, thumbnail and share code all
        // use them.
        videoTitle = getArguments().getString("video_title");
        videoPath = getArguments().getString("video_path");

        // The native ad is loaded only when MyApplication.appEnabled is true; otherwise its
        // container is left as the layout defines it.
        if (MyApplication.appEnabled) {
            new NativeAdLoader.Builder(requireContext())
                    .setContainer(v.findViewById(R.id.layout_ad_native))
                    .setLayout(R.layout.layout_ad_native)
                    .setAdUnitId(getString(R.string.ad_native_id))
                    .build()
                    .load();
        }

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitle(videoTitle);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Back goes through this class's navigateBack override, so the SaveActivity check also
        // applies to the toolbar arrow.
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        ImageView videoThumbnail = v.findViewById(R.id.video_thumbnail);
        // Glide is given the file path directly and draws the video's preview frame into the
        // thumbnail view.
        Glide.with(requireActivity())
                .load(videoPath)
                .into(videoThumbnail);

        v.findViewById(R.id.btn_play_video).setOnClickListener(this);
        getArguments().getBoolean(KEY_AUTO_PLAY);

        // The play button and all five share buttons use this fragment as listener, so onClick
        // decides what each tap does.
        v.findViewById(R.id.btn_share_fb).setOnClickListener(this);
        v.findViewById(R.id.btn_share_youtube).setOnClickListener(this);
        v.findViewById(R.id.btn_share_insta).setOnClickListener(this);
        v.findViewById(R.id.btn_share_twitter).setOnClickListener(this);
        v.findViewById(R.id.btn_share_other).setOnClickListener(this);
    }

    /**
     * setPackage limits the chooser to the given app package. FLAG_ACTIVITY_NEW_TASK on both
     * intents allows starting from a Context that is not an activity.
     */
    public void shareToApp(Context c, String packageName) {

        // Each call builds a new intent aimed at one package; if that app cannot take it, the
        // chooser has no target to offer.
        Intent videoShare = new Intent(Intent.ACTION_SEND);
        videoShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        videoShare.setPackage(packageName);
        videoShare.setType("video/*");
        videoShare.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getFileUri(c, new File(videoPath)));
        // The chooser runs on the given Context c, not on the fragment, which is why it also needs
        // the new-task flag.
        c.startActivity(Intent.createChooser(videoShare, getString(R.string.share)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }


    @Override
    protected void navigateBack() {
        // When hosted by SaveActivity, back closes the whole activity instead of going back within
        // it.
        if (requireActivity() instanceof SaveActivity) {
            requireActivity().finish();
        } else {
            super.navigateBack();
        }
    }

    @Override
    public void onClick(View v) {
        // Views not listed in this switch do nothing, so a new button also needs a case here.
        switch (v.getId()) {
            case R.id.btn_play_video:
                Analytics.logEvent("key_play_video");
                Intent intent = new Intent(requireActivity(), ExoPlayerActivity.class);
                // ExoPlayerActivity receives the path and title under the same keys this fragment
                // uses for its own arguments.
                intent.putExtra("video_path", videoPath);
                intent.putExtra("video_title", videoTitle);
                startActivity(intent);
                break;
            case R.id.btn_share_fb:
                // The four app buttons differ only in the package name they pass to shareToApp.
                shareToApp(requireContext(), "com.facebook.katana");
                break;
            case R.id.btn_share_youtube:
                shareToApp(requireContext(), "com.google.android.youtube");
                break;
            case R.id.btn_share_insta:
                shareToApp(requireContext(), "com.instagram.android");
                break;
            case R.id.btn_share_twitter:
                shareToApp(requireContext(), "com.twitter.android");
                break;
            case R.id.btn_share_other:
                shareVideo();
                break;
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_player, container, false);
    }

    @Override
    public void onStop() {
        // Nothing is paused or released here; all stop handling is left to the superclass.
        super.onStop();
    }
}
