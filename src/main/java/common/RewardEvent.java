package common;

/**
 * The event of a granted reward, handed to RewardCallback.onRewardGranted; the callback reads
 * nothing from it.
 */
public class RewardEvent {
}
