/*
 * Plugs a hardware encoder into BaseRecorder: the base class decides when to open the encoder,
 * draw into it and close it, and this class only supplies the FrameEncoder for those steps.
 */
package app.collections;

import android.content.Context;

import java.io.IOException;

/**
 * The hardware export: each frame is read back from GL and encoded by the device's AVC encoder
 * (MediaCodec), which FrameEncoder feeds and muxes with the audio into the MP4 file.
 */
public class VideoRecorder extends BaseRecorder {
    private FrameEncoder encoder;

    /** Hears the export's progress; percentage 100 ends it, completed telling success from failure. */
    public interface ProgressListener {
        void onProgress(int percentage, boolean completed);
    }

    public VideoRecorder(Context context) {
        super(context);
    }

    @Override
    protected void openEncoder(String path, EncodedAudio audio) throws IOException {
        // Width, height, bitrate and frame rate are read from the base class at open time, so they
        // must be set before openEncoder runs.
        encoder = new FrameEncoder(path, width, height, bitrate, frameRate, audio);
    }

    @Override
    protected boolean closeEncoder(boolean finish) {
        return encoder.close(finish);
    }

    /** Draws the frame, then hands it to the encoder itself rather than to the native library. */
    @Override
    protected int drawFrame(boolean writeToEncoder) {
        // Passing false keeps the base class from writing the frame itself. The encoder's result
        // replaces the draw's result only when a write was asked for.
        int result = super.drawFrame(false);
        return writeToEncoder ? encoder.writeFrame() : result;
    }
}
