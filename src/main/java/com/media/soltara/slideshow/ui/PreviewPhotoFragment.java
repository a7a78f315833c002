/*
 * Loads one photo by path with Glide into a full-screen image view. Closing through
 * supportFinishAfterTransition rather than finish lets the shared-element transition run back to
 * the screen that opened it.
 */
package com.media.soltara.slideshow.ui;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.media.soltara.slideshow.util.PreferenceKeys;
import com.videomaker.slideshow.videoeditor.photoeditor.R;

/**
 * An activity, despite its name: shows the photo of the "key_photo_path" extra full screen. Its
 * image view is the shared element "profile" of the opening transition; a tap closes it.
 */
public class PreviewPhotoFragment extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_photo);
        ImageView imageView = findViewById(R.id.image_photo);
        Glide.with(this).load(getIntent().getStringExtra(PreferenceKeys.KEY_PHOTO_PATH)).into(imageView);
        imageView.setOnClickListener(v -> supportFinishAfterTransition());
    }
}
