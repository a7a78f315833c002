package com.bsoft.core;

import android.content.Context;

/**
 * Stand-in for the maker's ad library (not served): the same native ad loader as NativeAd, under
 * the name the video player screen uses.
 */
public class NativeAdLoader {
    public static class Builder extends NativeAd.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
