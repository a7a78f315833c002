/*
 * Only a container: it adds the first fragment once and routes back presses. The
 * savedInstanceState check keeps a re-created activity from adding a second
 * SelectBackgroundFragment over the one the fragment manager restores.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * Hosts SelectBackgroundFragment in main_layout. The fragment sets this activity's result (the
 * background path and blur radius) and finishes it; the image picker it opens sits on top in the
 * same container.
 */
public class SelectBackgroundActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_layout, new SelectBackgroundFragment())
                    .commit();
        }
    }

    /** The picker (a BaseFragment) handles back itself; otherwise the activity closes unchanged. */
    @Override
    public void onBackPressed() {
        // findFragmentById returns the fragment most recently added to the container, so the one
        // on top decides what back does.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_layout);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).navigateBack();
        } else {
            super.onBackPressed();
        }
    }
}
