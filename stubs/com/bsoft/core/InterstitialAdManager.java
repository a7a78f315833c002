package com.bsoft.core;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Stand-in for the maker's ad library (not served): loads an interstitial and shows it once it
 * has loaded. The Google Mobile Ads stand-in never loads one, so nothing shows.
 */
public class InterstitialAdManager {
    static InterstitialAd interstitialAd;

    public static void show(Activity activity, String adUnitId) {
        InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId(adUnitId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ad.show();
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
        interstitialAd = ad;
    }

    public static void showInterstitial(InterstitialAd ad) {
        if (ad != null && ad.isLoaded()) {
            ad.show();
        }
    }

    public static void release() {
        interstitialAd = null;
    }
}
