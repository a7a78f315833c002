/*
 * Thin static wrappers over android.util.Log; logDebug and logError take the caller's tag, while
 * logInfo and logWarning use TAG.
 */
package com.media.soltara.slideshow.util;

import android.util.Log;

/**
 * The app's log, over android.util.Log. Calls without a tag log under TAG.
 */
public class Logger {
    private static final String TAG = "Slideshow";

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
