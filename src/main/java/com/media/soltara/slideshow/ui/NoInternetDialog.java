/*
 * A one-button alert with a title and a message about the missing connection. OK only dismisses,
 * and nothing is reported back to the caller. Its content comes wholly from resources, so it is
 * built the same way after a re-creation.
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
 * Tells the user that a download needs an internet connection.
 */
public class NoInternetDialog extends DialogFragment {

    public static NoInternetDialog newInstance() {
        return new NoInternetDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.no_internet_connection)
                .setMessage(R.string.msg_check_internet)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
