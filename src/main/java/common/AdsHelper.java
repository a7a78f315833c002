/*
 * Keeps one static interstitial: each init replaces it with a new ad for that activity and starts
 * loading it at once.
 */
package common;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * Holds the app's interstitial ad, created and loaded by init and shown through
 * InterstitialAdManager.showInterstitial(getInterstitialAd()).
 */
public class AdsHelper {
    private static InterstitialAd interstitialAd;

    public static void init(Activity activity) {
        interstitialAd = new InterstitialAd(activity);
        // Set before loadAd, because the ad library needs the unit id to request an ad.
        interstitialAd.setAdUnitId(activity.getString(R.string.ad_full_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** The interstitial of the last init, or null before any. */
    public static InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }
}
