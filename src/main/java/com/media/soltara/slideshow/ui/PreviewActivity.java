/*
 * Runs the slideshow editing preview. It fills a shared render repository with images, restoring
 * them from the database when a draft id arrives. At first layout it sizes a GL surface to the
 * chosen aspect ratio and gives it a VideoRenderer, and a separate MusicPlayer is kept in step
 * with the renderer's progress callbacks. Tabs, fragments and other activities change the shared
 * repository or playlist, and most of those edits end in restartPreview, which seeks the renderer
 * after a short delay and realigns the music. Drafts are written on stop, on the first ratio
 * change and before export, and export passes every setting to SaveActivity as intent extras.
 * Rewarded ads and the premium preference gate the resolution, watermark and fragment unlocks.
 */
package com.media.soltara.slideshow.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.bsoft.core.AdBannerLoader;
import com.bsoft.core.ScreenTracker;
import com.soltara.editimage.activity.EditImageActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.media.soltara.slideshow.MusicPlayer;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.PlaylistManager;
import com.media.soltara.slideshow.TransitionList;
import com.media.soltara.slideshow.model.Clip;
import com.media.soltara.slideshow.model.MediaRecord;
import com.media.soltara.slideshow.model.Music;
import com.media.soltara.slideshow.model.SelectableItem;
import com.media.soltara.slideshow.model.PlaylistItem;
import com.media.soltara.slideshow.model.Thumbnail;
import com.media.soltara.slideshow.model.ExportResolution;
import com.media.soltara.slideshow.util.Logger;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PrefUtils;
import com.media.soltara.slideshow.util.StorageUtil;
import com.videomaker.slideshow.videoeditor.photoeditor.R;
import com.mivitro.core.FrameSpec;
import com.mivitro.core.Playback;
import com.mivitro.core.RenderItem;
import com.mivitro.core.RenderRepository;
import com.mivitro.core.VideoRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.collections.Analytics;
import collections.BlurHelper;
import common.EarnedReward;
import common.FilterAdapter;
import common.FrameAdapter;
import common.ImageAdapter;
import common.MusicAdapter;
import app.collections.OverlayBitmaps;
import common.RewardCallback;
import common.RewardEvent;
import common.RewardListener;
import common.RewardedAdLoadListener;
import common.RewardedAdManager;
import app.collections.SlideshowDatabase;
import common.TrackerProvider;

/**
 * Implements the listener interfaces of the adapters, fragments, renderer playback and reward ads,
 * so all of them call back straight into this activity's fields.
 */
public class PreviewActivity extends AppCompatActivity implements
  ImageAdapter.ImageListener, Playback.PlaybackListener,
  SeekBar.OnSeekBarChangeListener, SelectImagesFragment.OnImagesSelectedListener,
  MusicSelectFragment.MusicSelectListener, View.OnClickListener, FrameAdapter.FrameListener,
  TransitionPreviewFragment.TransitionPreviewListener, SwapImageFragment.SwapListener,
  MusicAdapter.MusicListener, RewardCallback, FilterAdapter.FilterListener {

  /**
   * These values index both tabPanels and tabButtons, so the array order must match.
   */
  private static final int TAB_TIMELINE = 0;
  private static final int TAB_RATIO = 1;
  private static final int TAB_MUSIC = 2;
  /**
   * These two tab indices are public, unlike the others.
   */
  public static final int TAG_FRAME = 3;
  public static final int TAB_BACKGROUND = 4;
  private static final int TAB_FILTER = 5;
  /** The ratioIndex values, in ratioNames order. */
  private static final int RATIO_16_9 = 0;
  private static final int RATIO_4_3 = 1;
  private static final int RATIO_1_1 = 2;

  /**
   * Request code for EditImageActivity, matched in onActivityResult.
   */
  private static final int REQ_IMAGE_EDITOR = 12;
  private static final String TAG = PreviewActivity.class.getSimpleName();
  /**
   * The REWARD_TYPE_ values are stored in rewardAction just before an ad is shown, so the reward
   * callbacks know which unlock to grant.
   */
  private static final int REWARD_TYPE_UNLOCK = 1;
  private static final int REWARD_TYPE_WATERMARK = 2;
  private static final int REWARD_TYPE_FRAME = 3;
  private static final int REQ_BACKGROUND = 13;
  private static final int REWARD_TYPE_BACKGROUND = 4;

  /**
   * Created only inside the first layout callback of the preview view, so it is null until then;
   * the lifecycle methods check for that.
   */
  private VideoRenderer renderer;
  /**
   * Plays the playlist clips apart from the renderer; updateProgress and seekTo keep it aligned
   * with the video position.
   */
  private MusicPlayer musicPlayer;

  /**
   * Static, so it outlives this instance; both exit paths of the exit dialog clear it.
   */
  public static List<Integer> selectedIds = new ArrayList<>();

  /**
   * Static; both exit paths of the exit dialog reset it to false.
   */
  public static boolean hasPendingPreview = false;
  /**
   * Mirrors the play/pause button; onProgress drops renderer ticks while it is false.
   */
  private boolean isPlaying = false;
  /**
   * Set from the renderer's prepare callbacks. While true, edits that would restart the preview
   * are refused with a toast.
   */
  private boolean isPreparing = false;
  /**
   * Index into PlaylistManager of currentTrack; findTrackAt and updateProgress move it.
   */
  private int currentTrackIndex = 0;
  private Clip currentTrack;

  private View rootLayout;
  private GLSurfaceView glView;
  private ProgressBar progressBar;
  private SeekBar seekBar;
  private TextView tvDuration, tvTotalDuration;
  private ImageView playPauseButton;
  private ImageView frameImage;

  private ImageView ratio169Button, ratio43Button, ratio11Button;
  /**
   * One of the RATIO_ constants. It also indexes ratioNames and is sent on to SaveActivity.
   */
  private int ratioIndex = 0;
  private String[] ratioNames = {"16:9", "4:3", "1:1"};

  private int currentImageIndex = 0;
  /**
   * Starts at TAB_TIMELINE, which matches the timeline icon that initViews tints as selected.
   */
  private int currentTab = 0;

  /**
   * Total length taken from the repository once preparation finishes. It stays zero before that,
   * and onVideoPrepared and onProgress return early on zero.
   */
  private long durationMs;

  private ImageAdapter imageAdapter;
  private MusicAdapter musicAdapter;

  private View[] tabPanels;
  private ImageView[] tabButtons;
  /**
   * Chosen export resolution. showResolutionDialog resets it to 720 each time it opens, and the
   * picker overwrites it.
   */
  private int exportResolution = 720;
  /**
   * When null, showRemoveWatermarkDialog shows a no-connection toast instead of a price.
   */
  private SkuDetails watermarkSku;
  private SkuDetails resolutionSku;
  /**
   * -1 means no frame, and renderFrameOverlay then clears the overlay. onCreate reads the intent
   * with default 0, and onFrameSelected maps 0 to -1.
   */
  private int frameResId = -1;
  private TextView addBackgroundButton;
  private TextView tvRatio169;
  private TextView tvRatio43;
  private TextView tvRatio11;
  private TextView tvRatioLabel;

  /**
   * Shown when a resolution unlock is earned and hidden again in startSaveActivity.
   */
  private View waitingLayout;

  /**
   * The last unlock or watermark dialog built. onVideoPrepared keeps the renderer paused while it
   * is showing.
   */
  private AlertDialog alertDialog;

  private FrameLayout adBannerLayout;

  /**
   * Stays null for premium users. After each ad closes it is replaced with a new instance that
   * starts loading.
   */
  private RewardedAdManager rewardedAd;

  /**
   * Chooses the branch in both reward callback pairs.
   */
  private int rewardAction = 0;

  private TextView[] ratioTextViews;
  /**
   * Starts from the preference and the intent. It is sent to SaveActivity inverted, as
   * has_watermark.
   */
  private boolean watermarkRemoved = false;

  /**
   * Cleared again once an unlock ad closes and the export is scheduled, so later resolution
   * dialogs lock higher entries again unless the preference unlocks them.
   */
  private boolean resolutionUnlocked = false;

  /**
   * Reward and close callbacks passed to rewardedAd.show. They mirror onRewardGranted and
   * onRewardAdDismissed further down, with rewardAction choosing the branch.
   */
  private RewardListener rewardListener = new RewardListener() {

    private void startExport() {
      startSaveActivity(exportResolution);
    }

    @Override
    public void onUserEarnedReward(@NonNull EarnedReward reward) {
      Logger.logWarning("xxx onUserEarnedReward  ");
      // The unlock branch only sets the flag and shows the waiting overlay; the export itself
      // starts when the ad closes.
      switch (rewardAction) {
        case REWARD_TYPE_UNLOCK:
          resolutionUnlocked = true;
          waitingLayout.setVisibility(View.VISIBLE);
          break;
        case REWARD_TYPE_WATERMARK:
          watermarkRemoved = true;
          findViewById(R.id.remove_watermark).setVisibility(View.GONE);
          break;
        // The fragment only marks its change as pending here; onAdClosed applies it once the ad is
        // gone.
        case REWARD_TYPE_FRAME: {
          Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
          if (fragment instanceof TransitionPreviewFragment) {
            TransitionPreviewFragment transitionPreviewFragment = (TransitionPreviewFragment) fragment;
            transitionPreviewFragment.markPendingApply();
          }
        }
        break;
        case REWARD_TYPE_BACKGROUND: {
          Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
          if (fragment instanceof TransitionPreviewFragment) {
            TransitionPreviewFragment transitionPreviewFragment = (TransitionPreviewFragment) fragment;
            transitionPreviewFragment.unlockDuration();
          }
        }
        break;
      }
    }

    @Override
    public void onAdClosed() {
      super.onAdClosed();
      // Starts loading a new ad straight away for the next request.
      rewardedAd = createRewardedAd();
      switch (rewardAction) {
        case REWARD_TYPE_UNLOCK:
          if (resolutionUnlocked) {
            // Exports after 200 ms and then clears the flag, so this unlock covers this export
            // only.
            new Handler().postDelayed(this::startExport, 200);
            resolutionUnlocked = false;
          }
          break;
        case REWARD_TYPE_FRAME:
        case REWARD_TYPE_BACKGROUND: {
          Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
          if (fragment instanceof TransitionPreviewFragment) {
            TransitionPreviewFragment transitionPreviewFragment = (TransitionPreviewFragment) fragment;
            transitionPreviewFragment.applyPendingChanges();
          }
        }
        break;
      }
    }
  };

  /**
   * Set once the renderer exists. The banner listener re-fits the preview only after this point.
   */
  private boolean previewReady = false;

  /**
   * Size of the preview's parent area as measured at first layout; layoutPreview fits the preview
   * inside it.
   */
  private int containerWidth;
  private int containerHeight;
  /**
   * Current preview size. It sizes the renderer, the frame overlay bitmap and renderer.resize.
   */
  private int previewWidth;
  private int previewHeight;
  private ImageView backgroundImage;
  private String backgroundImagePath = null;
  /**
   * Blur radius for the background. 25 is the default and is restored when the background is
   * removed.
   */
  private int blurRadius = 25;

  /**
   * Taken from the intent. When false, the first prepared video stays paused, and onVideoPrepared
   * then sets it back to true.
   */
  private boolean autoPlay = true;
  /**
   * 0 means a slideshow not yet saved; saveDraft stores the database id on first insert.
   */
  private int draftId = 0;

  /**
   * Set when onCreate returns early. onStop then skips pausing and saving, because views and
   * player were never created.
   */
  private boolean loadFailed = false;
  private boolean isResumed;
  /**
   * Set false by the exit path that deletes the draft, so onStop does not write it again.
   */
  private boolean saveDraftOnStop = true;
  /**
   * Set once an export or a save-and-exit has already written the draft, so onStop skips another
   * save.
   */
  private boolean isExporting = false;

  /**
   * Makes only the first accepted ratio change save the draft beforehand.
   */
  private boolean firstRatioChange = true;
  /**
   * Ensures the banner re-fit in initAdBanner is registered only once.
   */
  private boolean adBannerShown = false;
  private FilterAdapter filterAdapter;
  private int filterId = 0;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Check if opening from draft
    Intent intent = getIntent();
    // A positive draft id restores images and music from the database into the shared singletons,
    // replacing whatever the render repository held.
    draftId = intent.getIntExtra("draft_id", 0);
    if (draftId > 0) {
      List<Thumbnail> effects = SlideshowDatabase.getInstance(this).getEffectsByDraft(draftId);
      // Fewer than two stored effects counts as missing source media. The dialog's button finishes
      // the activity, and onCreate returns before any view is set up.
      if (effects.isEmpty() || effects.size() == 1) {
        loadFailed = true;
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
          .setTitle(R.string.error)
          .setMessage(R.string.msg_missing_original_video)
          .setCancelable(false)
          .setPositiveButton(R.string.go_back, this::onMissingVideoExit)
          .show();
        return;
      }
      List<Clip> clips = SlideshowDatabase.getInstance(this).getMusicsByDraft(draftId);
      PlaylistManager.getInstance().setAll(clips);
      // Cleared before the restore so items from an earlier session do not mix with the draft's.
      RenderRepository.getInstance().clear();
      for (Thumbnail effect : effects) {
        Logger.logInfo("aaaaaaaaaaa effect=" + effect.filter);
        RenderRepository.getInstance().add(new RenderItem(effect.path, effect.duration, TransitionList.getTransition(effect.transitionId), effect.filter));
      }
    }

    setContentView(R.layout.activity_preview);
    // Keeps the screen on while previewing.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Watermark and resolution state start from preferences; an intent saying there is no
    // watermark can only turn removal on.
    resolutionUnlocked = MediaUtils.isVideoResolutionUnlocked(this);
    watermarkRemoved = PrefUtils.getBoolean(this, "pref_remove_watermark", false);
    autoPlay = intent.getBooleanExtra("auto_play", true);
    // Square is the default when the intent carries no ratio.
    ratioIndex = intent.getIntExtra("video_ratio", RATIO_1_1);
    frameResId = intent.getIntExtra("frame_res_id", 0);
    if (!watermarkRemoved) {
      watermarkRemoved = !intent.getBooleanExtra("has_watermark", true);
    }
    backgroundImagePath = intent.getStringExtra("background_image_path");
    blurRadius = intent.getIntExtra("radius_blur", 25);
    // A background path whose file no longer exists is dropped, so the renderer and thumbnail get
    // no background.
    if (!TextUtils.isEmpty(backgroundImagePath)) {
      File f = new File(backgroundImagePath);
      if (!f.exists()) {
        backgroundImagePath = null;
      }
    }

    // With no images at all, the activity shows an error and returns; loadFailed then keeps onStop
    // away from the uninitialized state.
    if (RenderRepository.getInstance().getItems().isEmpty()) {
      loadFailed = true;
      findViewById(R.id.progress_bar).setVisibility(View.GONE);
      new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        .setTitle(R.string.error)
        .setMessage(R.string.msg_preview_video_error)
        .setCancelable(false)
        .setPositiveButton(R.string.go_back, this::onPreviewErrorExit)
        .show();
      return;
    }

    // initAdBanner must run before the first layout, because layoutPreview reads adBannerLayout.
    // The listener that initPlayer registers fires later, after initViews has set frameImage.
    initAdBanner();
    initToolbar();
    initPlayer();
    initViews();

    // Load default music if no draft and no selected music
    if (draftId <= 0 && PlaylistManager.getInstance().isEmpty()) {
      File defaultMusic = new File(MediaUtils.getMusicDir(this), "Default music_1.mp3");
      if (defaultMusic.exists()) {
        long defaultDuration = 105000;
        Clip defaultClip = new Clip("Default music", defaultMusic.getAbsolutePath(), 0, defaultDuration);
        PlaylistManager.getInstance().add(defaultClip);
      }
    }

    // The player is created once the playlist is settled, and loadCurrentTrack points it at the
    // first clip.
    musicPlayer = new MusicPlayer(this);
    loadCurrentTrack();
  }

  private void initAdBanner() {
    adBannerLayout = findViewById(R.id.layout_ad_banner);
    // The banner loads only while MyApplication.appEnabled is true.
    if (MyApplication.appEnabled) {
      AdBannerLoader.create(this, adBannerLayout)
        .setAdUnitId(getString(R.string.ad_banner_id))
        .setListener(new AdBannerLoader.Listener() {
          @Override
          public void onAdLoaded() {
            // A banner that loads before the renderer exists is ignored. The first one loaded
            // afterwards waits for its measured height, then re-fits the preview into the
            // remaining space.
            if (!previewReady) return;
            if (!adBannerShown) {
              adBannerShown = true;
              adBannerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                  // Height stays 0 until the banner is measured, so the listener keeps waiting and
                  // removes itself only after one re-fit.
                  if (adBannerLayout.getHeight() > 0) {
                    layoutPreview();
                    adBannerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                  }
                }
              });
            }
          }

          @Override
          public void onAdFailed(int error) {
          }
        })
        .load();
    }

    // Rewarded ads are prepared only for users without the premium preference.
    if (!PrefUtils.getBoolean(this, "pref_premium", false)) {
      rewardedAd = createRewardedAd();
    }
  }

  /**
   * Builds a manager and starts loading at once; showRewardedAd checks isLoaded before using it.
   */
  private RewardedAdManager createRewardedAd() {
    RewardedAdManager rewardedAdLoader = new RewardedAdManager(this, getString(R.string.ad_rewarded_id));
    rewardedAdLoader.load(new AdRequest.Builder().build(), rewardedAdCallback);
    return rewardedAdLoader;
  }

  /**
   * Load callbacks here only log; showRewardedAd reports failures to the user when an ad is
   * requested.
   */
  private RewardedAdLoadListener rewardedAdCallback = new RewardedAdLoadListener() {
    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
      super.onAdFailedToLoad(adError);
      Logger.logWarning("xxx onRewardedAdFailedToLoad");
    }

    @Override
    public void onRewardedAdFailedToLoad(int errorCode) {
      super.onRewardedAdFailedToLoad(errorCode);
      Logger.logWarning("xxx onRewardedAdFailedToLoad");
    }

    @Override
    public void onAdLoaded() {
      super.onAdLoaded();
      Logger.logWarning("xxx onRewardedAdLoaded");
    }
  };

  private void initPlayer() {
    glView = findViewById(R.id.gl_view);
    // Requests an OpenGL ES 2 context; GLSurfaceView requires this before setRenderer.
    glView.setEGLContextClientVersion(2);
    // Kept over onPause where the device allows, so a return goes on where it paused instead of
    // preparing the current image again.
    glView.setPreserveEGLContextOnPause(true);

    final View previewLayout = findViewById(R.id.preview);
    // The preview's size is known only after layout, so everything that depends on it, the
    // renderer included, is built in this listener.
    previewLayout.getViewTreeObserver().addOnGlobalLayoutListener(
      new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // Removed at once so the setup runs only on the first layout pass.
          previewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

          containerWidth = previewLayout.getWidth();
          containerHeight = previewLayout.getHeight();
          // For square, a size saved by an earlier layoutPreview is reused when both values are
          // positive, which skips the fit computation.
          if (ratioIndex == RATIO_1_1) {
            previewWidth = PrefUtils.getInt(PreviewActivity.this, "preview_video_width", 0);
            previewHeight = PrefUtils.getInt(PreviewActivity.this, "preview_video_height", 0);
            if (previewWidth > 0 && previewHeight > 0) {
              ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) previewLayout.getLayoutParams();
              lp.width = previewWidth;
              lp.height = previewHeight;
              previewLayout.setLayoutParams(lp);
            } else {
              layoutPreview();
            }
          } else {
            layoutPreview();
          }

          // Only positive frame ids draw at startup, and this runs after previewWidth and
          // previewHeight are set, because the overlay bitmap uses them.
          if (frameResId > 0) {
            renderFrameOverlay();
          }

          // The renderer is created at the fitted preview size. setRenderer comes last, after the
          // EGL settings made in initPlayer.
          renderer = new VideoRenderer(PreviewActivity.this, previewWidth, previewHeight);
          renderer.setBackground(backgroundImagePath, blurRadius);
          renderer.bindActivity(PreviewActivity.this);
          glView.setRenderer(renderer);
          previewReady = true;
        }
      });
  }

  /**
   * Fits the largest rectangle of the chosen aspect into the container, minus the height of a
   * visible banner, and applies it to the preview view. Example: a 1080 by 1500 area at 16:9 has
   * 0.72 < 1.78, so the width stays 1080 and the height is (int)(1080 / 1.777…) = 607.
   */
  private void layoutPreview() {
    float aspect;
    switch (ratioIndex) {
      case RATIO_4_3:
        aspect = 4f / 3f;
        break;
      case RATIO_1_1:
        aspect = 1f;
        break;
      default:
        aspect = 16f / 9f;
        break;
    }

    int h = containerHeight;
    // A visible banner takes its height from the space available.
    if (adBannerLayout.getVisibility() == View.VISIBLE) {
      h -= adBannerLayout.getHeight();
    }

    int w = containerWidth;
    // An area wider than the target aspect is limited by height; otherwise it is limited by width.
    if (w * 1.0f / h >= aspect) {
      previewHeight = h;
      previewWidth = (int) (previewHeight * aspect);
    } else {
      previewWidth = w;
      previewHeight = (int) (previewWidth / aspect);
    }

    View previewLayout = findViewById(R.id.preview);
    ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) previewLayout.getLayoutParams();
    lp.width = previewWidth;
    lp.height = previewHeight;
    previewLayout.setLayoutParams(lp);

    // Only the square size is stored, for reuse by initPlayer on a later start.
    if (ratioIndex == RATIO_1_1) {
      PrefUtils.putInt(this, "preview_video_width", previewWidth);
      PrefUtils.putInt(this, "preview_video_height", previewHeight);
    }
  }

  private void initViews() {
    waitingLayout = findViewById(R.id.layout_waiting);
    frameImage = findViewById(R.id.image_frame);
    progressBar = findViewById(R.id.progress_bar);
    playPauseButton = findViewById(R.id.btn_play_pause);

    imageAdapter = new ImageAdapter(this, this);
    RecyclerView rvImages = findViewById(R.id.rv_images);
    rvImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    rvImages.setAdapter(imageAdapter);

    RecyclerView rvFrames = findViewById(R.id.rv_frames);
    FrameAdapter frameAdapter = new FrameAdapter(this, frameResId, this);
    rvFrames.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    rvFrames.setAdapter(frameAdapter);

    RecyclerView rvFilters = findViewById(R.id.rv_filters);
    filterAdapter = new FilterAdapter(this, filterId, this);
    rvFilters.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    rvFilters.setAdapter(filterAdapter);

    // This order must match the TAB_ constants, because selectTab indexes both arrays with them.
    tabPanels = new View[]{
      rvImages,
      findViewById(R.id.layout_ratio),
      findViewById(R.id.layout_music),
      rvFrames,
      findViewById(R.id.layout_background),
      rvFilters
    };

    tvDuration = findViewById(R.id.duration);
    tvTotalDuration = findViewById(R.id.total_duration);
    seekBar = findViewById(R.id.seek_bar);
    // With a maximum of 100, progress is a percent of durationMs throughout.
    seekBar.setMax(100);
    seekBar.setOnSeekBarChangeListener(this);

    ImageView btnTimeline = findViewById(R.id.btn_timeline);
    ImageView btnRatio = findViewById(R.id.btn_ratio);
    ImageView btnMusic = findViewById(R.id.btn_music);
    ImageView btnFrame = findViewById(R.id.btn_frame);
    ImageView btnBackground = findViewById(R.id.btn_background);
    ImageView btnFilter = findViewById(R.id.btn_filter);
    // Same order as tabPanels.
    tabButtons = new ImageView[]{btnTimeline, btnRatio, btnMusic, btnFrame, btnBackground, btnFilter};

    ratio169Button = findViewById(R.id.ratio_16_9);
    ratio43Button = findViewById(R.id.ratio_4_3);
    ratio11Button = findViewById(R.id.ratio_1_1);
    tvRatio169 = findViewById(R.id.tv_ratio_16_9);
    tvRatio43 = findViewById(R.id.tv_ratio_4_3);
    tvRatio11 = findViewById(R.id.tv_ratio_1_1);
    tvRatioLabel = findViewById(R.id.tv_ratio);

    // The timeline icon starts as the selected tab. All ratio icons are reset, and then the
    // current ratio is highlighted below.
    tintIcon(btnTimeline, R.color.colorAccent);
    tintIcon(ratio11Button, R.color.unselected);
    tintIcon(ratio43Button, R.color.unselected);
    tintIcon(ratio169Button, R.color.unselected);
    tvRatioLabel.setText(ratioNames[ratioIndex]);

    switch (ratioIndex) {
      case RATIO_16_9:
        tintIcon(ratio169Button, R.color.colorAccent);
        tintLabel(tvRatio169, getResources().getColor(R.color.colorAccent));
        break;
      case RATIO_4_3:
        tintIcon(ratio43Button, R.color.colorAccent);
        tintLabel(tvRatio43, getResources().getColor(R.color.colorAccent));
        break;
      case RATIO_1_1:
        tintIcon(ratio11Button, R.color.colorAccent);
        tintLabel(tvRatio11, getResources().getColor(R.color.colorAccent));
        break;
    }

    musicAdapter = new MusicAdapter(this);
    RecyclerView rvMusics = findViewById(R.id.rv_musics);
    rvMusics.setLayoutManager(new LinearLayoutManager(this));
    rvMusics.setAdapter(musicAdapter);

    backgroundImage = findViewById(R.id.image_background);
    addBackgroundButton = findViewById(R.id.btn_add_background);

    playPauseButton.setOnClickListener(this);
    btnTimeline.setOnClickListener(this);
    btnRatio.setOnClickListener(this);
    btnMusic.setOnClickListener(this);
    btnFrame.setOnClickListener(this);
    btnBackground.setOnClickListener(this);
    btnFilter.setOnClickListener(this);
    ratio169Button.setOnClickListener(this);
    ratio43Button.setOnClickListener(this);
    ratio11Button.setOnClickListener(this);
    findViewById(R.id.btn_add_music).setOnClickListener(this);
    addBackgroundButton.setOnClickListener(this);
    findViewById(R.id.btn_remove_background).setOnClickListener(this);
    findViewById(R.id.btn_sort).setOnClickListener(this);

    // Controls stay disabled until onVideoPrepared enables them.
    progressBar.setVisibility(View.VISIBLE);
    seekBar.setEnabled(false);
    playPauseButton.setClickable(false);

    // The watermark button listens for clicks only while the watermark is still present.
    if (watermarkRemoved) {
      findViewById(R.id.remove_watermark).setVisibility(View.GONE);
    } else {
      findViewById(R.id.remove_watermark).setOnClickListener(this);
    }

    // Shows an existing background thumbnail; with no path nothing changes.
    updateBackgroundImage();
  }

  private void initToolbar() {
    ImageView btnSettings = findViewById(R.id.iv_setting);
    tintIcon(btnSettings, R.color.colorAccent);
    btnSettings.setOnClickListener(this::onSettingsClicked);
    findViewById(R.id.iv_back).setOnClickListener(this::onBackClicked);
    findViewById(R.id.iv_save).setOnClickListener(this::onSaveClicked);
  }

  private void tintLabel(TextView textView, int color) {
    textView.setTextColor(color);
  }

  /**
   * Resets the music to the playlist's first clip. An empty playlist leaves currentTrack and the
   * player as they were.
   */
  private void loadCurrentTrack() {
    if (PlaylistManager.getInstance().size() > 0) {
      currentTrackIndex = 0;
      currentTrack = PlaylistManager.getInstance().get(currentTrackIndex);
      musicPlayer.setMusic(currentTrack);
    }
  }

  @Override
  public void onMusicSelected(Music data, long startTime, long endTime) {
    Clip clip = new Clip(data.title, data.path, startTime, endTime);
    PlaylistManager.getInstance().add(clip);
    musicAdapter.notifyDataSetChanged();
    long seekTo = seekBar.getProgress() * durationMs / 100;
    seekTo(seekTo);
  }

  @Override
  public void onClick(View v) {
    // Ratio buttons restyle only when selectRatio accepted the change.
    switch (v.getId()) {
      case R.id.btn_play_pause:
        togglePlayback();
        break;
      case R.id.btn_timeline:
        selectTab(TAB_TIMELINE);
        break;
      case R.id.btn_ratio:
        selectTab(TAB_RATIO);
        break;
      case R.id.btn_music:
        selectTab(TAB_MUSIC);
        break;
      case R.id.btn_frame:
        selectTab(TAG_FRAME);
        break;
      case R.id.btn_filter:
        selectTab(TAB_FILTER);
        break;
      case R.id.btn_background:
        selectTab(TAB_BACKGROUND);
        break;
      case R.id.ratio_16_9:
        if (selectRatio(RATIO_16_9)) {
          tvRatioLabel.setText(ratioNames[RATIO_16_9]);
          tintIcon(ratio169Button, R.color.orange);
          tintIcon(ratio43Button, R.color.unselected);
          tintIcon(ratio11Button, R.color.unselected);
          tintLabel(tvRatio169, getResources().getColor(R.color.orange));
          tintLabel(tvRatio43, getResources().getColor(R.color.unselected));
          tintLabel(tvRatio11, getResources().getColor(R.color.unselected));
        }
        break;
      case R.id.ratio_4_3:
        if (selectRatio(RATIO_4_3)) {
          tvRatioLabel.setText(ratioNames[RATIO_4_3]);
          tintIcon(ratio169Button, R.color.unselected);
          tintIcon(ratio43Button, R.color.orange);
          tintIcon(ratio11Button, R.color.unselected);
          tintLabel(tvRatio169, getResources().getColor(R.color.unselected));
          tintLabel(tvRatio43, getResources().getColor(R.color.orange));
          tintLabel(tvRatio11, getResources().getColor(R.color.unselected));
        }
        break;
      case R.id.ratio_1_1:
        if (selectRatio(RATIO_1_1)) {
          tvRatioLabel.setText(ratioNames[RATIO_1_1]);
          tintIcon(ratio169Button, R.color.unselected);
          tintIcon(ratio43Button, R.color.unselected);
          tintIcon(ratio11Button, R.color.orange);
          tintLabel(tvRatio169, getResources().getColor(R.color.unselected));
          tintLabel(tvRatio43, getResources().getColor(R.color.unselected));
          tintLabel(tvRatio11, getResources().getColor(R.color.orange));
        }
        break;
      case R.id.btn_add_music:
        // Each overlay screen is opened with playback paused; the fragments go on the back stack,
        // so Back returns here.
        pausePlayback();
        showFragment(R.id.main_layout, MusicSelectFragment.newInstance());
        trackScreenView();
        break;
      case R.id.btn_add_background: {
        pausePlayback();
        Intent intent = new Intent(this, SelectBackgroundActivity.class);
        startActivityForResult(intent, REQ_BACKGROUND);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        trackScreenView();
      }
      break;
      case R.id.btn_remove_background:
        // Removing the background is refused while the video is preparing.
        if (isPreparing) {
          Toast.makeText(this, R.string.msg_video_preparing, Toast.LENGTH_SHORT).show();
          return;
        }
        backgroundImage.setImageBitmap(null);
        findViewById(R.id.remove_background).setVisibility(View.GONE);
        addBackgroundButton.setText(R.string.add_background);
        backgroundImagePath = null;
        // Resets the blur to 25 both here and in the renderer, then restarts from the first image.
        blurRadius = 25;
        renderer.setBackground(null, 25);
        restartPreview(0);
        break;
      case R.id.remove_watermark:
        pausePlayback();
        showRemoveWatermarkDialog();
        break;
      case R.id.btn_sort:
        pausePlayback();
        showFragment(R.id.main_layout, new SwapImageFragment());
        trackScreenView();
        break;
    }
  }

  @Override
  public void onPrepareStarted() {
    isPreparing = true;
    runOnUiThread(this::onPreparing);
  }

  @Override
  public void onPrepareFinished() {
    isPreparing = false;
    runOnUiThread(this::onVideoPrepared);
  }

  /**
   * Runs on the UI thread once the renderer has prepared. It enables the controls, shows the
   * position, then either autoplays or keeps the renderer paused.
   */
  private void onVideoPrepared() {
    durationMs = RenderRepository.getInstance().getTotalDuration();
    // A zero total leaves the loading state on screen.
    if (durationMs == 0) {
      return;
    }
    tvTotalDuration.setText(MediaUtils.formatDuration(durationMs));
    progressBar.setVisibility(View.GONE);
    seekBar.setEnabled(true);
    playPauseButton.setClickable(true);
    long position = renderer.getPosition();
    // Percent of the total: position 12000 of 30000 gives progress 40.
    int progress = (int) (position * 100 / durationMs);
    seekBar.setProgress(progress);
    tvDuration.setText(MediaUtils.formatDuration(position));
    // Keep the renderer paused while a dialog is on screen
    if (alertDialog != null && alertDialog.isShowing()) {
      renderer.pause();
      return;
    }
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
    // Autoplays only when no fragment covers the main layout and the activity is started.
    // Otherwise it pauses, and autoPlay goes back to true so a false intent value affects only the
    // first preparation.
    if (autoPlay && fragment == null && isResumed) {
      isPlaying = true;
      renderer.play();
      musicPlayer.play();
      playPauseButton.setImageResource(R.drawable.ic_pause);
      return;
    }
    renderer.pause();
    autoPlay = true;
  }

  private void onPreparing() {
    isPlaying = false;
    progressBar.setVisibility(View.VISIBLE);
    seekBar.setEnabled(false);
    playPauseButton.setClickable(false);
  }

  @Override
  public void onImageSelected(int index) {
    pausePlayback();
    currentImageIndex = index;
    showFragment(R.id.main_layout, SelectImagesFragment.newInstance(SelectImagesFragment.TYPE_SELECT, currentImageIndex + 1));
    trackScreenView();
  }

  /**
   * After the renderer completes, playback starts over from the first clip and the music goes back
   * to the first track; otherwise both resume where they were paused.
   */
  private void togglePlayback() {
    if (isPlaying) {
      pausePlayback();
    } else {
      if (renderer.isCompleted()) {
        renderer.seekToClip(0);
        loadCurrentTrack();
      } else {
        renderer.resume();
        musicPlayer.play();
      }
      playPauseButton.setImageResource(R.drawable.ic_pause);
      isPlaying = true;
    }
  }

  /**
   * Does nothing when already paused, so callers can call it without checking state first.
   */
  private void pausePlayback() {
    if (isPlaying) {
      renderer.pause();
      musicPlayer.pause();
      playPauseButton.setImageResource(R.drawable.ic_play);
      isPlaying = false;
    }
  }

  @Override
  public void onProgress(long positionMs) {
    if (!isPlaying) {
      return;
    }

    if (positionMs == 0 || durationMs == 0) {
      return;
    }

    if (positionMs > durationMs) {
      positionMs = durationMs;
    }

    // Copied into a final local for the lambda.
    long finalTime = positionMs;
    runOnUiThread(() -> updateProgress(finalTime));
  }

  @Override
  public void onPlaybackStarted() {

  }

  @Override
  public void onMusicRemoved(int position) {
    if (position < 0) {
      return;
    }

    PlaylistManager.getInstance().removeAt(position);
    musicAdapter.notifyItemRemoved(position);

    pausePlayback();

    if (PlaylistManager.getInstance().size() == 0) {
      currentTrack = null;
      musicPlayer.release();
    } else {
      long seekTo = seekBar.getProgress() * durationMs / 100;
      seekTo(seekTo);
    }
  }

  @Override
  public void onCancel() {
    applyPremiumState();
  }

  @Override
  public void applyAllDurationsAndTransitions() {
    RenderItem item = RenderRepository.getInstance().getItem(currentImageIndex);
    RenderRepository.getInstance().applyToAll(item);
    imageAdapter.notifyDataSetChanged();
    new Handler().postDelayed(this::restartAtCurrentImage, 200);
    applyPremiumState();
  }

  @Override
  public void applyAllDurations() {
    RenderItem item = RenderRepository.getInstance().getItem(currentImageIndex);
    RenderRepository.getInstance().setDurationForAll(item.duration);
    imageAdapter.notifyDataSetChanged();
    new Handler().postDelayed(this::restartAfterDurationsChange, 200);
    applyPremiumState();
  }

  @Override
  public void applyAllTransitions() {
    RenderItem item = RenderRepository.getInstance().getItem(currentImageIndex);
    RenderRepository.getInstance().setTransitionForAll(item.transition);
    imageAdapter.notifyDataSetChanged();
    new Handler().postDelayed(this::restartAfterTransitionsChange, 200);
    applyPremiumState();
  }

  @Override
  public void applyToCurrentClip() {
    imageAdapter.notifyItemChanged(currentImageIndex);
    new Handler().postDelayed(this::restartAfterClipChange, 200);
    applyPremiumState();
  }

  /**
   * Runs on the UI thread for each progress tick. The seek bar shows timeMs as a percent of
   * durationMs. The music is switched when its position reaches the current track's endTime,
   * comparing whole thousands, so 105400 against 105000 already counts as reached.
   */
  private void updateProgress(long timeMs) {
    int progress = (int) (timeMs * 100 / durationMs);
    seekBar.setProgress(progress);
    tvDuration.setText(MediaUtils.formatDuration(timeMs));
    if (currentTrack != null && (musicPlayer.getCurrentPosition() / 1000) >= (currentTrack.endTime / 1000)) {
      // Moves to the next playlist clip: the player is released and loaded with it before playing.
      currentTrackIndex++;

      if (currentTrackIndex < PlaylistManager.getInstance().size()) {
        currentTrack = PlaylistManager.getInstance().get(currentTrackIndex);

        musicPlayer.release();

        // Chuẩn bị lại url mới
        musicPlayer.setMusic(currentTrack);

        musicPlayer.play();
      } else {
        // At the last clip the index is put back. The clip is reloaded if it completed, or rewound
        // to 0 otherwise, so the music loops on the final track while the video continues.
        currentTrackIndex--;
        if (musicPlayer.isCompleted()) {
          // Chuẩn bị lại url.
          musicPlayer.setMusic(currentTrack);
        } else {
          musicPlayer.pause();
          musicPlayer.seekTo(0);
        }
        musicPlayer.play();
      }
    }
  }

  @Override
  public void onPlaybackEnded() {
    runOnUiThread(this::onPlaybackStopped);
  }

  /**
   * UI-thread half of onPlaybackEnded: the music stops and the button shows play. The renderer
   * then reports isCompleted, which togglePlayback uses to restart.
   */
  private void onPlaybackStopped() {
    isPlaying = false;
    musicPlayer.pause();
    playPauseButton.setImageResource(R.drawable.ic_play);
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Shows the time under the thumb: progress 40 of 30000 ms shows 12000. The renderer is not
    // moved until the touch ends.
    long timeMs = seekBar.getProgress() * durationMs / 100;
    tvDuration.setText(MediaUtils.formatDuration(timeMs));
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // The renderer seek is posted 100 ms later, while the music seeks at once. Dropping the thumb
    // at the very end aligns the music with the start of the second-to-last item instead.
    long timeMs = seekBar.getProgress() * durationMs / 100;
    tvDuration.setText(MediaUtils.formatDuration(timeMs));
    pausePlayback();
    new Handler().postDelayed(() -> seekRendererTo(timeMs), 100);
    if (timeMs == durationMs) {
      seekTo(RenderRepository.getInstance().getStartTimeOf(RenderRepository.getInstance().size() - 2));
    } else {
      seekTo(timeMs);
    }
  }


  private void seekRendererTo(long timeMs) {
    renderer.seekToTime(timeMs);
  }

  /**
   * Realigns the music to a video time. It finds the clip that covers timeMs and reloads the
   * player if that clip differs from currentTrack or has a negative id. It then seeks to (time −
   * clip start) modulo the clip duration: with clips of 60000 and 45000, time 70000 lands in clip
   * 1 at offset 10000. An empty playlist releases the player, and the music is left paused.
   */
  private void seekTo(long timeMs) {
    musicPlayer.pause();
    Clip track = findTrackAt(timeMs);
    if (track != null) {
      if (currentTrack == null || track.id < 0 || track != currentTrack) {
        currentTrack = track;
        musicPlayer.release();
        musicPlayer.setMusic(currentTrack);
      }
      long start = PlaylistManager.getInstance().getStartTime(currentTrackIndex);

      musicPlayer.seekTo((int) (timeMs - start) % currentTrack.duration);
    } else {
      musicPlayer.release();
    }
  }

  /**
   * Walks the cumulative clip durations, returns the first clip that ends after timeMs, and sets
   * currentTrackIndex to it. With durations 60000 and 45000, time 70000 fails 70000 < 60000,
   * passes 70000 < 105000, and gives index 1. Times past the whole playlist return the last clip.
   */
  private Clip findTrackAt(long timeMs) {
    if (PlaylistManager.getInstance().size() <= 0) {
      return null;
    }
    int startTime = 0;
    for (int i = 0; i < PlaylistManager.getInstance().size(); i++) {
      startTime += PlaylistManager.getInstance().get(i).duration;
      if (timeMs < startTime) {
        currentTrackIndex = i;
        return PlaylistManager.getInstance().get(i);
      }
      currentTrackIndex = i;
    }
    return PlaylistManager.getInstance().get(currentTrackIndex);
  }

  private void restartFromFirstImage() {
    restartPreview(0);
  }

  /**
   * Returns true only when the ratio actually changed, and the caller uses that to restyle the
   * buttons. The change is refused while preparing, and the first accepted change saves the draft
   * first. Then the preview is refitted, the frame redrawn at the new size, the renderer resized
   * and restarted at the first clip, and the music reset to the first track.
   */
  private boolean selectRatio(int ratioTag) {
    if (ratioIndex == ratioTag) {
      return false;
    }
    if (isPreparing) {
      Toast.makeText(this, R.string.msg_video_preparing, Toast.LENGTH_SHORT).show();
      return false;
    }
    if (firstRatioChange) {
      saveDraft();
      firstRatioChange = false;
    }
    pausePlayback();
    progressBar.setVisibility(View.VISIBLE);
    seekBar.setProgress(0);
    ratioIndex = ratioTag;
    layoutPreview();
    renderFrameOverlay();
    renderer.resize(previewWidth, previewHeight);
    renderer.seekToClip(0);
    loadCurrentTrack();
    return true;
  }


  private void restartAfterFilterChange(int position) {
    restartPreview(position);
  }

  /**
   * Reselecting the current tab is ignored. Icons and panels are indexed by the TAB_ constants,
   * and the ratio label turns orange only on the ratio tab.
   */
  private void selectTab(int tab) {
    if (currentTab == tab) {
      return;
    }
    tvRatioLabel.setTextColor(tab == TAB_RATIO ? getResources().getColor(R.color.orange) : getResources().getColor(R.color.unselected));
    tintIcon(tabButtons[currentTab], R.color.unselected);
    tintIcon(tabButtons[tab], R.color.colorAccent);
    tabPanels[tab].setVisibility(View.VISIBLE);
    tabPanels[currentTab].setVisibility(View.GONE);
    currentTab = tab;
  }

  private void seekRenderer(int clipIndex) {
    renderer.seekToClip(clipIndex);
  }

  @Override
  public void onRatioCleared() {

  }

  /**
   * Replaces whatever fills the container and adds to the back stack; onVideoPrepared autoplays
   * only while this container is empty.
   */
  private void showFragment(int resId, Fragment fragment) {
    getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out).replace(resId, fragment).addToBackStack(null).commit();
  }

  @Override
  public void onSegmentCleared() {
    // Marks the activity as not resumed, which blocks autoplay in onVideoPrepared until onStart or
    // onResume sets the flag again.
    isResumed = false;
  }

  @Override
  public void onTransitionClick(View view, int position) {
    currentImageIndex = position;
    pausePlayback();
    getSupportFragmentManager().beginTransaction()
      .replace(R.id.main_layout, TransitionPreviewFragment.newInstance(ratioIndex, currentImageIndex))
      .addToBackStack(null)
      .commit();
  }

  @Override
  public void onFrameSelected(int frameResId) {
    // A selection of 0 means no frame and is stored as -1.
    if (frameResId == 0) {
      this.frameResId = -1;
    } else {
      this.frameResId = frameResId;
    }
    renderFrameOverlay();
  }

  /**
   * Composes a transparent bitmap the size of the preview. A full overlay is scaled to the whole
   * preview, top and bottom bars are fitted to the width and pinned to their edges, and side bars
   * are fitted to the height. A bottom bar 100 high on a 607-high preview is drawn at y 507.
   * Pieces with an id of 0 or less are skipped.
   */
  private void renderFrameOverlay() {
    if (frameResId != -1) {
      Bitmap bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.argb(0, 0, 0, 0));
      Canvas canvas = new Canvas(bitmap);
      FrameSpec info = FrameSpec.getAll().get(frameResId);

      if (info.fullOverlay > 0) {
        Bitmap overlay = OverlayBitmaps.decodeFullSize(this, info.fullOverlay, previewWidth, previewHeight);
        canvas.drawBitmap(overlay, 0, 0, null);
      }
      if (info.topOverlay > 0) {
        Bitmap topBar = OverlayBitmaps.decodeWidthFit(this, info.topOverlay, previewWidth);
        canvas.drawBitmap(topBar, 0, 0, null);
      }
      if (info.bottomOverlay > 0) {
        Bitmap bottomBar = OverlayBitmaps.decodeWidthFit(this, info.bottomOverlay, previewWidth);
        canvas.drawBitmap(bottomBar, 0, canvas.getHeight() - bottomBar.getHeight(), null);
      }
      if (info.leftOverlay > 0) {
        Bitmap leftBar = OverlayBitmaps.decodeHeightFit(this, info.leftOverlay, previewHeight);
        canvas.drawBitmap(leftBar, 0, 0, null);
      }
      if (info.rightOverlay > 0) {
        Bitmap rightBar = OverlayBitmaps.decodeHeightFit(this, info.rightOverlay, previewHeight);
        canvas.drawBitmap(rightBar, canvas.getWidth() - rightBar.getWidth(), 0, null);
      }
      frameImage.setImageBitmap(bitmap);
    } else {
      frameImage.setImageBitmap(null);
    }
  }

  @Override
  public void onFrameRemoved(int position) {

  }

  @Override
  public void onFilterSelected(int filterId, String filterName) {
    this.filterId = filterId;
    RenderRepository.getInstance().setFilter(filterId);
    int currentIndex = indexAtTime(renderer.getPosition());
    if (currentIndex == -1) {
      return;
    }
    new Handler().postDelayed(() -> restartAfterFilterChange(currentIndex), 200);
  }

  /**
   * Finds the item whose span contains currentTime, each span being an item's duration times 1000.
   * Bounds are inclusive, so a boundary time belongs to the earlier item: durations 3 and 4 give
   * spans 0–3000 and 3000–7000, and 3000 returns 0. An empty repository or a time past the end
   * gives -1.
   */
  public int indexAtTime(long currentTime) {
    if (RenderRepository.getInstance().size() == 0) {
      return -1;
    }
    long startTime = 0;
    for (int i = 0; i < RenderRepository.getInstance().size(); i++) {
      long endTime = RenderRepository.getInstance().getItem(i).duration * 1000L + startTime;
      if (currentTime >= startTime && currentTime <= endTime) {
        return i;
      }
      startTime += RenderRepository.getInstance().getItem(i).duration * 1000L;
    }
    return -1;
  }

  @Override
  public void onFilterCleared() {

  }

  @Override
  public void onImagesSelected(List<PlaylistItem> segments) {
    int imageDuration = PrefUtils.getTransitionDuration(this);
    boolean unlockTransition = MediaUtils.isTransitionUnlocked(this);
    for (int i = segments.size() - 1; i >= 0; i--) {
      RenderRepository.getInstance().add(currentImageIndex + 1, new RenderItem(segments.get(i).name, imageDuration, TransitionList.randomTransition(unlockTransition)));
    }
    imageAdapter.notifyDataSetChanged();
    restartPreview(currentImageIndex);
  }

  @Override
  public void onImagesCleared() {

  }

  @Override
  public void onImageEdit(int position) {
    currentImageIndex = position;
    pausePlayback();
    EditImageActivity.start(this, RenderRepository.getInstance().getItem(position).path, MediaUtils.getImageDir(), MyApplication.appEnabled, REQ_IMAGE_EDITOR);
    trackScreenView();
  }

  @Override
  public void onImageRemoved(int position) {
    if (isPreparing) {
      Toast.makeText(this, R.string.msg_video_preparing, Toast.LENGTH_SHORT).show();
      return;
    }
    if (position < 0 || position >= RenderRepository.getInstance().size()) {
      return;
    }
    if (RenderRepository.getInstance().size() <= 2) {
      Toast.makeText(this, R.string.msg_not_enough_image, Toast.LENGTH_SHORT).show();
      return;
    }
    RenderRepository.getInstance().discardAt(position);
    imageAdapter.notifyItemRemoved(position);
    // When the last item was removed, the row that is now last is redrawn as well.
    if (position == RenderRepository.getInstance().size()) {
      imageAdapter.notifyItemChanged(position - 1);
    }
    int seekIndex;
    // Restarts at the image before the removed one, or at the first image when the first or last
    // was removed: removing index 3 of 6 restarts at 2.
    if (position >= RenderRepository.getInstance().size()) {
      seekIndex = 0;
    } else if (position > 0) {
      seekIndex = position - 1;
    } else {
      seekIndex = 0;
    }
    restartPreview(seekIndex);
  }

  @Override
  public void onBackPressed() {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
    if (fragment instanceof BaseFragment) {
      ((BaseFragment) fragment).navigateBack();
    } else {
      showExitDialog();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      case REQ_IMAGE_EDITOR:
        // The result REQUEST_EDIT_IMAGE carries an edited image path. When the last image was
        // edited, the restart begins one item earlier.
        if (resultCode == EditImageActivity.REQUEST_EDIT_IMAGE) {
          String path = data.getStringExtra("image_output_path");
          RenderRepository.getInstance().getItem(currentImageIndex).path = path;
          imageAdapter.notifyItemChanged(currentImageIndex);
          if (currentImageIndex == RenderRepository.getInstance().size() - 1) {
            currentImageIndex -= 1;
          }
          new Handler().postDelayed(this::restartAfterEdit, 200);
        }
        break;
      case REQ_BACKGROUND:
        // A new background updates the thumbnail and the renderer, then restarts from the first
        // image.
        if (resultCode == Activity.RESULT_OK) {
          backgroundImagePath = data.getStringExtra("background_image_path");
          blurRadius = data.getIntExtra("radius_blur", 25);
          updateBackgroundImage();
          renderer.setBackground(backgroundImagePath, blurRadius);
          restartPreview(0);
        }
        break;
    }
  }

  /**
   * Shows a blurred decode of the background, bounded to 300 by 300, as the thumbnail and switches
   * the button to change with remove visible. With no path the views stay as they are.
   */
  private void updateBackgroundImage() {
    if (TextUtils.isEmpty(backgroundImagePath)) {
      return;
    }
    Bitmap bitmap = OverlayBitmaps.decodeScaled(backgroundImagePath, 300, 300);
    bitmap = BlurHelper.blur(this, bitmap, blurRadius, true);
    backgroundImage.setImageBitmap(bitmap);
    addBackgroundButton.setText(R.string.change);
    findViewById(R.id.remove_background).setVisibility(View.VISIBLE);
  }

  /**
   * Clears each star-based unlock whose stored stamp is at least 600000 behind now, resetting the
   * stamp to 0; after the resolution unlock is cleared, resolutionUnlocked is read again from
   * MediaUtils.
   */
  private void expireUnlocks(long now) {
    if (now - PrefUtils.getLong(this, "pref_unlock_transition_day", 0) >= 600000L) {
      PrefUtils.putBoolean(this, "pref_unlock_transition_by_star", false);
      PrefUtils.putLong(this, "pref_unlock_transition_day", 0);
    }
    if (now - PrefUtils.getLong(this, "pref_unlock_resolution_day", 0) >= 600000L) {
      PrefUtils.putBoolean(this, "pref_unlock_resolution_by_star", false);
      PrefUtils.putLong(this, "pref_unlock_resolution_day", 0);
      resolutionUnlocked = MediaUtils.isVideoResolutionUnlocked(this);
    }
  }

  /**
   * Save keeps the draft and sets isExporting so onStop does not save again. Exit deletes the
   * draft and exported files and turns off the save on stop. Both clear the shared repository, the
   * playlist and the static selection, then finish with RESULT_OK.
   */
  private void showExitDialog() {
    pausePlayback();
    ExitPreviewDialog dialog = ExitPreviewDialog.newInstance(new ExitPreviewDialog.ExitPreviewListener() {
      @Override
      public void onSave() {
        trackScreenView();
        saveDraft();
        isExporting = true;
        RenderRepository.getInstance().clear();
        PlaylistManager.getInstance().clear();
        hasPendingPreview = false;
        selectedIds.clear();
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      }

      @Override
      public void onExit() {
        trackScreenView();
        saveDraftOnStop = false;
        SlideshowDatabase.getInstance(PreviewActivity.this).deleteDraft(draftId);
        MediaUtils.deleteExportedFiles();
        RenderRepository.getInstance().clear();
        PlaylistManager.getInstance().clear();
        hasPendingPreview = false;
        selectedIds.clear();
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
      }
    });
    dialog.show(getSupportFragmentManager(), "dialogExit");
  }

  private void onMissingVideoExit(DialogInterface dialog, int which) {
    finish();
  }

  private void onPreviewErrorExit(DialogInterface dialog, int which) {
    finish();
  }

  private void onBackClicked(View view) {
    onBackPressed();
  }

  private void onSaveClicked(View view) {
    pausePlayback();
    // Requires at least 100 MiB, 104857600 bytes, free on external storage before offering
    // resolutions.
    if (StorageUtil.getExternalAvailableSize() < 100 * 1024 * 1024) {
      Toast.makeText(this, R.string.msg_not_enough_memory, Toast.LENGTH_SHORT).show();
      return;
    }
    showResolutionDialog();
  }

  /**
   * Non-cancelable dialog naming the chosen resolution. Watching an ad sets REWARD_TYPE_UNLOCK, so
   * the reward callbacks unlock and then export.
   */
  private void showUnlockResolutionDialog() {
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_unlock_video_resolution, null);

    TextView tvResolution = dialogView.findViewById(R.id.tv_resolution);
    tvResolution.setText(exportResolution + "p");

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(dialogView);
    builder.setCancelable(false);
    alertDialog = builder.create();
    if (alertDialog.getWindow() != null) {
      alertDialog.getWindow().setWindowAnimations(R.style.DialogFadeAnimation);
    }

    TextView tvPriceUnlock = dialogView.findViewById(R.id.price_unlock_resolution);

    dialogView.findViewById(R.id.btn_cancel).setOnClickListener(this::onCancelClicked);
    dialogView.findViewById(R.id.btn_watch_ads).setOnClickListener(this::onWatchAdsClicked);
    tvPriceUnlock.setOnClickListener(this::onUnlockPriceClicked);
    dialogView.findViewById(R.id.btn_premium).setOnClickListener(this::onPremiumClicked);

    alertDialog.show();
  }

  private void onUnlockPriceClicked(View view) {
    alertDialog.dismiss();
  }

  private void onPremiumClicked(View view) {
    alertDialog.dismiss();
  }

  private void onCancelClicked(View view) {
    alertDialog.dismiss();
  }

  private void onWatchAdsClicked(View view) {
    showRewardedAd(REWARD_TYPE_UNLOCK);
    alertDialog.dismiss();
  }

  private void saveVideoAfterAd() {
    startSaveActivity(exportResolution);
  }

  /**
   * Builds the choices with 720 preselected and as the starting export value. When the encoder
   * preference is 1, only the first three entries are offered. Otherwise every entry is listed,
   * and those above 1080 are locked unless resolutionUnlocked.
   */
  private void showResolutionDialog() {
    int[] values = getResources().getIntArray(R.array.video_resolution_values);
    final List<SelectableItem> resolutions = new ArrayList<>();
    final String[] list = getResources().getStringArray(R.array.video_resolutions);
    exportResolution = 720;
    // This local ratioIndex holds the encoder preference and shadows the aspect-ratio field;
    // callees read the field as this.ratioIndex.
    final int ratioIndex = PrefUtils.getVideoEncoder(this);
    if (ratioIndex == 1) {
      for (int i = 0; i < 3; i++) {
        resolutions.add(new SelectableItem(list[i], values[i], values[i] == 720));
      }
    } else {
      for (int i = 0; i < values.length; i++) {
        final SelectableItem item = new SelectableItem(list[i], values[i], values[i] == 720);
        if (!resolutionUnlocked && values[i] > 1080) {
          item.locked = true;
        }
        resolutions.add(item);
      }
    }
    new PremiumDialog.Builder(this).setTitle(R.string.video_resolution).setItems(resolutions, which -> onResolutionPicked(resolutions, ratioIndex, which)).setPositiveButton(getString(R.string.save), (dialog, which) -> onSaveResolutionPicked(ratioIndex, resolutions, dialog, which)).build().show();
  }

  /**
   * Checks codec support for encoder, aspect, resolution and frame rate. An unsupported choice
   * shows a toast with the resolution's name, found by matching each item's index to
   * exportResolution.
   */
  private void onSaveResolutionPicked(int ratioIndex, List<SelectableItem> resolutions, DialogInterface dialog, int which) {
    int frameRate = PrefUtils.getVideoFrameRate(this);
    if (!ExportResolution.isCodecSupported(ratioIndex, this.ratioIndex, exportResolution, frameRate)) {
      String resolutionName = "";
      for (SelectableItem selectableItem : resolutions) {
        if (selectableItem.index == exportResolution) {
          resolutionName = selectableItem.name;
          break;
        }
      }
      Toast.makeText(this, getString(R.string.msg_cannot_export_video) + " " + resolutionName, Toast.LENGTH_SHORT).show();
      return;
    }
    Analytics.logEvent("key_start_save_video_maker");
    startSaveActivity(exportResolution);
  }

  /**
   * Records the pick. A locked pick the codec supports opens the unlock dialog, while an
   * unsupported one only shows a toast; exportResolution keeps the pick in both cases.
   */
  private void onResolutionPicked(List<SelectableItem> resolutions, int ratioIndex, int which) {
    exportResolution = resolutions.get(which).index;
    if (resolutions.get(which).locked) {
      int frameRate = PrefUtils.getVideoFrameRate(this);
      if (!ExportResolution.isCodecSupported(ratioIndex, this.ratioIndex, exportResolution, frameRate)) {
        Toast.makeText(this, getString(R.string.msg_cannot_export_video) + " " + resolutions.get(which).name, Toast.LENGTH_SHORT).show();
        return;
      }
      showUnlockResolutionDialog();
    }
  }

  /**
   * Non-cancelable dialog offering an ad or a price to remove the watermark. Watching the ad sets
   * REWARD_TYPE_WATERMARK for the reward callbacks.
   */
  private void showRemoveWatermarkDialog() {
    pausePlayback();
    View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_remove_watermark, null);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(dialogView);
    builder.setCancelable(false);
    alertDialog = builder.create();
    if (alertDialog.getWindow() != null) {
      alertDialog.getWindow().setWindowAnimations(R.style.DialogSlideAnimation);
    }

    TextView tvPriceWatermark = dialogView.findViewById(R.id.price_watermark);
    if (watermarkSku != null) {
      tvPriceWatermark.setText(watermarkSku.getPrice());
    } else {
      Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    dialogView.findViewById(R.id.btn_cancel).setOnClickListener(this::dismissDialog);
    dialogView.findViewById(R.id.btn_watch_ads).setOnClickListener(this::onWatermarkAdsClicked);
    tvPriceWatermark.setOnClickListener(this::onWatermarkPriceClicked);

    alertDialog.show();
  }

  private void onWatermarkAdsClicked(View view) {
    showRewardedAd(REWARD_TYPE_WATERMARK);
    alertDialog.dismiss();
  }

  private void onWatermarkPriceClicked(View view) {
    alertDialog.dismiss();
  }

  private void dismissDialog(View view) {
    alertDialog.dismiss();
  }

  /**
   * Shows an ad only if one is loaded, remembering the type for the callbacks. Otherwise it shows
   * a toast for a failed load or for no connection, depending on the network.
   */
  public void showRewardedAd(int rewardType) {
    if (rewardedAd != null && rewardedAd.isLoaded()) {
      Logger.logWarning("xxx showRewardedAds");
      rewardAction = rewardType;
      rewardedAd.show(this, rewardListener);
    } else {
      if (MediaUtils.isNetworkConnected(this)) {
        Toast.makeText(this, R.string.msg_load_reward_ad_fail, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
      }
    }
  }

  private void onSettingsClicked(View view) {
    openSettings();
  }

  private void openSettings() {
    pausePlayback();
    // The settings dialog's unlock action opens the resolution unlock dialog.
    VideoSettingsDialog dialog = VideoSettingsDialog.newInstance(this::onSettingsUnlockClicked);
    dialog.show(getSupportFragmentManager(), "dialogSetting");
  }

  private void onSettingsUnlockClicked() {
    showUnlockResolutionDialog();
  }

  /**
   * Saves first so that a new slideshow has a database id to pass, and marks exporting so onStop
   * skips another save. It then hands every render setting over as extras and finishes this
   * screen.
   */
  public void startSaveActivity(int exportResolution) {
    saveDraft();
    isExporting = true;
    Intent intent = new Intent(this, SaveActivity.class);
    intent.putExtra("draft_id", draftId);
    intent.putExtra("video_ratio", ratioIndex);
    intent.putExtra("video_resolution", exportResolution);
    intent.putExtra("frame_res_id", frameResId);
    intent.putExtra("background_image_path", backgroundImagePath);
    intent.putExtra("radius_blur", blurRadius);
    intent.putExtra("has_watermark", !watermarkRemoved);
    startActivity(intent);
    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    waitingLayout.setVisibility(View.GONE);
    finish();
  }

  public void trackScreenView() {
    if (MyApplication.appEnabled) {
      ScreenTracker.trackScreen(TrackerProvider.getTracker());
    }
  }

  /**
   * INVISIBLE keeps the surface's layout space, so the preview does not shift.
   */
  public void setPreviewVisible(boolean visible) {
    if (visible) {
      glView.setVisibility(View.VISIBLE);
    } else {
      glView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Refused while preparing. It pauses, posts the renderer seek to startIndex 100 ms later, and at
   * once aligns the music with that item's start time in the repository.
   */
  private void restartPreview(int startIndex) {
    if (isPreparing) {
      Toast.makeText(this, R.string.msg_video_preparing, Toast.LENGTH_SHORT).show();
      return;
    }
    pausePlayback();
    new Handler().postDelayed(() -> seekRenderer(startIndex), 100);
    seekTo(RenderRepository.getInstance().getStartTimeOf(startIndex));
  }

  private void restartAfterEdit() {
    restartPreview(currentImageIndex);
  }

  private void restartAfterClipChange() {
    restartPreview(currentImageIndex);
  }

  private void restartAfterTransitionsChange() {
    restartPreview(currentImageIndex);
  }

  private void restartAtCurrentImage() {
    restartPreview(currentImageIndex);
  }

  private void restartAfterDurationsChange() {
    restartPreview(currentImageIndex);
  }

  /**
   * Writes the draft row, then every item and clip. An existing draft is updated and its old
   * effects and music deleted first, so rows are replaced rather than duplicated; a new draft is
   * inserted and its id kept for later saves. The first image's path is the thumbnail, and an
   * empty repository writes nothing.
   */
  private void saveDraft() {
    if (RenderRepository.getInstance().getItems().isEmpty()) {
      return;
    }
    String thumb = RenderRepository.getInstance().getItem(0).path;
    MediaRecord draft = new MediaRecord(draftId, ratioIndex, durationMs, frameResId, backgroundImagePath, blurRadius, thumb, System.currentTimeMillis());
    if (draftId > 0) {
      SlideshowDatabase.getInstance(this).updateDraft(draft);
      SlideshowDatabase.getInstance(this).deleteEffectsByDraft(draftId);
      SlideshowDatabase.getInstance(this).deleteMusicsByDraft(draftId);
    } else {
      draftId = (int) SlideshowDatabase.getInstance(this).insertDraft(draft);
    }
    for (RenderItem item : RenderRepository.getInstance().getItems()) {
      Thumbnail effect = new Thumbnail(0, draftId, item.transition.id, item.path, item.duration, item.effect);
      SlideshowDatabase.getInstance(this).insertEffect(effect);
    }
    for (Clip clip : PlaylistManager.getInstance().getClips()) {
      // Each clip's draftId is set in place on the playlist's clips before insert.
      clip.draftId = draftId;
      SlideshowDatabase.getInstance(this).insertMusic(clip);
    }
  }

  /**
   * With the premium preference set, hides the watermark and banner, marks resolution and
   * watermark unlocked, and clears appEnabled, which trackScreenView checks.
   */
  public void applyPremiumState() {
    if (PrefUtils.getBoolean(this, "pref_premium", false)) {
      findViewById(R.id.remove_watermark).setVisibility(View.GONE);
      adBannerLayout.setVisibility(View.GONE);
      resolutionUnlocked = true;
      watermarkRemoved = true;
      MyApplication.appEnabled = false;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Lets onVideoPrepared autoplay again after onSegmentCleared or a stop.
    isResumed = true;
  }

  @Override
  protected void onStop() {
    // After a failed load only the super call runs.
    if (loadFailed) {
      super.onStop();
      return;
    }
    isResumed = false;
    pausePlayback();
    // Skipped when the user exited without saving or when an export or save-and-exit already saved
    // the draft.
    if (saveDraftOnStop && !isExporting) {
      saveDraft();
    }
    super.onStop();
  }

  @Override
  protected void onResume() {
    isResumed = true;
    super.onResume();
    // The surface view gets its renderer at the first layout; before that it has nothing to resume.
    if (renderer != null) {
      glView.onResume();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (renderer != null) {
      glView.onPause();
    }
  }

  @Override
  protected void onDestroy() {
    // The renderer is null when loading failed or the first layout never happened, the music
    // player when loading failed.
    if (renderer != null) {
      renderer.release();
    }
    if (musicPlayer != null) {
      musicPlayer.release();
    }
    super.onDestroy();
  }

  @Override
  public void onImagesReset() {
    imageAdapter.notifyDataSetChanged();
    new Handler().postDelayed(this::restartFromFirstImage, 200);
  }

  @Override
  public void onRewardGranted(RewardEvent event) {
    switch (rewardAction) {
      case REWARD_TYPE_UNLOCK:
        resolutionUnlocked = true;
        waitingLayout.setVisibility(View.VISIBLE);
        break;
      case REWARD_TYPE_WATERMARK:
        watermarkRemoved = true;
        findViewById(R.id.remove_watermark).setVisibility(View.GONE);
        break;
      case REWARD_TYPE_FRAME: {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof TransitionPreviewFragment) {
          TransitionPreviewFragment transitionPreviewFragment = (TransitionPreviewFragment) fragment;
          transitionPreviewFragment.markPendingApply();
        }
      }
      break;
      case REWARD_TYPE_BACKGROUND: {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof TransitionPreviewFragment) {
          TransitionPreviewFragment transitionPreviewFragment = (TransitionPreviewFragment) fragment;
          transitionPreviewFragment.unlockDuration();
        }
      }
      break;
    }
  }

  @Override
  public void onRewardAdDismissed() {
    switch (rewardAction) {
      case REWARD_TYPE_UNLOCK:
        if (resolutionUnlocked) {
          new Handler().postDelayed(this::saveVideoAfterAd, 200);
          resolutionUnlocked = false;
        }
        break;
      case REWARD_TYPE_FRAME:
      case REWARD_TYPE_BACKGROUND: {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof TransitionPreviewFragment) {
          TransitionPreviewFragment transitionPreviewFragment = (TransitionPreviewFragment) fragment;
          transitionPreviewFragment.applyPendingChanges();
        }
      }
      break;
    }
  }

  /**
   * Tints by color resource id, resolved through ContextCompat, unlike tintLabel, which takes a
   * resolved color.
   */
  private void tintIcon(ImageView imageView, int colorRes) {
    imageView.setColorFilter(ContextCompat.getColor(this, colorRes));
  }
}
