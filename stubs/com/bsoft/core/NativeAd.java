/*
 * Loads one unified native ad through AdLoader; on arrival it replaces the container's views with
 * the inflated layout, then tells the listener, and a failure passes on the SDK error code.
 */
package com.bsoft.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the maker's ad library (not served): loads one native ad through the Google Mobile
 * Ads loader and inflates the given layout into the container when it arrives. That stand-in
 * serves none, so every load ends in onAdFailed.
 */
public class NativeAd {
    private final Context context;
    private final FrameLayout container;
    private final int layout;
    private final String adUnitId;
    private AdListener listener;

    public interface AdListener {
        void onAdFailed(int error);

        void onAdLoaded();
    }

    NativeAd(Builder builder) {
        this.context = builder.context;
        this.container = builder.container;
        this.layout = builder.layout;
        this.adUnitId = builder.adUnitId;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new AdLoader.Builder(context, adUnitId).forUnifiedNativeAd(ad -> {
            container.removeAllViews();
            LayoutInflater.from(context).inflate(layout, container, true);
            if (listener != null) {
                listener.onAdLoaded();
            }
        }).withAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (listener != null) {
                    listener.onAdFailed(error.getCode());
                }
            }
        }).build().loadAds(new AdRequest.Builder().build(), 1);
    }

    public static class Builder {
        private final Context context;
        private FrameLayout container;
        private int layout;
        private String adUnitId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContainer(FrameLayout container) {
            this.container = container;
            return this;
        }

        public Builder setLayout(int layout) {
            this.layout = layout;
            return this;
        }

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public NativeAd build() {
            return new NativeAd(this);
        }
    }
}
