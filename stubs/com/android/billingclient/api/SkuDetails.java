package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's product details (not served). Billing answers unpaid: no
 * stand-in ever queries or creates product details, and nothing unlocks.
 */
public class SkuDetails {
    private final JSONObject details;

    public SkuDetails(String json) throws JSONException {
        this.details = new JSONObject(json);
    }

    public String getPrice() {
        return details.optString("price");
    }
}
