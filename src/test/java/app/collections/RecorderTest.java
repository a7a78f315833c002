/*
 * Runs both recorders end to end on Robolectric with shadow codecs and checks their progress
 * reports, the output size, the audio samples and the bitrate reaching the encoder. setUp
 * registers fake codecs that count frames and capture PCM, and builds a three-picture slideshow in
 * RenderRepository plus a music track. record configures a recorder, starts it and waits on a
 * latch that Service releases at 100 percent. The codec callbacks, the recorder's threads and the
 * test all touch events, pcm and bitrates, which is why the lists are synchronized.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.media.soltara.slideshow.TransitionList;
import com.mivitro.core.RenderItem;
import com.mivitro.core.RenderRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private static final int FPS = 10;
    private static final int FRAME_BYTES = 8;
    private final Context app = RuntimeEnvironment.getApplication();
    private final RenderRepository repo = RenderRepository.getInstance();
    /**
     * Progress reports as strings: the percentage, with "!" appended when completed is true.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * The bitrate each AVC encoder was configured with, one entry per recording, kept across both
     * runs of a test.
     */
    private final List<Integer> bitrates = Collections.synchronizedList(new ArrayList<>());
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private final File output = new File(app.getCacheDir(), "out.mp4");
    /**
     * record replaces this for each recording, and onProgress counts it down.
     */
    private CountDownLatch ended;
    private String music;

    /** The export service: the recorder hears it through its Context. */
    private class Service extends ContextWrapper implements VideoRecorder.ProgressListener {
        Service() {
            super(app);
        }

        @Override
        public void onProgress(int percentage, boolean completed) {
            events.add(percentage + (completed ? "!" : ""));
            // Any report of 100 or more ends the wait whether or not completed is set, so failed
            // recordings also release the test.
            if (percentage >= 100) {
                ended.countDown();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // The device's codecs (the host's part): the AVC encoder makes 8 bytes of each frame, the
        // MP3 decoder and the AAC encoder pass the PCM on.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 36 * 3 / 2, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // An empty input buffer produces no bytes, so only frames that carry data add to
                // the file size.
                if (in.hasRemaining()) {
                    out.put(new byte[FRAME_BYTES]);
                }
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                bitrates.add(format.getInteger(MediaFormat.KEY_BIT_RATE));
            }
        }));
        // The AAC encoder copies each input into pcm and passes it on unchanged, so pcm holds
        // exactly the audio the recorder sent, and that audio adds its own length to the output
        // once.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            pcm.write(bytes, 0, bytes.length);
            out.put(bytes);
        }));
        // The MP3 decoder passes its input through, so the decoded samples are the bytes
        // registered below.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // 3 s of mono 22050 Hz sound whose sample k is k.
        ByteBuffer samples = ByteBuffer.allocate(3 * 22050 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int k = 0; samples.hasRemaining(); k++) {
            samples.putShort((short) k);
        }
        music = new File(app.getCacheDir(), "music.mp3").getPath();
        // Registers the samples as the track behind the music path; a path not registered here has
        // no track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music), MediaFormat.createAudioFormat("audio/mpeg", 22050, 1), samples.array());
        repo.clear();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Each picture lasts 1 s; the middle one gets transition 0 and the other two get
            // transition 15.
            repo.add(new RenderItem(picture("p" + i, colors[i]), 1, TransitionList.getTransition(i == 1 ? 0 : 15)));
        }
    }

    @Test
    public void eachRecorderWritesTheSlideshowAndTheClipsCutAtItsLength() throws Exception {
        int[] given = {8000000, 80000000};
        // Run 0 uses VideoRecorder at 8000000 and run 1 uses SecondaryVideoRecorder at 80000000;
        // pcm is reset per run, while bitrates collect both.
        for (int run = 0; run < 2; run++) {
            pcm.reset();
            BaseRecorder recorder = run == 0 ? new VideoRecorder(new Service()) : new SecondaryVideoRecorder(new Service());
            // Clip one is 500 to 1500 ms of the track and clip two is 0 to 3000 ms; the recording
            // is shorter than their total, so clip two is cut.
            record(recorder, given[run], Arrays.asList(new AudioSources.AudioSourceInfo(music, 500, 1500),
                    new AudioSources.AudioSourceInfo(music, 0, 3000)));
            // The final report must be "100!", and every report before it must rise strictly over
            // the one before.
            assertEquals("100!", events.get(events.size() - 1));
            for (int i = 1; i < events.size() - 1; i++) {
                assertTrue(events.toString(), Integer.parseInt(events.get(i)) > Integer.parseInt(events.get(i - 1)));
            }
            // Two seconds of video (the last picture only ends the second transition): 20 frames,
            // and two seconds of 44.1 kHz stereo beside them.
            byte[] sound = pcm.toByteArray();
            // 2 s * 44100 frames * 2 channels * 2 bytes = 352800 bytes.
            assertEquals(2 * 44100 * 4, sound.length);
            // 20 frames * 8 bytes = 160 bytes of video plus the PCM make up the whole output file.
            assertEquals(20 * FRAME_BYTES + sound.length, output.length());
            ByteBuffer frames = ByteBuffer.wrap(sound).order(ByteOrder.nativeOrder());
            // The first clip starts 0.5 s in, each mono sample doubled in time and made stereo; the
            // second follows it after one second.
            short[] expected = {11025, 11025, 11025, 11025, 11026, 11026};
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i], frames.getShort(i * 2));
            }
            // Byte 44100*4 is one second in, with 4 bytes per stereo frame; clip two starts there
            // with sample 0, and frame 44102 already holds source sample 1.
            assertEquals(0, frames.getShort(44100 * 4));
            assertEquals(1, frames.getShort(44102 * 4));
        }
        // The x264 settings keep tenths of a Mbps: both get the 8 Mbps chosen.
        assertEquals(Arrays.asList(8000000, 8000000), bitrates);
    }

    @Test
    public void aMissingPictureOrMusicFileEndsInFailure() throws Exception {
        // The music path has no registered track, so the recording ends with a single "100" report
        // and no completed mark.
        record(new VideoRecorder(new Service()), 8000000,
                Collections.singletonList(new AudioSources.AudioSourceInfo(music + ".gone", 0, 1000)));
        assertEquals(Collections.singletonList("100"), events);
        // picture rewrites p1.png, and the item is then pointed at a name beside it that does not
        // exist.
        repo.getItem(1).path = picture("p1", 0) + ".gone";
        record(new SecondaryVideoRecorder(new Service()), 80000000, Collections.<AudioSources.AudioSourceInfo>emptyList());
        assertEquals(Collections.singletonList("100"), events);
        // After the failed recording, no file exists at the output path.
        assertFalse(output.exists());
    }

    /** Configures the recorder as the service does, starts it and waits until it ends. */
    private void record(BaseRecorder recorder, int bitrate, List<AudioSources.AudioSourceInfo> audio) throws Exception {
        // A fresh event list and latch keep reports from an earlier recording out of this one.
        events.clear();
        ended = new CountDownLatch(1);
        recorder.setPreviewWidth(1080);
        recorder.setWatermarkEnabled(true);
        recorder.setVideoSize(64, 36);
        recorder.setFrameResId(1);
        // The 44100 here matches the 44.1 kHz rate that the PCM checks expect.
        recorder.configure(bitrate, FPS, 128000, 44100);
        recorder.setAudioSources(audio);
        recorder.setBackgroundImage(null, 25);
        recorder.startRecording(output.getPath());
        // Waits up to 20 s for a report of 100; on timeout the test fails and lists the events
        // seen so far.
        assertTrue("timed out; events " + events, ended.await(20, TimeUnit.SECONDS));
        recorder.stopCapture();
    }

    private String picture(String name, int color) throws Exception {
        // A single-color 40 by 30 bitmap, smaller than the 64 by 36 video, is saved as a lossless
        // PNG in the cache directory, and its path is returned.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
