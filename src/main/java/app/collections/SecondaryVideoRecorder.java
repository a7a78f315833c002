/*
 * Runs BaseRecorder's encoding through the native XRender encoder, dividing the incoming bitrate
 * by ten first. Any native return code other than zero counts as failure.
 */
package app.collections;

import android.content.Context;

import com.mivitro.jninative.XRender;

import java.io.IOException;

/**
 * The software (x264) export: the frames go to the native library's encoder through
 * XRender.writeVideoFrame.
 */
public class SecondaryVideoRecorder extends BaseRecorder {

    public SecondaryVideoRecorder(Context context) {
        super(context);
    }

    /**
     * Under x264 the settings keep the bitrate in tenths of a Mbps, so the rate the service passes
     * (the setting times 1,000,000) is ten times the one chosen.
     */
    @Override
    public void configure(int videoBitrate, int fps, int audioBitrate, int sampleRate) {
        // Example: a setting of 8 arrives as 8,000,000 and is stored as 800,000 bits per second,
        // using integer division.
        super.configure(videoBitrate / 10, fps, audioBitrate, sampleRate);
    }

    @Override
    protected void openEncoder(String path, EncodedAudio audio) throws IOException {
        // width, height, bitrate and frameRate are the fields inherited from BaseRecorder.
        if (XRender.openEncoder(path, width, height, bitrate, frameRate, audio) != 0) {
            throw new IOException("The x264 encoder did not open " + path);
        }
    }

    @Override
    protected boolean closeEncoder(boolean finish) {
        // finish is passed straight through, and the result is true only when the native close
        // returns 0.
        return XRender.closeEncoder(finish) == 0;
    }
}
