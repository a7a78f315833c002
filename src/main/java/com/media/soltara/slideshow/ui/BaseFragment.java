/*
 * Gives screens a fixed order: the subclass inflates the view, then onViewCreated calls initViews
 * on it, so initViews can rely on the view's hierarchy existing. onResume and onPause keep
 * isPaused current for subclasses to check before touching the UI.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens: binds the views through initViews once the view exists, goes back by
 * popping the activity's back stack, and tells whether the screen is paused.
 */
public abstract class BaseFragment extends Fragment {
    /** True between onPause and the next onResume. */
    protected boolean isPaused;

    /** Finds and binds the screen's views; called from onViewCreated. */
    protected abstract void initViews(View view);

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    /** Pops the activity's back stack; with an empty stack nothing happens. */
    protected void navigateBack() {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onPause() {
        // Set before super.onPause, so code that runs during the base class's pause already sees
        // the screen as paused.
        isPaused = true;
        super.onPause();
    }
}
