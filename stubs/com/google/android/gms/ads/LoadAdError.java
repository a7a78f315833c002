package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Google Mobile Ads SDK error type. NO_FILL is what every stand-in load ends in;
 * {@link #post} delivers a failure on the main looper, as the SDK does.
 */
public class LoadAdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;

    public LoadAdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    interface Receiver {
        void onFailed(LoadAdError error);
    }

    static void post(Receiver receiver) {
        new Handler(Looper.getMainLooper()).post(
                () -> receiver.onFailed(new LoadAdError(ERROR_CODE_NO_FILL)));
    }
}
