/*
 * The whole message is built once, when the dialog is created, from the stored export settings.
 * label turns each stored number into its text through a pair of parallel resource arrays. The
 * result is shown in an AlertDialog with an OK button and an unlock button, and the unlock button
 * only forwards to the listener given to newInstance.
 */
package com.media.soltara.slideshow.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.media.soltara.slideshow.util.PrefUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * The preview's video settings: the export settings in force (changed in Settings), and a link
 * that asks to unlock the higher export resolutions (the caller opens its unlock dialog).
 */
public class VideoSettingsDialog extends DialogFragment {

    public interface OnUnlockClickListener {
        void onUnlockClick();
    }

    /**
     * Kept in a field rather than the arguments, so it is null when the dialog is created without
     * newInstance; the unlock button then only closes the dialog.
     */
    private OnUnlockClickListener listener;

    public static VideoSettingsDialog newInstance(OnUnlockClickListener listener) {
        VideoSettingsDialog dialog = new VideoSettingsDialog();
        dialog.listener = listener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Only 1 reads as x264; any other stored value is shown as the hardware encoder.
        boolean x264 = PrefUtils.getVideoEncoder(requireContext()) == 1;
        // The bitrate label comes from a different array under x264 because the stored number has
        // a different unit there: a stored 8 is 8 Mbps under hardware and 0.8 Mbps under x264.
        String message = getString(R.string.setting_video_encoder) + ": "
                + getString(x264 ? R.string.setting_encoder_x264 : R.string.setting_encoder_hardware)
                + "\n" + getString(R.string.video_bitrate) + ": " + label(R.array.video_bitrate_values,
                x264 ? R.array.video_bitrates_x264 : R.array.video_bitrates, PrefUtils.getVideoBitrate(requireContext()))
                + "\n" + getString(R.string.video_frame_rate) + ": " + label(R.array.video_framerate_values,
                R.array.video_framerates, PrefUtils.getVideoFrameRate(requireContext()))
                + "\n" + getString(R.string.transition_duration) + ": " + label(R.array.transition_duration_values,
                R.array.transition_durations, PrefUtils.getTransitionDuration(requireContext()))
                + "\n" + getString(R.string.audio_bitrate) + ": " + label(R.array.audio_bitrates_value,
                R.array.audio_bitrates, PrefUtils.getAudioBitrate(requireContext()))
                + "\n\n" + getString(R.string.msg_video_settings);
        return new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.video_settings)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.unlock_resolution, (d, which) -> {
                    if (listener != null) {
                        listener.onUnlockClick();
                    }
                })
                .create();
    }

    /** The label paired with value in the settings arrays, or the bare number if it has none. */
    private String label(int valuesRes, int labelsRes, int value) {
        // With values {2, 3, 5}, a value of 3 returns labels[1], while 4 matches nothing and
        // returns "4".
        int[] values = getResources().getIntArray(valuesRes);
        String[] labels = getResources().getStringArray(labelsRes);
        // The loop stops at the shorter array, so a value with no label at its position counts as
        // unmatched instead of throwing.
        for (int i = 0; i < values.length && i < labels.length; i++) {
            if (values[i] == value) {
                return labels[i];
            }
        }
        return String.valueOf(value);
    }
}
