/*
 * Builds a Google Mobile Ads adaptive banner as wide as the screen in dp, adds it to the container
 * and passes load success or the error code to the listener.
 */
package com.bsoft.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the maker's ad library (not served): puts a Google Mobile Ads banner into the
 * container. That stand-in serves none, so every load ends in onAdFailed.
 */
public class AdBannerLoader {
    private final Activity activity;
    private final View container;
    private String adUnitId;
    private Listener listener;

    public interface Listener {
        void onAdLoaded();

        void onAdFailed(int error);
    }

    private AdBannerLoader(Activity activity, View container) {
        this.activity = activity;
        this.container = container;
    }

    public static AdBannerLoader create(Activity activity, View container) {
        return new AdBannerLoader(activity, container);
    }

    public AdBannerLoader setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public AdBannerLoader setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void load() {
        AdView adView = new AdView(activity);
        adView.setAdUnitId(adUnitId);
        float density = activity.getResources().getDisplayMetrics().density;
        adView.setAdSize(AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity,
                (int) (activity.getResources().getDisplayMetrics().widthPixels / density)));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (listener != null) {
                    listener.onAdFailed(error.getCode());
                }
            }
        });
        ((ViewGroup) container).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
