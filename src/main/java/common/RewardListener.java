/*
 * Base class for show listeners: only the reward is required, and closing does nothing by default.
 */
package common;

import androidx.annotation.NonNull;

/**
 * Listens to a rewarded ad being shown: the reward earned, then the ad closed.
 */
public abstract class RewardListener {
    public abstract void onUserEarnedReward(@NonNull EarnedReward reward);

    public void onAdClosed() {
    }
}
