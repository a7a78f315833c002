package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK request (19.x API). */
public class AdRequest {
    public static class Builder {
        /**
         * The ID is dropped here; the SDK would mark that device to get test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
