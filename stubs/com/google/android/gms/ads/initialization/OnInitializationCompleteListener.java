package com.google.android.gms.ads.initialization;

/** Stand-in for the Google Mobile Ads SDK type of the same name: see MobileAds. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
