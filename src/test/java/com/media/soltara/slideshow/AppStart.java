/*
 * Holds the launch and wait helpers that the other test classes share, along with one test that
 * reports what Home shows. startHome finds the launcher activity through the package manager
 * instead of naming a class, and then waits for the Home fragment. runUntil is the polling loop
 * behind every UI wait in these tests, and collectTexts walks only the views that are shown.
 */
package com.media.soltara.slideshow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.media.soltara.slideshow.ui.HomeFragment;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The app's start under Robolectric (`mvn test -Dtest=AppStart`): launches the manifest's launcher
 * activity with storage permission granted, runs the main looper until Home shows, prints the
 * visible texts and writes a screenshot to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void startReachesHome() throws Exception {
        Activity activity = startHome();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("Visible texts:" + texts);
        // The decor view has a laid-out size after setup, and with native graphics mode draw
        // renders real pixels into the bitmap.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app-start.png");
    }

    /** Launches the app as the system does, with storage granted, and waits for Home. */
    public static FragmentActivity startHome() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so its first start already sees
        // them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The package manager returns the launcher intent with an explicit component, which
        // activityClass turns into a class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start, resume and visible.
        FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        // Home arrives as a fragment in main_layout after launch, so it is polled for rather than
        // expected at once.
        runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_layout) instanceof HomeFragment);
        return activity;
    }

    /** Runs the main looper (and lets background tasks finish) until the condition holds. */
    public static void runUntil(BooleanSupplier condition) {
        // At most 100 rounds, each advancing the main looper by 100 ms of shadow time and sleeping
        // 20 ms of real time, which is about 10 s of looper time and at least 2 s of wall time;
        // the loop stops as soon as the condition holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                // The real sleep lets background threads make progress, because idling the looper
                // only runs the main thread's queue.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // This restores the interrupt flag and keeps looping; each later sleep then throws
                // at once, so the loop only idles.
                Thread.currentThread().interrupt();
            }
        }
        // One last idle runs whatever the final step posted, even when the condition already held
        // before the loop began.
        ShadowLooper.idleMainLooper();
        // This fails with the message if the condition is still false after all the rounds.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent launch) {
        try {
            // The cast is unchecked; a missing class becomes an unchecked IllegalStateException.
            return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false when this view or any of its ancestors is not visible, so whole hidden
        // subtrees are skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, and each text goes on its own indented line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
