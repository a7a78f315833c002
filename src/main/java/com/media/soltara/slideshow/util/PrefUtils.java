/*
 * Every accessor goes through prefs, which fetches the default SharedPreferences for the given
 * context. The typed getters return the stated default whenever a key is absent, and the setters
 * write with apply. The named getters and setters each pair one key with its built-in default, so
 * callers pass neither.
 */
package com.media.soltara.slideshow.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.media.soltara.slideshow.model.MediaFile;

/**
 * The app's settings, in the default shared preferences under the keys of PreferenceKeys. Each
 * default is a value of the matching settings array (res/values/arrays.xml).
 */
public class PrefUtils {
    /**
     * The bitrate default is read in the current encoder's unit: 8 Mbps with the hardware encoder,
     * 0.8 Mbps with x264.
     */
    private static final int DEFAULT_VIDEO_BITRATE = 8;
    private static final int DEFAULT_VIDEO_ENCODER = 0;
    private static final int DEFAULT_VIDEO_FRAME_RATE = 30;
    private static final int DEFAULT_TRANSITION_DURATION = 3;
    private static final int DEFAULT_AUDIO_BITRATE = 128;

    /**
     * Package-private, which lets MusicPrefs read its string directly with its own default.
     */
    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // A key stored under another type makes the typed getter throw ClassCastException, as
        // SharedPreferences does.
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    /** The string stored under key, or null. */
    public static String getPreference(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    /** Stores a string; null removes the key. */
    public static void setPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** In whole Mbps under the hardware encoder, in tenths of a Mbps under x264. */
    public static int getVideoBitrate(Context context) {
        // The value returned is not checked against the bitrate arrays, so an unlisted number
        // reaches callers as stored.
        return getInt(context, PreferenceKeys.PREF_VIDEO_BITRATE, DEFAULT_VIDEO_BITRATE);
    }

    public static void setVideoBitrate(Context context, int bitrate) {
        putInt(context, PreferenceKeys.PREF_VIDEO_BITRATE, bitrate);
    }

    /** 0 is the hardware encoder, 1 is x264. */
    public static int getVideoEncoder(Context context) {
        // The stored value is not limited to 0 or 1.
        return getInt(context, PreferenceKeys.PREF_VIDEO_ENCODER_TYPE, DEFAULT_VIDEO_ENCODER);
    }

    public static void setVideoEncoder(Context context, int encoder) {
        putInt(context, PreferenceKeys.PREF_VIDEO_ENCODER_TYPE, encoder);
    }

    public static int getVideoFrameRate(Context context) {
        return getInt(context, PreferenceKeys.PREF_VIDEO_FRAME_RATE, DEFAULT_VIDEO_FRAME_RATE);
    }

    public static void setVideoFrameRate(Context context, int frameRate) {
        putInt(context, PreferenceKeys.PREF_VIDEO_FRAME_RATE, frameRate);
    }

    /** Seconds each image shows. */
    public static int getTransitionDuration(Context context) {
        return getInt(context, PreferenceKeys.PREF_TRANSITION_DURATION, DEFAULT_TRANSITION_DURATION);
    }

    public static void setTransitionDuration(Context context, int seconds) {
        putInt(context, PreferenceKeys.PREF_TRANSITION_DURATION, seconds);
    }

    /** In kbps. */
    public static int getAudioBitrate(Context context) {
        return getInt(context, PreferenceKeys.PREF_AUDIO_BITRATE, DEFAULT_AUDIO_BITRATE);
    }

    public static void setAudioBitrate(Context context, int kbps) {
        putInt(context, PreferenceKeys.PREF_AUDIO_BITRATE, kbps);
    }

    /** The studio's sort field: 0 by title, 1 by time. */
    public static void setSortField(Context context, int sortField) {
        // Stored as given; nothing checks that it is 0 or 1.
        putInt(context, PreferenceKeys.PREF_SORT_BY, sortField);
    }

    /** The studio's sort direction: 0 ascending, 1 descending. */
    public static void setSortDirection(Context context, int sortDirection) {
        putInt(context, PreferenceKeys.PREF_SORT_ORDER, sortDirection);
    }

    /** Unset, the sort is by time, newest first, as MediaFile starts. */
    public static int getSortField(Context context) {
        return getInt(context, PreferenceKeys.PREF_SORT_BY, MediaFile.SORT_BY_TIME);
    }

    public static int getSortDirection(Context context) {
        return getInt(context, PreferenceKeys.PREF_SORT_ORDER, MediaFile.ORDER_DESCENDING);
    }
}
