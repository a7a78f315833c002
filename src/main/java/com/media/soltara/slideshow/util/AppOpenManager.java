/*
 * The constructor registers the manager for activity lifecycle callbacks, and from then on it
 * counts started activities. When that count leaves zero, the app has come to the foreground and
 * showAdIfAvailable runs. No ad is ever loaded, so that path only logs and calls the completion
 * listener, once per return to the foreground.
 */
package com.media.soltara.slideshow.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Stand-in for the app-open ad, which the ads stand-in never serves: it follows the app coming to
 * the foreground through the activity lifecycle, finds no ad to show, and tells the listener at
 * once that the ad step is over.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    /** True while an app-open ad covers the screen; no ad is ever shown here. */
    public static boolean isShowingAd = false;

    private final String adUnitId;
    /**
     * Activities started and not yet stopped; zero means none is visible.
     */
    private int startedActivities;
    private OnShowAdCompleteListener listener;

    /** Called when the app-open ad step ends, shown or not. */
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    public AppOpenManager(Application application, String adUnitId) {
        this.adUnitId = adUnitId;
        // Registration happens here, so an activity that starts before setOnShowAdCompleteListener
        // is called triggers no completion call.
        application.registerActivityLifecycleCallbacks(this);
    }

    public void setOnShowAdCompleteListener(OnShowAdCompleteListener listener) {
        this.listener = listener;
    }

    /** No app-open ad is ever loaded for the ad unit. */
    public boolean isAdAvailable() {
        return false;
    }

    private void showAdIfAvailable() {
        // Nothing in this class sets isShowingAd to true, so this early return is taken only if
        // other code sets it.
        if (isShowingAd) {
            return;
        }
        Logger.logInfo("no app-open ad for " + adUnitId);
        if (listener != null) {
            listener.onShowAdComplete();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The first started activity brings the app to the foreground.
        if (startedActivities++ == 0) {
            showAdIfAvailable();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Activity A starts (0 to 1, the check runs), B starts (1 to 2), A stops (2 to 1), B stops
        // (1 to 0), and the next start runs the check again.
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
