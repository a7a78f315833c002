package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's product details (not served). Billing answers unpaid: no
 * stand-in ever queries or creates product details, and nothing unlocks.
 */
public abstract class SkuDetails {
    /**
     * Abstract here; Play Billing's SkuDetails is concrete, built from a JSON string.
     */
    public abstract String getPrice();
}
