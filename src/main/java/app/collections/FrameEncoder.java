package app.collections;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The export's MP4 writer: each frame GL has drawn is read back, converted to YUV 4:2:0 and fed to
 * the AVC encoder as a buffer; the muxer writes the encoded video with the encoded audio beside
 * it, each audio sample once the video has reached its time.
 */
public class FrameEncoder {
    private static final String TAG = "FrameEncoder";
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    static final long TIMEOUT_US = 10000;
    private static final int MAX_WAITS = 300;

    /** Takes an encoder's output format and samples. */
    interface SampleSink {
        void onFormat(MediaFormat format);

        void onSample(ByteBuffer data, MediaCodec.BufferInfo info);
    }

    private final int width;
    private final int height;
    private final int frameRate;
    private final EncodedAudio audio;
    private final MediaMuxer muxer;
    private final MediaCodec codec;
    private final ByteBuffer rgba;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int videoTrack;
    private int audioTrack;
    private int audioIndex;
    private long frames;

    private final SampleSink videoSink = new SampleSink() {
        @Override
        public void onFormat(MediaFormat format) {
            videoTrack = muxer.addTrack(format);
            if (audio != null) {
                audioTrack = muxer.addTrack(audio.format);
            }
            muxer.start();
        }

        @Override
        public void onSample(ByteBuffer data, MediaCodec.BufferInfo info) {
            muxer.writeSampleData(videoTrack, data, info);
            writeAudio(info.presentationTimeUs);
        }
    };

    public FrameEncoder(String path, int width, int height, int bitrate, int frameRate, EncodedAudio audio) throws IOException {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.audio = audio;
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        rgba = ByteBuffer.allocateDirect(width * height * 4);
    }

    /** Reads the frame just drawn back from GL and encodes it: 0 when it went out, -1 otherwise. */
    public int writeFrame() {
        rgba.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        try {
            int index = nextInput(codec, info, videoSink);
            Image image = codec.getInputImage(index);
            if (image != null) {
                Image.Plane[] planes = image.getPlanes();
                for (int p = 0; p < 3; p++) {
                    writePlane(planes[p].getBuffer(), 0, p, planes[p].getRowStride(), planes[p].getPixelStride());
                }
            } else {
                // Without an image view the buffer takes I420: the Y, U and V planes in a row.
                ByteBuffer buffer = codec.getInputBuffer(index);
                writePlane(buffer, 0, 0, width, 1);
                writePlane(buffer, width * height, 1, width / 2, 1);
                writePlane(buffer, width * height * 5 / 4, 2, width / 2, 1);
            }
            codec.queueInputBuffer(index, 0, width * height * 3 / 2, frames++ * 1000000L / frameRate, 0);
            drain(codec, info, false, videoSink);
            return 0;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "The frame was not encoded", e);
            return -1;
        }
    }

    /**
     * Writes plane 0 (Y), 1 (U) or 2 (V, both at half size) of the frame read back, whose rows
     * run bottom up, top row first (BT.601 studio range).
     */
    private void writePlane(ByteBuffer dst, int offset, int plane, int rowStride, int pixelStride) {
        int step = plane == 0 ? 1 : 2;
        for (int y = 0; y < height / step; y++) {
            int src = (height - 1 - y * step) * width * 4;
            int pos = offset + y * rowStride;
            for (int x = 0; x < width / step; x++, pos += pixelStride) {
                int i = src + x * step * 4;
                int r = rgba.get(i) & 255;
                int g = rgba.get(i + 1) & 255;
                int b = rgba.get(i + 2) & 255;
                int value = plane == 0 ? ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16
                        : plane == 1 ? ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128
                        : ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                dst.put(pos, (byte) value);
            }
        }
    }

    /** Writes the audio samples up to timeUs. */
    private void writeAudio(long timeUs) {
        while (audio != null && audioIndex < audio.samples.size() && audio.samples.get(audioIndex).presentationTimeUs <= timeUs) {
            muxer.writeSampleData(audioTrack, audio.data, audio.samples.get(audioIndex++));
        }
    }

    /**
     * With finish, ends the video stream and completes the file (true when done); frees the
     * encoder and the muxer either way.
     */
    public boolean close(boolean finish) {
        try {
            if (finish) {
                codec.queueInputBuffer(nextInput(codec, info, videoSink), 0, 0, frames * 1000000L / frameRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(codec, info, true, videoSink);
                writeAudio(Long.MAX_VALUE);
                muxer.stop();
                return true;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "The video was not completed", e);
        } finally {
            codec.release();
            muxer.release();
        }
        return false;
    }

    /** A free input buffer of codec, its output taken meanwhile. */
    static int nextInput(MediaCodec codec, MediaCodec.BufferInfo info, SampleSink sink) throws IOException {
        for (int i = 0; i < MAX_WAITS; i++) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                return index;
            }
            drain(codec, info, false, sink);
        }
        throw new IOException("The encoder takes no input");
    }

    /** Hands what codec has ready to sink; with end, all of it up to the end of its stream. */
    static void drain(MediaCodec codec, MediaCodec.BufferInfo info, boolean end, SampleSink sink) throws IOException {
        for (int waits = 0; waits < MAX_WAITS; ) {
            int index = codec.dequeueOutputBuffer(info, end ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                sink.onFormat(codec.getOutputFormat());
            } else if (index >= 0) {
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    sink.onSample(codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (end) {
                waits++;
            } else {
                return;
            }
        }
        throw new IOException("The encoder did not end its stream");
    }
}
