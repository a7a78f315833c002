/*
 * activity is set in onAttach, so it is non-null from attach onward. findView goes through
 * requireView, so it throws before the fragment's view exists or after the view is destroyed.
 * onViewReady runs after the framework's own onViewCreated step.
 */
package app.collections;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the editor screen: keeps the host activity, finds views in the fragment's own view and
 * calls onViewReady once that view exists.
 */
public abstract class BaseEditorFragment extends Fragment {
    protected FragmentActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // requireActivity throws unless the fragment is attached, and during onAttach it is
        // attached.
        activity = requireActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewReady();
    }

    /** The view with this id in the fragment's view. */
    protected View findView(int id) {
        return requireView().findViewById(id);
    }

    /** Binds the views; runs once the fragment's view exists. */
    protected abstract void onViewReady();
}
