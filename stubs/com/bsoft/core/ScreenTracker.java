package com.bsoft.core;

/**
 * Stand-in for the maker's screen-view analytics (not served): analytics is not rebuilt, and no
 * screen view is recorded or sent.
 */
public class ScreenTracker {
    public static void trackScreen(Object tracker) {
    }
}
