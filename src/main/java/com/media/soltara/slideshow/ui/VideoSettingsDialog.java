package com.media.soltara.slideshow.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The preview's video settings: where the export settings live, and a link that asks to unlock the
 * higher export resolutions (the caller opens its unlock dialog).
 */
public class VideoSettingsDialog extends DialogFragment {

    public interface OnUnlockClickListener {
        void onUnlockClick();
    }

    private OnUnlockClickListener listener;

    public static VideoSettingsDialog newInstance(OnUnlockClickListener listener) {
        VideoSettingsDialog dialog = new VideoSettingsDialog();
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.video_settings)
                .setMessage(R.string.msg_video_settings)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.unlock_resolution, (d, which) -> {
                    if (listener != null) {
                        listener.onUnlockClick();
                    }
                })
                .create();
    }
}
