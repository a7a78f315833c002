/*
 * Wraps a single RewardedAd. load passes the request on and translates the ad's load callbacks,
 * isLoaded reports whether show has an ad to present, and show translates the show callbacks. Each
 * call takes its own listener, and the manager keeps no listener between calls.
 */
package common;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Loads and shows one rewarded ad through the Google Mobile Ads rewarded ad, passing its events on
 * to the app's listeners.
 */
public class RewardedAdManager {
    private final RewardedAd rewardedAd;

    public RewardedAdManager(Context context, String adUnitId) {
        rewardedAd = new RewardedAd(context, adUnitId);
    }

    public void load(AdRequest request, RewardedAdLoadListener listener) {
        rewardedAd.loadAd(request, new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                listener.onAdLoaded();
            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError error) {
                listener.onAdFailedToLoad(error);
                // The code goes to the second method after the error itself, so a listener that
                // needs only the code can override just that method.
                listener.onRewardedAdFailedToLoad(error.getCode());
            }
        });
    }

    public boolean isLoaded() {
        return rewardedAd.isLoaded();
    }

    public void show(Activity activity, RewardListener listener) {
        rewardedAd.show(activity, new RewardedAdCallback() {
            @Override
            public void onUserEarnedReward(RewardItem reward) {
                // The reward's type and amount go into a new EarnedReward, so listeners see the
                // app's own type rather than RewardItem.
                listener.onUserEarnedReward(new EarnedReward(reward.getType(), reward.getAmount()));
            }

            @Override
            public void onRewardedAdClosed() {
                listener.onAdClosed();
            }
        });
    }
}
