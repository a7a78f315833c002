/*
 * Receives the two outcomes of a shown rewarded ad.
 */
package common;

/**
 * Told when a rewarded ad grants its reward and when it is dismissed.
 */
public interface RewardCallback {
    void onRewardGranted(RewardEvent event);

    void onRewardAdDismissed();
}
