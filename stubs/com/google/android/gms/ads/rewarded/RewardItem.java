package com.google.android.gms.ads.rewarded;

/** Stand-in for the Google Mobile Ads SDK type of the same name: see RewardedAd. */
public interface RewardItem {
    String getType();

    int getAmount();
}
