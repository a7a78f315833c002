/*
 * Base class for load listeners in which every method is an empty default, so subclasses override
 * only the events they need.
 */
package common;

import com.google.android.gms.ads.LoadAdError;

/**
 * Listens to a rewarded ad loading. A failed load calls both failure methods: first with the
 * error, then with its code.
 */
public abstract class RewardedAdLoadListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
