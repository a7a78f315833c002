/*
 * One int setting is read and written here; counting up is left to the caller, which reads, adds
 * one and writes back.
 */
package com.media.soltara.slideshow.util;

import android.content.Context;

/**
 * How many times the app has been opened, kept in the settings under PREF_OPEN_APP_COUNT.
 */
public class LaunchCounter {

    public static int getLaunchCount(Context context) {
        return PrefUtils.getInt(context, PreferenceKeys.PREF_OPEN_APP_COUNT, 0);
    }

    public static void setLaunchCount(Context context, int count) {
        PrefUtils.putInt(context, PreferenceKeys.PREF_OPEN_APP_COUNT, count);
    }
}
