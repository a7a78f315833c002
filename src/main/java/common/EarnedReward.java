/*
 * An immutable value pair; both fields are final and set only by the constructor.
 */
package common;

/**
 * The reward a rewarded ad grants: its type and amount.
 */
public class EarnedReward {
    public final String type;
    public final int amount;

    public EarnedReward(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }
}
