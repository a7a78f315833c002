/*
 * Tests storage and media helpers under Robolectric: size formatting, the bitrate table, byte
 * resampling, path-prefix stripping, unique file creation, and turning document and file URIs into
 * paths. The Downloads test builds a fake documents provider, DownloadsDocuments, and sets its
 * static file before calling copyAudioToCache. The copy step then gets the file's name through
 * query and its bytes through openFile. TemporaryFolder gives each test its own empty directory.
 */
package com.media.soltara.slideshow.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileSizesUseBinaryUnits() {
        // Fixes the decimal separator to a dot, which the expected strings depend on.
        Locale.setDefault(Locale.US);
        assertEquals("512 B", StorageUtil.formatFileSize(512));
        // 1536 is 1.5 × 1024, so the units are powers of 1024; 157286400 is 150 × 1024² and is
        // shown without decimals, and 2147483648 is 2 × 1024³.
        assertEquals("1.50 KB", StorageUtil.formatFileSize(1536));
        assertEquals("150 MB", StorageUtil.formatFileSize(157286400));
        assertEquals("2.00 GB", StorageUtil.formatFileSize(2147483648L));
    }

    @Test
    public void bitrateIndexFallsBackToTheLastEntry() {
        assertEquals(4000000, MediaTranscoder.getBitrateForIndex(0));
        assertEquals(40000000, MediaTranscoder.getBitrateForIndex(8));
        // A negative index falls outside the table and yields the same value as index 8.
        assertEquals(40000000, MediaTranscoder.getBitrateForIndex(-1));
    }

    @Test
    public void resamplingRepeatsNearestBytes() {
        // The output length is the input length times the factor, and each expected byte is the
        // input at index i / factor rounded down. With 1.5, outputs 0 to 5 read inputs 0, 0, 1, 2,
        // 2, 3; with 0.5, outputs 0 and 1 read inputs 0 and 2.
        assertArrayEquals(new byte[]{1, 1, 2, 3, 3, 4}, MediaTranscoder.resampleBytes(new byte[]{1, 2, 3, 4}, 1.5f));
        assertArrayEquals(new byte[]{1, 3}, MediaTranscoder.resampleBytes(new byte[]{1, 2, 3, 4}, 0.5f));
        assertEquals(0, MediaTranscoder.resampleBytes(new byte[]{1, 2}, 0f).length);
    }

    @Test
    public void rootPrefixesAreStripped() {
        // A bare storage path comes back unchanged, while a path with no known prefix gives an
        // empty string.
        assertEquals("/storage/emulated/0/x.mp4", MediaFileUtil.stripRootPrefix("/storage/emulated/0/x.mp4"));
        assertEquals("/storage/emulated/0/x.mp4", MediaFileUtil.stripRootPrefix("/root_path/storage/emulated/0/x.mp4"));
        assertEquals("/sdcard/a.mp3", MediaFileUtil.stripRootPrefix(MediaFileUtil.PROVIDER_ROOT_PREFIX + "/sdcard/a.mp3"));
        assertEquals("/sdcard/b.mp3", MediaFileUtil.stripRootPrefix("/document/raw:/sdcard/b.mp3"));
        assertEquals("", MediaFileUtil.stripRootPrefix("/other/c.mp3"));
    }

    @Test
    public void uniqueFilesGetACounterBeforeTheExtension() throws Exception {
        File dir = folder.getRoot();
        // Only the file name of the given path is used. This first call creates song.mp3 in dir,
        // which is why the next calls get (1) and then (2).
        assertEquals("song.mp3", MediaFileUtil.createUniqueFile("/any/where/song.mp3", dir).getName());
        assertEquals("song(1).mp3", MediaFileUtil.createUniqueFile("song.mp3", dir).getName());
        assertEquals("song(2).mp3", MediaFileUtil.createUniqueFile("song.mp3", dir).getName());
        assertTrue(new File(dir, "song(2).mp3").exists());
        // Without an extension, the counter goes at the end of the name.
        assertEquals("README", MediaFileUtil.createUniqueFile("README", dir).getName());
        assertEquals("README(1)", MediaFileUtil.createUniqueFile("README", dir).getName());
        assertNull(MediaFileUtil.createUniqueFile(null, dir));
    }

    @Test
    public void aDownloadsDocumentWithATextIdIsCopiedIntoTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.android.providers.downloads.documents";
        // Builds and creates the fake provider under the Downloads documents authority, so
        // resolver calls for that authority reach it.
        Robolectric.buildContentProvider(DownloadsDocuments.class).create(provider);
        ResolveInfo documents = new ResolveInfo();
        documents.providerInfo = provider;
        // Lists the provider under DocumentsContract.PROVIDER_INTERFACE, so the package manager
        // reports it as a documents provider for this authority.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        Files.write(new File(folder.getRoot(), "song.mp3").toPath(), new byte[]{1, 2, 3});
        DownloadsDocuments.file = new File(folder.getRoot(), "song.mp3");

        // The document id is text rather than a number; the copy lands in the cache's documents
        // folder under the provider's display name.
        String copy = MediaFileUtil.copyAudioToCache(app, DocumentsContract.buildDocumentUri(provider.authority, "msf:12"));
        assertEquals(new File(app.getCacheDir(), "documents/song.mp3").getPath(), copy);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(copy).toPath()));
    }

    /** The device's Downloads documents: one song file, named by its display name. */
    public static class DownloadsDocuments extends ContentProvider {
        /**
         * Set by the test before use; query and openFile both read it, so it must be set before
         * the provider is called.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Ignores projection and selection and always returns one row holding the file's name as
         * DISPLAY_NAME.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{file.getName()});
            return cursor;
        }
        /**
         * Opens the file read-only, whatever mode is asked for.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Writes are not supported and change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void fileUriGivesItsPath() {
        // The file is never created, so the expected path follows from the URI alone.
        File file = new File(folder.getRoot(), "photo.jpg");
        assertEquals(file.getPath(), MediaFileUtil.getRealPathFromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(file)));
    }
}
