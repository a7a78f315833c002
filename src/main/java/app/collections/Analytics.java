/*
 * Static helpers that send each event, and at init the app's package name, to Logger as debug
 * lines under one tag. They keep no state and need no call order.
 */
package app.collections;

import android.content.Context;

import com.media.soltara.slideshow.util.Logger;

/**
 * The app's event log. The analytics service it reported to is not part of the build, so events
 * go to the app's log only.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void init(Context context) {
        Logger.logDebug(TAG, "events of " + context.getPackageName());
    }

    public static void logEvent(String event) {
        Logger.logDebug(TAG, event);
    }
}
