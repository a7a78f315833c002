/*
 * Passes each message to Log.d, so it appears in logcat at debug level under the given tag.
 */
package app.collections;

import android.util.Log;

/**
 * Debug-level logging.
 */
public class DebugLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
