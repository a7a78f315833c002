/*
 * Holds only constant drawable resource ids, grouped so a caller picks a watermark by comparing
 * the output height against the named sizes.
 */
package com.mivitro.core;

import com.videomaker.slideshow.videoeditor.photoeditor.R;

/** Drawables the renderer picks by value. */
public class Drawables {
    /** The export watermark by output height; defaultLogo for the heights not named. */
    public static class LogoResIds {
        public static final int defaultLogo = R.drawable.logo_default;
        public static final int logo480 = R.drawable.logo_480;
        public static final int logo1080 = R.drawable.logo_1080;
        public static final int logo1440 = R.drawable.logo_1440;
        public static final int logo2160 = R.drawable.logo_2160;
    }
}
