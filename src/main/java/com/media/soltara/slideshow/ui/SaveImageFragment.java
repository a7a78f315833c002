/*
 * Shows an image from the path in its arguments and lets the user share it. newInstance stores the
 * path in the arguments bundle so it survives re-creation. initViews reads the path back, loads it
 * with Glide, makes the toolbar's back icon pop the stack, and sets the share button to build a
 * send intent for the chooser.
 */
package com.media.soltara.slideshow.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.media.soltara.slideshow.util.FileUriUtils;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

import java.io.File;

/**
 * Shows a photo just saved by the photo editor, with a button to share it.
 */
public class SaveImageFragment extends BaseFragment {
    private static final String KEY_IMAGE_PATH = "image_path";

    private String imagePath;

    public static Fragment newInstance(String imagePath) {
        Bundle args = new Bundle();
        args.putString(KEY_IMAGE_PATH, imagePath);
        SaveImageFragment fragment = new SaveImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_save_image, container, false);
    }

    @Override
    protected void initViews(View view) {
        // Read in initViews. shareImage relies on this field, and it is always set before the
        // share button can be tapped, since the button's listener is only set further down.
        imagePath = requireArguments().getString(KEY_IMAGE_PATH);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> navigateBack());
        ImageView imageView = view.findViewById(R.id.image_view);
        Glide.with(this).load(imagePath).into(imageView);
        view.findViewById(R.id.btn_share).setOnClickListener(v -> shareImage());
    }

    private void shareImage() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // The file goes out as a URI from FileUriUtils. FLAG_GRANT_READ_URI_PERMISSION lets the
        // app the user picks read it.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUriUtils.getFileUri(requireContext(), new File(imagePath)));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }
}
