/*
 * Provides static helpers around Android's MediaExtractor, MediaMuxer and MediaCodecList.
 * muxVideoAndAudio copies the first video track of one file and the first audio track of another
 * into an MP4 without re-encoding; selectTrackIndex picks each track. Other helpers read an audio
 * file's sample rate, find an encoder for a MIME type, and map an index to a bitrate from a fixed
 * table. The rest derive five bitrate levels from the AVC encoder's upper limit and stretch or
 * shrink a byte array by repeating or skipping bytes.
 */
package com.media.soltara.slideshow.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaTranscoder {
    private static final String LOG_TAG = "MediaTranscoder";
    private static final int MEGA_UNIT = 1000000;
    private static final int MAX_BITRATE_MBPS = 80;
    /**
     * getAudioSampleRate returns this when the file has no audio track or cannot be opened.
     */
    public static final int DEFAULT_SAMPLE_RATE = 44100;
    /**
     * Bits per second, from 4 to 40 Mbps, read through getBitrateForIndex.
     */
    public static int[] BITRATE_TABLE = new int[]{4000000, 6000000, 8000000, 10000000, 16000000, 20000000, 30000000, 40000000};

    /**
     * Writes into a fixed file, final2.mp4, at the external storage root. Each pass reads one
     * video sample and one audio sample and writes both, so the tracks interleave one to one. The
     * loop ends as soon as either track runs out, so neither track contributes more samples than
     * the shorter one has. Exceptions are printed and not rethrown.
     */
    public static void muxVideoAndAudio(Context context, String videoPath, String audioPath) {
        MediaCodec.BufferInfo audioBufferInfo;
        try {
            File outputFile = new File(Environment.getExternalStorageDirectory() + File.separator + "final2.mp4");
            outputFile.createNewFile();
            String outputFilePath = outputFile.getAbsolutePath();
            MediaExtractor videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videoPath);
            MediaExtractor audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioPath);
            Log.d(LOG_TAG, "Video Extractor Track Count " + videoExtractor.getTrackCount());
            Log.d(LOG_TAG, "Audio Extractor Track Count " + audioExtractor.getTrackCount());
            MediaMuxer muxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // selectTrackIndex also selects the track on the extractor, which readSampleData needs
            // before it returns samples.
            int videoTrackIndex = MediaTranscoder.selectTrackIndex(videoExtractor, false);
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
            // Tracks must be added before muxer.start(). The formats added here carry the
            // overwritten frame-rate values of 10 and 15.
            int muxerVideoTrackIndex = muxer.addTrack(videoFormat);
            int audioTrackIndex = MediaTranscoder.selectTrackIndex(audioExtractor, true);
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            audioFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
            int muxerAudioTrackIndex = muxer.addTrack(audioFormat);
            Log.d(LOG_TAG, "Video Format " + videoFormat.toString());
            Log.d(LOG_TAG, "Audio Format " + audioFormat.toString());
            boolean audioExtractorDone = false;
            // Each buffer holds 5242880 bytes (5 MiB) and is reused for every sample of its track.
            ByteBuffer videoByteBuffer = ByteBuffer.allocate(5242880);
            ByteBuffer audioByteBuffer = ByteBuffer.allocate(5242880);
            MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
            audioBufferInfo = new MediaCodec.BufferInfo();
            // Both extractors start from the sync sample closest to time zero.
            videoExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            audioExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            muxer.start();
            while (!audioExtractorDone) {
                videoBufferInfo.offset = 0;
                videoBufferInfo.size = videoExtractor.readSampleData(videoByteBuffer, 0);
                audioBufferInfo.offset = 0;
                audioBufferInfo.size = audioExtractor.readSampleData(audioByteBuffer, 0);
                // readSampleData returns a negative size at end of stream. The end of either track
                // stops the loop, and that pass writes nothing.
                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    audioExtractorDone = true;
                    Log.d(LOG_TAG, "saw input EOS.");
                    videoBufferInfo.size = 0;
                    audioBufferInfo.size = 0;
                } else {
                    // The sample time and flags, such as the sync-frame flag, are copied from the
                    // source.
                    videoBufferInfo.presentationTimeUs = (long)(1.0f * (float)videoExtractor.getSampleTime());
                    videoBufferInfo.flags = videoExtractor.getSampleFlags();
                    muxer.writeSampleData(muxerVideoTrackIndex, videoByteBuffer, videoBufferInfo);
                    videoExtractor.advance();
                    audioBufferInfo.presentationTimeUs = (long)((float)audioExtractor.getSampleTime() * 1.0f);
                    audioBufferInfo.flags = audioExtractor.getSampleFlags();
                    muxer.writeSampleData(muxerAudioTrackIndex, audioByteBuffer, audioBufferInfo);
                    audioExtractor.advance();
                }
            }
            // stop finalizes the MP4 file before the muxer and extractors are released.
            muxer.stop();
            muxer.release();
            audioExtractor.release();
            videoExtractor.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isVideoFormat(MediaFormat format) {
        return MediaTranscoder.getMimeType(format).startsWith("video/");
    }

    private static boolean isAudioFormat(MediaFormat format) {
        return MediaTranscoder.getMimeType(format).startsWith("audio/");
    }

    /**
     * Produces floor(length × factor) bytes; byte i is copied from index i / factor, truncated.
     * With factor 2, {a, b} becomes {a, a, b, b}. With factor 0.5, {a, b, c, d} becomes {a, c}.
     * Each byte is treated as its own sample.
     */
    public static byte[] resampleBytes(byte[] bytes, float factor) {
        int finalBytesLength = (int)Math.floor(bytes.length * factor);
        byte[] finalBytes = new byte[finalBytesLength];
        int i = 0;
        while (i < finalBytesLength) {
            finalBytes[i] = bytes[(int)(i / factor)];
            ++i;
        }
        return finalBytes;
    }

    public static int getBitrateForIndex(int bitrateIndex) {
        // An index that is negative or past the end falls back to the last entry; for example, 8
        // or -1 gives 40000000.
        int index = bitrateIndex >= MediaTranscoder.BITRATE_TABLE.length || bitrateIndex < 0 ? MediaTranscoder.BITRATE_TABLE.length - 1 : bitrateIndex;
        return MediaTranscoder.BITRATE_TABLE[index];
    }

    /**
     * Returns the first encoder, in MediaCodecList order, that lists the MIME type (compared
     * case-insensitively), or null if none does.
     */
    public static MediaCodecInfo findEncoderForType(String mimeType) {
        int n = MediaCodecList.getCodecCount();
        int i = 0;
        while (i < n) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                int j = 0;
                while (j < types.length) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        return codecInfo;
                    }
                    ++j;
                }
            }
            ++i;
        }
        return null;
    }

    private static String getMimeType(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Takes the sample rate of the first track whose MIME type starts with "audio/". The extractor
     * is released on both the normal path and the IOException path.
     */
    public static int getAudioSampleRate(String filePath) {
        MediaExtractor extractor = new MediaExtractor();
        int sampleRate = DEFAULT_SAMPLE_RATE;
        try {
            extractor.setDataSource(filePath);
            int numTracks = extractor.getTrackCount();
            int i = 0;
            while (i < numTracks) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    break;
                }
                ++i;
            }
            extractor.release();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            extractor.release();
        }
        return sampleRate;
    }

    /**
     * Returns 20, 40, 60, 80 and 100 percent of maxBitrate, truncated; for 20000000 this gives 4,
     * 8, 12, 16 and 20 Mbps.
     */
    private static int[] computeBitrateLevels(int maxBitrate) {
        int[] bitrates = new int[5];
        bitrates[0] = (int)(0.2 * maxBitrate);
        bitrates[1] = (int)(0.4 * maxBitrate);
        bitrates[2] = (int)(0.6 * maxBitrate);
        bitrates[3] = (int)(0.8 * maxBitrate);
        bitrates[4] = maxBitrate;
        return bitrates;
    }

    /**
     * Uses the AVC encoder's upper bitrate limit, capped at 80000000. It falls back to 20000000
     * below API 21, when no AVC encoder is found, or when the lookup throws.
     */
    private static int[] getDefaultBitrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                MediaCodecInfo defaultCoder = MediaTranscoder.findEncoderForType("video/avc");
                if (defaultCoder == null) {
                    return MediaTranscoder.computeBitrateLevels(20000000);
                }
                MediaCodecInfo.CodecCapabilities capabilities = defaultCoder.getCapabilitiesForType("video/avc");
                MediaCodecInfo.VideoCapabilities videoCapabilities = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? capabilities.getVideoCapabilities() : null;
                int maxBitrate = videoCapabilities.getBitrateRange().getUpper();
                return MediaTranscoder.computeBitrateLevels(maxBitrate > 80000000 ? 80000000 : maxBitrate);
            }
            catch (Exception e) {
                return MediaTranscoder.computeBitrateLevels(20000000);
            }
        }
        return MediaTranscoder.computeBitrateLevels(20000000);
    }

    /**
     * Returns the index of the first audio or video track, by MIME prefix as selectAudio chooses,
     * and selects it; returns -1 when none matches.
     */
    public static int selectTrackIndex(MediaExtractor extractor, boolean selectAudio) {
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            if (selectAudio) {
                if (!MediaTranscoder.isAudioFormat(extractor.getTrackFormat(i))) continue;
                extractor.selectTrack(i);
                return i;
            }
            if (!MediaTranscoder.isVideoFormat(extractor.getTrackFormat(i))) continue;
            extractor.selectTrack(i);
            return i;
        }
        return -1;
    }
}
