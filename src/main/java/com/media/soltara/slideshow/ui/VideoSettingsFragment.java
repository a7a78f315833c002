/*
 * Edits the export settings — video encoder, video bitrate, frame rate, transition duration and
 * audio bitrate — and also shows the output folder and offers a feedback prompt. initViews reads
 * each value from PrefUtils into a field and a label. Each option row opens a dialog that copies
 * the current value into a pending field, updates that field as items are tapped, and only on OK
 * copies it back, updates the label, logs an analytics event and saves it. Cancelling leaves both
 * the field and the stored preference unchanged. The stored encoder decides how the video bitrate
 * label is formatted.
 */
package com.media.soltara.slideshow.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bsoft.core.AdBannerLoader;
import com.bsoft.core.AppRater;
import com.media.soltara.slideshow.model.SelectableItem;
import com.media.soltara.slideshow.util.MediaUtils;
import com.media.soltara.slideshow.util.PrefUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.util.ArrayList;
import java.util.List;

import app.collections.Analytics;

public class VideoSettingsFragment extends BaseFragment implements View.OnClickListener {
    private TextView videoBitrateText;
    private TextView transitionText;
    private TextView frameRateText;
    private TextView audioBitrateText;
    private TextView encoderText;

    /**
     * Loaded from integer-array resources; entry i pairs with entry i of the matching string array
     * used as item labels, and the dialog loops index the string arrays by the length of these
     * arrays.
     */
    private int[] frameRateValues;
    private int[] audioBitrateValues;
    private int[] videoBitrateValues;
    private int[] transitionDurationValues;

    /**
     * The committed values mirror the stored preferences; each pending field holds the dialog pick
     * until OK is pressed.
     */
    private int audioBitrate;
    private int pendingVideoBitrate;
    private int pendingFrameRate;
    private int pendingTransitionDuration;

    private int videoBitrate;
    private int frameRate;
    private int transitionDuration;

    /**
     * When false, the bitrate, frame rate and transition dialogs mark their higher options as
     * locked.
     */
    private boolean allOptionsUnlocked;
    private int pendingAudioBitrate;

    public static VideoSettingsFragment newInstance() {
        return new VideoSettingsFragment();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initViews(View view) {
        videoBitrateValues = getResources().getIntArray(R.array.video_bitrate_values);
        transitionDurationValues = getResources().getIntArray(R.array.transition_duration_values);
        frameRateValues = getResources().getIntArray(R.array.video_framerate_values);
        audioBitrateValues = getResources().getIntArray(R.array.audio_bitrates_value);
        // Set to true here, so no dialog item is marked as locked.
        allOptionsUnlocked = true;

        if (!PrefUtils.getBoolean(requireContext(), "pref_remove_ads", false)) {
            AdBannerLoader.create(requireActivity(), view.findViewById(R.id.layout_ad_banner))
                    .setAdUnitId(getString(R.string.ad_banner_id))
                    .load();
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        encoderText = view.findViewById(R.id.text_video_encoder);
        videoBitrateText = view.findViewById(R.id.text_video_bitrate);
        frameRateText = view.findViewById(R.id.text_video_frame_rate);
        transitionText = view.findViewById(R.id.text_transition_duration);
        audioBitrateText = view.findViewById(R.id.text_audio_bitrate);
        TextView textOutputPath = view.findViewById(R.id.text_output_path);
        textOutputPath.setText(MediaUtils.getPhotoEditorDir());

        videoBitrate = PrefUtils.getVideoBitrate(requireContext());
        // The x264 encoder stores its bitrate in tenths of a Mbps
        if (PrefUtils.getVideoEncoder(requireContext()) == 1) {
            // Under x264 a stored 25 shows "2.5 Mbps" and a stored 30 shows "3 Mbps"; whole values
            // use integer division so no ".0" appears.
            if (videoBitrate % 10 == 0) {
                videoBitrateText.setText(videoBitrate / 10 + " Mbps");
            } else {
                videoBitrateText.setText(String.format("%.01f Mbps", videoBitrate / 10.0f));
            }
        } else {
            videoBitrateText.setText(videoBitrate + " Mbps");
        }

        frameRate = PrefUtils.getVideoFrameRate(requireContext());
        frameRateText.setText(frameRate + " FPS");

        transitionDuration = PrefUtils.getTransitionDuration(requireContext());
        transitionText.setText(transitionDuration + "s");

        audioBitrate = PrefUtils.getAudioBitrate(requireContext());
        audioBitrateText.setText(audioBitrate + " kbps");

        // 0 shows "Hardware" and any other stored value shows "x264".
        if (PrefUtils.getVideoEncoder(requireContext()) == 0) {
            encoderText.setText("Hardware");
        } else {
            encoderText.setText("x264");
        }

        view.findViewById(R.id.video_bitrate).setOnClickListener(this);
        view.findViewById(R.id.transition_duration).setOnClickListener(this);
        view.findViewById(R.id.video_frame_rate).setOnClickListener(this);
        view.findViewById(R.id.audio_bitrate).setOnClickListener(this);
        view.findViewById(R.id.video_encoder).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
    }

    private void onNavigationClick(View v) {
        navigateBack();
    }

    @Override
    public void onClick(View v) {
        // Each option row's id opens its own dialog; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.video_encoder:
                showVideoEncoderDialog();
                break;
            case R.id.video_bitrate:
                showVideoBitrateDialog();
                break;
            case R.id.video_frame_rate:
                showFrameRateDialog();
                break;
            case R.id.audio_bitrate:
                showAudioBitrateDialog();
                break;
            case R.id.transition_duration:
                showTransitionDurationDialog();
                break;
            case R.id.feedback:
                showFeedbackDialog();
                break;
        }
    }

    /**
     * The message joins three strings with single spaces; the positive button opens the store page
     * for this app's own package name.
     */
    private void showFeedbackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.feedback)
                .setMessage(getString(R.string.msg_feedback_1) + " " + getString(R.string.msg_feedback_2) + " " + getString(R.string.msg_feedback_3))
                .setPositiveButton(R.string.feedback, this::openRatingPage)
                .setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void openRatingPage(DialogInterface dialogInterface, int i) {
        AppRater.openStorePage(requireContext(), requireContext().getPackageName());
    }

    /**
     * The radio buttons start from the stored encoder. Tapping either row container sets one
     * button and clears the other, so exactly one stays checked.
     */
    private void showVideoEncoderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("Video encoder");
        int encoderActive = PrefUtils.getVideoEncoder(requireContext());
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_video_encoder, null);
        RadioButton radioX264 = view.findViewById(R.id.radio_x264);
        RadioButton radioHardware = view.findViewById(R.id.radio_hardware);
        if (encoderActive == 0) {
            radioHardware.setChecked(true);
        } else {
            radioX264.setChecked(true);
        }
        view.findViewById(R.id.encoder_x264).setOnClickListener(v -> {
            radioX264.setChecked(true);
            radioHardware.setChecked(false);
        });
        view.findViewById(R.id.encoder_hardware).setOnClickListener(v -> {
            radioX264.setChecked(false);
            radioHardware.setChecked(true);
        });
        builder.setView(view);
        // Only the hardware button is passed on; its checked state alone decides the choice, since
        // the row clicks keep the two buttons opposite.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> applyEncoder(radioHardware, dialog, which));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void applyEncoder(RadioButton radioButton, DialogInterface dialogInterface, int i) {
        Analytics.logEvent("key_change_video_encode");
        // Changing the encoder resets the stored bitrate; keeping it changes nothing.
        if ((radioButton.isChecked() ? 0 : 1) == PrefUtils.getVideoEncoder(requireContext())) return;
        // The same stored 30 shows as "30 Mbps" under hardware and "3 Mbps" under x264 under the
        // tenths rule; because 30 divides by 10, the decimal branch below is not reached for this
        // value.
        videoBitrate = 30;
        PrefUtils.setVideoBitrate(requireContext(), videoBitrate);
        if (radioButton.isChecked()) {
            PrefUtils.setVideoEncoder(requireContext(), 0);
            encoderText.setText("Hardware");
            videoBitrateText.setText(videoBitrate + " Mbps");
        } else {
            PrefUtils.setVideoEncoder(requireContext(), 1);
            encoderText.setText("x264");
            if (videoBitrate % 10 == 0) {
                videoBitrateText.setText(videoBitrate / 10 + " Mbps");
            } else {
                videoBitrateText.setText(String.format("%.01f Mbps", videoBitrate / 10.0f));
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void showVideoBitrateDialog() {
        final List<SelectableItem> items = new ArrayList<>();
        int encoderActive = PrefUtils.getVideoEncoder(requireContext());
        // Only the labels depend on the encoder; the values come from one array, so the same
        // stored number is labelled in each encoder's unit.
        String[] bitrateStrings = (encoderActive == 1) ?
                getResources().getStringArray(R.array.video_bitrates_x264) :
                getResources().getStringArray(R.array.video_bitrates);
        for (int i = 0; i < videoBitrateValues.length; i++) {
            // The item whose value equals the current bitrate starts selected; if none matches,
            // none is preselected.
            SelectableItem item = new SelectableItem(bitrateStrings[i], videoBitrateValues[i], videoBitrate == videoBitrateValues[i]);
            if (!allOptionsUnlocked && videoBitrateValues[i] >= 30) {
                item.locked = true;
            }
            items.add(item);
        }
        // Reset each time the dialog opens, so a pick left from a cancelled dialog is not applied
        // by a later OK.
        pendingVideoBitrate = videoBitrate;
        new PremiumDialog.Builder(requireContext())
                .setTitle(R.string.video_bitrate)
                .setItems(items, which -> onVideoBitratePicked(items, which))
                .setPositiveButton(getString(android.R.string.ok),
                        (dialog, which) -> applyVideoBitrate(encoderActive, dialog, which))
                .build()
                .show();
    }

    /**
     * encoderActive is the value read when the dialog opened, and it decides how the new bitrate
     * is formatted before the value is saved.
     */
    private void applyVideoBitrate(int encoderActive, DialogInterface dialog, int which) {
        Analytics.logEvent("key_change_video_bitrate");
        videoBitrate = pendingVideoBitrate;
        if (encoderActive == 1) {
            if (videoBitrate % 10 == 0) {
                videoBitrateText.setText(videoBitrate / 10 + " Mbps");
            } else {
                videoBitrateText.setText(String.format("%.01f Mbps", videoBitrate / 10.0f));
            }
        } else {
            videoBitrateText.setText(videoBitrate + " Mbps");
        }
        PrefUtils.setVideoBitrate(requireContext(), videoBitrate);
    }

    private void onVideoBitratePicked(List<SelectableItem> items, int which) {
        // The item's index field holds the option value passed to its constructor, not its
        // position in the list.
        pendingVideoBitrate = items.get(which).index;
        if (items.get(which).locked) {
        }
    }

    @SuppressLint("SetTextI18n")
    private void showFrameRateDialog() {
        final List<SelectableItem> items = new ArrayList<>();
        String[] frameRateStrings = getResources().getStringArray(R.array.video_framerates);
        // Same pattern as the bitrate dialog: values from the integer array, labels from the
        // string array at the same position.
        for (int i = 0; i < frameRateValues.length; i++) {
            SelectableItem item = new SelectableItem(frameRateStrings[i], frameRateValues[i], frameRate == frameRateValues[i]);
            if (!allOptionsUnlocked && frameRateValues[i] >= 60) {
                item.locked = true;
            }
            items.add(item);
        }
        // Reset on every open so only a pick made in this dialog is applied on OK.
        pendingFrameRate = frameRate;
        new PremiumDialog.Builder(requireContext())
                .setTitle(R.string.video_frame_rate)
                .setItems(items, which -> onPendingFrameRatePicked(items, which))
                .setPositiveButton(getString(android.R.string.ok), this::applyFrameRate)
                .build()
                .show();
    }

    private void onPendingFrameRatePicked(List<SelectableItem> items, int which) {
        pendingFrameRate = items.get(which).index;
        if (items.get(which).locked) {
        }
    }

    /**
     * Copies the pick into the committed field, relabels it with an " FPS" suffix and saves it.
     */
    private void applyFrameRate(DialogInterface dialogInterface, int i) {
        Analytics.logEvent("key_change_video_frame_rate");
        frameRate = pendingFrameRate;
        frameRateText.setText(frameRate + " FPS");
        PrefUtils.setVideoFrameRate(requireContext(), frameRate);
    }

    @SuppressLint("SetTextI18n")
    private void showAudioBitrateDialog() {
        // Unlike the other option dialogs, audio bitrate items are never marked as locked.
        final List<SelectableItem> items = new ArrayList<>();
        String[] audioBitrateStrings = getResources().getStringArray(R.array.audio_bitrates);
        for (int i = 0; i < audioBitrateValues.length; i++) {
            SelectableItem item = new SelectableItem(audioBitrateStrings[i], audioBitrateValues[i], audioBitrate == audioBitrateValues[i]);
            items.add(item);
        }
        // Reset on every open so a cancelled pick does not carry over to the next OK.
        pendingAudioBitrate = audioBitrate;
        new PremiumDialog.Builder(requireContext())
                .setTitle(R.string.audio_bitrate)
                .setItems(items, which -> onAudioBitratePicked(items, which))
                .setPositiveButton(getString(android.R.string.ok), this::applyAudioBitrate)
                .build()
                .show();
    }

    private void onAudioBitratePicked(List<SelectableItem> items, int which) {
        pendingAudioBitrate = items.get(which).index;
    }

    /**
     * Copies the pick into the committed field, relabels it in kbps and saves it.
     */
    private void applyAudioBitrate(DialogInterface dialogInterface, int i) {
        Analytics.logEvent("key_change_audio_bitrate");
        audioBitrate = pendingAudioBitrate;
        audioBitrateText.setText(audioBitrate + " kbps");
        PrefUtils.setAudioBitrate(requireContext(), audioBitrate);
    }

    @SuppressLint("SetTextI18n")
    private void showTransitionDurationDialog() {
        final List<SelectableItem> items = new ArrayList<>();
        String[] transitionDurationStrings = getResources().getStringArray(R.array.transition_durations);
        // Labels and values pair by position, and the current duration's item starts selected.
        for (int i = 0; i < transitionDurationValues.length; i++) {
            SelectableItem item = new SelectableItem(transitionDurationStrings[i], transitionDurationValues[i], transitionDuration == transitionDurationValues[i]);
            if (!allOptionsUnlocked && transitionDurationValues[i] >= 7) {
                item.locked = true;
            }
            items.add(item);
        }
        // Reset on every open so only a pick made in this dialog is applied on OK.
        pendingTransitionDuration = transitionDuration;
        new PremiumDialog.Builder(requireContext())
                .setTitle(R.string.transition_duration)
                .setItems(items, which -> onTransitionDurationPicked(items, which))
                .setPositiveButton(getString(android.R.string.ok), this::applyTransitionDuration)
                .build()
                .show();
    }

    private void onTransitionDurationPicked(List<SelectableItem> items, int which) {
        pendingTransitionDuration = items.get(which).index;
        if (items.get(which).locked) {
        }
    }

    /**
     * Copies the pick into the committed field, relabels it with an "s" suffix and saves it.
     */
    private void applyTransitionDuration(DialogInterface dialogInterface, int i) {
        Analytics.logEvent("key_change_transition_duration");
        transitionDuration = pendingTransitionDuration;
        transitionText.setText(transitionDuration + "s");
        PrefUtils.setTransitionDuration(requireContext(), transitionDuration);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment host adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }
}
