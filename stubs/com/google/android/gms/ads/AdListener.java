package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK listener: the stand-in loads call onAdFailedToLoad. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
