/*
 * Shows the splash screen while ads load and then replaces itself with HomeFragment. tryOpenHome
 * navigates only when navigationReady is set and adLoadCount has reached MAX_AD_LOADS.
 * navigationReady is set at once when an app-open ad is available on Lollipop or later or fewer
 * than five launches are counted, and otherwise after the interstitial loads or first fails. When
 * an app-open ad completes, the AppOpenManager listener calls scheduleNavigation to try again.
 * Each start also deletes the draft video and bumps the launch counter.
 */
package com.media.soltara.slideshow.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bsoft.core.AdManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.util.AppOpenManager;
import com.media.soltara.slideshow.util.LaunchCounter;
import com.media.soltara.slideshow.util.MediaUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;

public class SplashFragment extends BaseFragment {
    /**
     * Created only from the fifth counted launch on, when no app-open ad is available.
     */
    private InterstitialAd interstitialAd;
    private boolean navigationReady = false;
    /**
     * Raised once per loaded native ad; a native load failure sets it to MAX_AD_LOADS at once.
     */
    private int adLoadCount = 0;
    private static final int MAX_AD_LOADS = 3;

    /**
     * Makes the failure handler act on the first failure only.
     */
    private boolean fullAdFailed = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    protected void initViews(View view) {

    }

    private void onNativeAdLoaded(UnifiedNativeAd nativeAd) {
        AdManager.getInstance().addNativeAd(nativeAd);
        adLoadCount++;
        tryOpenHome();
    }

    /**
     * Navigates only if the fragment is attached, navigationReady is set, and adLoadCount has
     * reached MAX_AD_LOADS; an ad that loads after a failure can take it past. While an app-open
     * ad is showing it returns early, and scheduleNavigation retries after that ad completes.
     */
    private void tryOpenHome() {
        if (isAdded() && navigationReady && adLoadCount >= MAX_AD_LOADS) {
            if (AppOpenManager.isShowingAd) return;
            requireActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.main_layout,
                new HomeFragment()).commitAllowingStateLoss();
            // The interstitial is shown right after the transaction, and not while isPaused is
            // set.
            if (interstitialAd != null && interstitialAd.isLoaded() && !isPaused) {
                interstitialAd.show();
            }
        }
    }

    private void loadNativeAd() {
        new AdLoader.Builder(requireContext(), getString(R.string.ad_native_id)).forUnifiedNativeAd(nativeAd -> {
            onNativeAdLoaded(nativeAd);
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                adLoadCount = MAX_AD_LOADS;
                tryOpenHome();
            }
        }).build().loadAds(new AdRequest.Builder().build(), MAX_AD_LOADS);
    }

    private void scheduleNavigation() {
        // A Handler made this way posts to the looper of the calling thread.
        new Handler().postDelayed(this::tryOpenHome, 300);
    }

    @Override
    public void onDestroy() {
        // Clears the listener so the manager no longer calls scheduleNavigation on a destroyed
        // fragment.
        MyApplication.getAppOpenManager().setOnShowAdCompleteListener(null);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        File draftFile = new File(MediaUtils.getImageDir() + File.separator + "draft_video.mp4");
        if (draftFile.exists()) draftFile.delete();

        MyApplication.getAppOpenManager().setOnShowAdCompleteListener(this::scheduleNavigation);
        loadNativeAd();
        int launchCount = LaunchCounter.getLaunchCount(requireContext());
        if (MyApplication.getAppOpenManager().isAdAvailable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            navigationReady = true;
        } else if (launchCount >= 5) {
            // Reached when no app-open ad is available and at least five launches are counted.
            interstitialAd = new InterstitialAd(requireContext());
            interstitialAd.setAdUnitId(getString(R.string.ad_full_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    navigationReady = true;
                    tryOpenHome();
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    if (!fullAdFailed) {
                        fullAdFailed = true;
                        navigationReady = true;
                        tryOpenHome();
                    }
                }
            });
        } else {
            navigationReady = true;
        }

        // The value read above decides this launch; the stored count is one higher for the next.
        LaunchCounter.setLaunchCount(requireContext(), launchCount + 1);
    }
}
