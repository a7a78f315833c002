/*
 * Hosts the app's screens as fragments inside R.id.main_layout and chooses the first one in
 * onCreate: home, home with SaveActivity on top, or the splash screen. It also turns results from
 * the image editor into saved media records, routes back presses to the current fragment, and sets
 * up and releases the ad, analytics and native rendering helpers. Every ad display is gated on the
 * shared MyApplication.appEnabled flag. onCreate must run first, because onBackPressed reads the
 * native ad manager that it builds.
 */
package com.media.soltara.slideshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import common.AdsHelper;
import app.collections.Analytics;
import app.collections.SlideshowDatabase;

import com.bsoft.core.AdManager;
import com.bsoft.core.InterstitialAdManager;
import com.bsoft.core.NativeAdManager;
import com.media.soltara.slideshow.MyApplication;
import com.media.soltara.slideshow.model.MediaFile;
import com.media.soltara.slideshow.util.DocumentUtils;
import com.media.soltara.slideshow.util.Logger;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.SignatureUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;
import com.mivitro.jninative.XRender;
import com.soltara.editimage.activity.EditImageActivity;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    private NativeAdManager nativeAdManager;

    /**
     * Shows an interstitial by its ad unit id from resources, only when ads are enabled; onCreate
     * calls it once, before Analytics and AdsHelper are initialised.
     */
    private void showFullScreenAd() {
        if (MyApplication.appEnabled) {
            InterstitialAdManager.show(
                    MainActivity.this,
                    getString(R.string.ad_full_id)
            );
        }
    }

    /**
     * Unlike showFullScreenAd, this passes the interstitial object held by AdsHelper rather than
     * an ad unit id.
     */
    public void showAd() {
        if (MyApplication.appEnabled) {
            InterstitialAdManager.showInterstitial(AdsHelper.getInterstitialAd());
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logWarning("xxx onActi");
        // REQUEST_EDIT_IMAGE with non-null data is the saved-image result. It returns early, so the
        // requestCode 11 draft reload below never runs for it.
        if (resultCode == EditImageActivity.REQUEST_EDIT_IMAGE && data != null) {
            Analytics.logEvent("key_save_image_edit_photo_success");
            MediaFile mediaItem = new MediaFile();
            mediaItem.path = data.getStringExtra("image_output_path");
            mediaItem.title = data.getStringExtra("image_output_title");
            mediaItem.type = SlideshowDatabase.TYPE_IMAGE;
            // The save time, in milliseconds.
            mediaItem.createdAt = System.currentTimeMillis();


            // The image is recorded in the app database first, then registered through
            // DocumentUtils and confirmed to the user before the preview is shown.
            SlideshowDatabase.getInstance(this).insertVideo(this, mediaItem);
            DocumentUtils.addImageToMediaStore(getContentResolver(), MainActivity.this, mediaItem.path, mediaItem.title);
            Toast.makeText(this, getResources().getString(R.string.save_image_success), Toast.LENGTH_SHORT).show();

            // The fragment is added on top of the current one, not swapped in, and pushed on the
            // back stack, so Back returns to the screen that was showing. A plain commit throws
            // IllegalStateException if state has already been saved, so commitAllowingStateLoss is
            // used; the transaction is lost if the activity is then recreated.
            Fragment fragment = SaveImageFragment.newInstance(mediaItem.path);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(
                            R.id.main_layout,
                            fragment
                    )
                    .addToBackStack(null)
                    .commitAllowingStateLoss();

            return;
        }
        // Any result for request 11, whatever its resultCode, broadcasts "key_reload_draft" so
        // that receivers reload their drafts.
        if (requestCode == 11) {
            sendBroadcast(new Intent("key_reload_draft"));
        }
    }

    @Override
    public void onBackPressed() {
        // A BaseFragment handles Back itself and the splash screen swallows it. Any other fragment
        // may get an interstitial when ads are enabled; with ads disabled, the activity finishes
        // only if no native ad is held.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);

        if (currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).navigateBack();
        } else if (currentFragment instanceof SplashFragment) {
            return;
        } else {
            if (MyApplication.appEnabled) {
                if (nativeAdManager.shouldShowAd()) {
                    InterstitialAdManager.showInterstitial(AdsHelper.getInterstitialAd());
                }
            } else if (!nativeAdManager.hasNativeAd()) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // XRender must be initialised before registerApp, which passes the app key with the SHA1
        // signature of this app.
        XRender.init(this);
        XRender.registerApp(getString(R.string.app_key), SignatureUtils.getAppSignature(this, "SHA1"));
        // Auto-load is off and retries are on, and the placeholder is visible only when ads are
        // disabled; the callback finishes the activity.
        nativeAdManager = new NativeAdManager.Builder(this,
                getString(R.string.ad_native_id),
                () -> finish())
                .setAutoLoad(false)
                .setRetryEnabled(true)
                .setPlaceholderVisible(!MyApplication.appEnabled)
                .build();
        showFullScreenAd();
        // Khởi tạo Analytics và AdsHelper
        Analytics.init(this);
        AdsHelper.init(this);
        // Each branch uses replace, so main_layout holds a single root fragment. If an export is
        // still running, home is placed underneath and SaveActivity is opened above it.
        boolean startHome = getIntent().getBooleanExtra("start_home", false);
        if (startHome) {
            Fragment home = new HomeFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, home).commit();
        } else if (MediaUtils.isExportServiceRunning(this)) {
            Intent saveIntent = new Intent(this, SaveActivity.class);
            Fragment home = new HomeFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, home).commit();
            startActivity(saveIntent);
        } else {
            Fragment splash = new SplashFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, splash).commit();
        }

    }

    @Override
    protected void onDestroy() {
        // Resets the database singleton and releases the ad managers before the activity is torn
        // down.
        SlideshowDatabase.resetInstance();
        AdManager.getInstance().release();
        InterstitialAdManager.release();
        AdManager.getInstance().release();
        super.onDestroy();
    }
}
