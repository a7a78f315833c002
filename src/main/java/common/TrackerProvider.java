/*
 * Hands out one tracker object, created once when the class loads, so every caller receives the
 * same instance.
 */
package common;

/**
 * Stand-in for the holder of the analytics screen tracker: the analytics service is not part of
 * the build, so the tracker is a plain token that ScreenTracker accepts and records nothing with.
 */
public class TrackerProvider {
    private static final Object TRACKER = new Object();

    public static Object getTracker() {
        return TRACKER;
    }
}
