package com.media.soltara.slideshow.util;

/**
 * Folders of the app, relative to the storage root that MediaUtils puts before them. The leading
 * dot keeps their files out of the media scanner.
 */
public class AppConstants {
    /** Downloaded background images. */
    public static final String BACKGROUND_DIR_PATH = "PhotoEditor/.background";
    /** Temporary images and the draft video. */
    public static final String TEMP_DIR_PATH = "PhotoEditor/.temp";
    /** Downloaded music and the default track. */
    public static final String MUSIC_DIR_PATH = "PhotoEditor/.music";
}
