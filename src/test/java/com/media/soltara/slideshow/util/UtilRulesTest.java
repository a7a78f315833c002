package com.media.soltara.slideshow.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileSizesUseBinaryUnits() {
        Locale.setDefault(Locale.US);
        assertEquals("512 B", StorageUtil.formatFileSize(512));
        assertEquals("1.50 KB", StorageUtil.formatFileSize(1536));
        assertEquals("150 MB", StorageUtil.formatFileSize(157286400));
        assertEquals("2.00 GB", StorageUtil.formatFileSize(2147483648L));
    }

    @Test
    public void bitrateIndexFallsBackToTheLastEntry() {
        assertEquals(4000000, MediaTranscoder.getBitrateForIndex(0));
        assertEquals(40000000, MediaTranscoder.getBitrateForIndex(8));
        assertEquals(40000000, MediaTranscoder.getBitrateForIndex(-1));
    }

    @Test
    public void resamplingRepeatsNearestBytes() {
        assertArrayEquals(new byte[]{1, 1, 2, 3, 3, 4}, MediaTranscoder.resampleBytes(new byte[]{1, 2, 3, 4}, 1.5f));
        assertArrayEquals(new byte[]{1, 3}, MediaTranscoder.resampleBytes(new byte[]{1, 2, 3, 4}, 0.5f));
        assertEquals(0, MediaTranscoder.resampleBytes(new byte[]{1, 2}, 0f).length);
    }

    @Test
    public void rootPrefixesAreStripped() {
        assertEquals("/storage/emulated/0/x.mp4", MediaFileUtil.stripRootPrefix("/storage/emulated/0/x.mp4"));
        assertEquals("/storage/emulated/0/x.mp4", MediaFileUtil.stripRootPrefix("/root_path/storage/emulated/0/x.mp4"));
        assertEquals("/sdcard/a.mp3", MediaFileUtil.stripRootPrefix(MediaFileUtil.PROVIDER_ROOT_PREFIX + "/sdcard/a.mp3"));
        assertEquals("/sdcard/b.mp3", MediaFileUtil.stripRootPrefix("/document/raw:/sdcard/b.mp3"));
        assertEquals("", MediaFileUtil.stripRootPrefix("/other/c.mp3"));
    }

    @Test
    public void uniqueFilesGetACounterBeforeTheExtension() throws Exception {
        File dir = folder.getRoot();
        assertEquals("song.mp3", MediaFileUtil.createUniqueFile("/any/where/song.mp3", dir).getName());
        assertEquals("song(1).mp3", MediaFileUtil.createUniqueFile("song.mp3", dir).getName());
        assertEquals("song(2).mp3", MediaFileUtil.createUniqueFile("song.mp3", dir).getName());
        assertTrue(new File(dir, "song(2).mp3").exists());
        assertEquals("README", MediaFileUtil.createUniqueFile("README", dir).getName());
        assertEquals("README(1)", MediaFileUtil.createUniqueFile("README", dir).getName());
        assertNull(MediaFileUtil.createUniqueFile(null, dir));
    }

    @Test
    public void fileUriGivesItsPath() {
        File file = new File(folder.getRoot(), "photo.jpg");
        assertEquals(file.getPath(), MediaFileUtil.getRealPathFromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(file)));
    }
}
