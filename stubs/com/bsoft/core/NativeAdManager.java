package com.bsoft.core;

import android.app.Activity;

/**
 * Stand-in for the maker's ad library (not served): the exit screen's native ad. The Google
 * Mobile Ads stand-in serves none, so there is never an ad to show before leaving, and asking
 * whether to show one lets the app leave at once through its exit callback.
 */
public class NativeAdManager {
    private final Runnable onExit;

    private NativeAdManager(Runnable onExit) {
        this.onExit = onExit;
    }

    public boolean hasNativeAd() {
        return false;
    }

    /** With no native ad loaded there is nothing to show: the exit goes ahead, and false returns. */
    public boolean shouldShowAd() {
        onExit.run();
        return false;
    }

    public static class Builder {
        private final Runnable onExit;

        public Builder(Activity activity, String adUnitId, Runnable onExit) {
            this.onExit = onExit;
        }

        public Builder setAutoLoad(boolean autoLoad) {
            return this;
        }

        public Builder setRetryEnabled(boolean retryEnabled) {
            return this;
        }

        public Builder setPlaceholderVisible(boolean placeholderVisible) {
            return this;
        }

        public NativeAdManager build() {
            return new NativeAdManager(onExit);
        }
    }
}
