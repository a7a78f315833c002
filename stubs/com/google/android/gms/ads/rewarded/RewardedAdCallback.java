package com.google.android.gms.ads.rewarded;

/** Stand-in for the Google Mobile Ads SDK type of the same name: see RewardedAd. */
public abstract class RewardedAdCallback {
    public abstract void onUserEarnedReward(RewardItem reward);

    public void onRewardedAdClosed() {
    }
}
