/*
 * Turns an aspect-ratio constant and a frame height into an even pixel width for video export, and
 * checks whether the device's H.264 encoder can handle a size. Both check methods pass low heights
 * without querying anything. For larger heights they build an ExportResolution and estimate the
 * bitrate as 8 bits per pixel. They then test that estimate, the frame size and the frame rate
 * against the encoder that MediaTranscoder.findEncoderForType returns for video/avc.
 */
package com.media.soltara.slideshow.model;

import android.media.MediaCodecInfo;
import android.os.Build;

import com.media.soltara.slideshow.util.MediaTranscoder;

public class ExportResolution {
    public static final int ASPECT_16_9 = 0;
    public static final int ASPECT_4_3 = 1;
    public static final int ASPECT_1_1 = 2;
    public static final int HEIGHT_480 = 480;
    public static final int HEIGHT_720 = 720;
    public static final int HEIGHT_1080 = 1080;
    public static final int HEIGHT_1440 = 1440;
    public static final int HEIGHT_2160 = 2160;
    public int width, height;

    /**
     * Width is height times the aspect ratio, truncated to an int, and an unknown aspect value is
     * treated as 16:9; for example, 4:3 at 1080 gives 1440 and 1:1 at 720 gives 720.
     */
    public ExportResolution(int aspects, int height) {
        this.height = height;
        switch (aspects) {
            case ASPECT_4_3:
                this.width = (int) (height * 4f / 3);
                break;

            case ASPECT_1_1:
                this.width = height;
                break;

            case ASPECT_16_9:
            default:
                this.width = (int) (height * 16f / 9);
                break;
        }
        // Encoders need an even width
        if (this.width % 2 == 1) {
            // For example, 16:9 at 480 gives 853.33, truncated to 853, which is odd and becomes
            // 854.
            this.width += 1;
        }
    }

    /**
     * @param orientation ASPECT_16_9, ASPECT_4_3, ASPECT_1_1
     * @param level       HEIGHT_480, HEIGHT_720, HEIGHT_1080, HEIGHT_1440, HEIGHT_2160
     * @param frameRate   frame rate to check
     */
    public static boolean isCodecSupported(int aspects, int orientation, int level, int frameRate) {
        boolean hdValid = true;
        // aspects only sets the early-pass threshold: 16:9 passes at 1080 or below, and every
        // other aspect passes at 720 or below.
        if (aspects == ASPECT_16_9) {
            if (level <= HEIGHT_1080) {
                return true;
            }
        } else {
            if (level <= HEIGHT_720) {
                return true;
            }
        }
        // The frame is sized with orientation as its aspect, not with aspects; for example,
        // orientation 16:9 at 1440 gives 2560x1440 and an estimate of 29,491,200 bits per second.
        ExportResolution resolution = new ExportResolution(orientation, level);
        int videoBitrate = 8 * resolution.width * resolution.height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Check Encoder
            try {
                MediaCodecInfo mediaCodecInfo = MediaTranscoder.findEncoderForType("video/avc");
                // With no encoder found, the size is assumed supported.
                if (mediaCodecInfo == null) {
                    return true;
                }

                MediaCodecInfo.CodecCapabilities codecCapabilities =
                        mediaCodecInfo.getCapabilitiesForType("video/avc");
                int maxBitrate = codecCapabilities.getVideoCapabilities()
                                                  .getBitrateRange()
                                                  .getUpper();
                boolean supported =
                        codecCapabilities.getVideoCapabilities()
                                         .areSizeAndRateSupported(resolution.width,
                                                                  resolution.height,
                                                                  frameRate);
                // Fails if the estimate exceeds the encoder's top bitrate or the encoder rejects
                // this width, height and frame rate together.
                if (videoBitrate > maxBitrate || !supported) {
                    hdValid = false;
                }
            } catch (Exception ignored) {

            }
        } else {
            hdValid = false;
        }
        // Any exception while querying capabilities leaves hdValid true, so the result is true;
        // before Lollipop every size above the threshold is reported unsupported.
        return hdValid;
    }

    /**
     * @param aspects   ASPECT_16_9, ASPECT_4_3, ASPECT_1_1
     * @param height    HEIGHT_480, HEIGHT_720, HEIGHT_1080, HEIGHT_1440, HEIGHT_2160
     * @param frameRate frame rate to check
     */
    public static boolean isCodecSupportedHd(int aspects, int height, int frameRate) {
        // Unlike isCodecSupported, the early pass depends only on height, so 1080 and below pass
        // for every aspect; here aspects also sizes the frame.
        if (height <= HEIGHT_1080) {
            return true;
        }
        ExportResolution resolution = new ExportResolution(aspects, height);
        int videoBitrate = 8 * resolution.width * resolution.height;
        boolean hdValid = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Check Encoder
            try {
                MediaCodecInfo mediaCodecInfo = MediaTranscoder.findEncoderForType("video/avc");
                if (mediaCodecInfo == null) {
                    return true;
                }

                MediaCodecInfo.CodecCapabilities codecCapabilities =
                        mediaCodecInfo.getCapabilitiesForType("video/avc");
                int maxBitrate = codecCapabilities.getVideoCapabilities()
                                                  .getBitrateRange()
                                                  .getUpper();
                boolean supported =
                        codecCapabilities.getVideoCapabilities()
                                         .areSizeAndRateSupported(resolution.width,
                                                                  resolution.height,
                                                                  frameRate);
                if (videoBitrate > maxBitrate || !supported) {
                    hdValid = false;
                }
            } catch (Exception ignored) {
            }
        } else {
            hdValid = false;
        }
        // Same outcome rules as isCodecSupported: true with no encoder or on an exception, and
        // false before Lollipop.
        return hdValid;
    }
}
