package com.bsoft.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's ad library (not served): the process-wide cache of the native ads the
 * splash loads. The Google Mobile Ads stand-in serves none, so the cache stays empty.
 */
public class AdManager {
    private static AdManager instance;

    private final List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void addNativeAd(UnifiedNativeAd nativeAd) {
        nativeAds.add(nativeAd);
    }

    public List<UnifiedNativeAd> getNativeAds() {
        return nativeAds;
    }

    public void release() {
        nativeAds.clear();
    }

    /** Shows the interstitial that InterstitialAdManager holds, if it has loaded. */
    public static void showInterstitial() {
        InterstitialAdManager.showInterstitial(InterstitialAdManager.interstitialAd);
    }
}
