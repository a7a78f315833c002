/*
 * A three-button alert shown from the preview: save draft calls onSave, exit calls onExit, and
 * cancel only dismisses. The listener is a plain field set by newInstance, so the dialog must be
 * created through newInstance to report anything. Each button closes the dialog after its
 * callback.
 */
package com.media.soltara.slideshow.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * Asks, when leaving the preview, whether to keep the slideshow as a draft (onSave) or drop it
 * (onExit); cancel stays in the preview.
 */
public class ExitPreviewDialog extends DialogFragment {

    public interface ExitPreviewListener {
        void onSave();

        void onExit();
    }

    private ExitPreviewListener listener;

    public static ExitPreviewDialog newInstance(ExitPreviewListener listener) {
        ExitPreviewDialog dialog = new ExitPreviewDialog();
        // Set on the instance directly, not through the arguments bundle, so only this object
        // holds it.
        dialog.listener = listener;
        return dialog;
    }

    /**
     * The listener is not kept across a re-creation of the fragment; the dialog then only closes.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                .setMessage(R.string.msg_exit_preview)
                .setPositiveButton(R.string.save_draft, (d, which) -> {
                    if (listener != null) {
                        listener.onSave();
                    }
                })
                .setNegativeButton(R.string.exit, (d, which) -> {
                    if (listener != null) {
                        listener.onExit();
                    }
                })
                .setNeutralButton(android.R.string.cancel, null)
                .create();
    }
}
