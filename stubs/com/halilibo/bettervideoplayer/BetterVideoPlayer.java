package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for a video player view library (not served): only a field of this type is declared. */
public class BetterVideoPlayer extends FrameLayout {
    public BetterVideoPlayer(Context context) {
        super(context);
    }
}
