/*
 * Tool panels extend this class to get the host activity, which is set in onAttach, and toolId,
 * which stays 0 unless something sets it.
 */
package app.collections;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Base of the editor's tools panel: keeps the host activity and the id of the tool shown.
 */
public class BaseToolFragment extends Fragment {
    protected FragmentActivity activity;
    protected int toolId;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = requireActivity();
    }
}
