package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the Google Mobile Ads SDK rewarded ad (19.x API). No ad is served: a load ends in
 * onRewardedAdFailedToLoad, posted on the main looper, nothing is shown and no reward is earned.
 */
public class RewardedAd {
    private final InterstitialAd ad;

    public RewardedAd(Context context, String adUnitId) {
        ad = new InterstitialAd(context);
        ad.setAdUnitId(adUnitId);
    }

    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                callback.onRewardedAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                callback.onRewardedAdFailedToLoad(error);
            }
        });
        ad.loadAd(request);
    }

    public boolean isLoaded() {
        return ad.isLoaded();
    }

    /** Shows a loaded ad; none is ever loaded here, so the callback is never called. */
    public void show(Activity activity, RewardedAdCallback callback) {
        ad.show();
    }
}
