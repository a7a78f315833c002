/*
 * Fakes the device's media library for Robolectric tests. installMediaStore registers an in-memory
 * ContentProvider under the MediaStore authority. addImage and addSong write real files to
 * external storage and add matching rows straight into the provider's static tables. Because those
 * tables are static and keyed by content URI, rows added by the helpers are what the app sees
 * through its ContentResolver queries. installMediaStore must run first in each test so the tables
 * start empty. addSong also registers its file with ShadowMediaPlayer so that playback of that
 * path can be prepared.
 */
package com.media.soltara.slideshow;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The host's part for the app's tests: a MediaStore with the files a test puts on the device. */
public class TestHost {

    /** The device's MediaStore: rows per table; a "_data = ?" selection matches the file path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * One list of rows per content URI, static so the helpers can fill it without a provider
         * instance; it lives until installMediaStore clears it.
         */
        static final Map<Uri, List<Map<String, Object>>> tables = new HashMap<>();

        /**
         * Creates the table on first use, so an unknown URI behaves as an empty table and a query
         * on it returns an empty cursor.
         */
        static List<Map<String, Object>> rows(Uri uri) {
            return tables.computeIfAbsent(uri, u -> new ArrayList<>());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<Map<String, Object>> found = matching(uri, selection, args);
            // LinkedHashSet keeps the projection's order and drops repeated column names; with no
            // projection, the columns are the union of the matched rows' keys in the order they
            // are met.
            Set<String> columns = new LinkedHashSet<>();
            if (projection != null) {
                columns.addAll(Arrays.asList(projection));
            } else {
                found.forEach(row -> columns.addAll(row.keySet()));
            }
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            for (Map<String, Object> row : found) {
                // A row that lacks one of the columns yields null in that cell.
                cursor.addRow(columns.stream().map(row::get).toArray());
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Map<String, Object> row = new HashMap<>();
            values.keySet().forEach(key -> row.put(key, values.get(key)));
            // Ids follow the table size, so the third insert into an empty table gets _ID 3 and
            // the returned URI ends in /3.
            row.put(MediaStore.MediaColumns._ID, (long) rows(uri).size() + 1);
            rows(uri).add(row);
            return ContentUris.withAppendedId(uri, rows(uri).size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            // The URI is ignored: matching rows are removed from every table, and the count is
            // summed over all of them.
            for (List<Map<String, Object>> table : tables.values()) {
                List<Map<String, Object>> gone = matching(table, selection, args);
                table.removeAll(gone);
                count += gone.size();
            }
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            List<Map<String, Object>> found = matching(uri, selection, args);
            // The found maps are the stored rows themselves, so writing into them updates the
            // table in place.
            found.forEach(row -> values.keySet().forEach(key -> row.put(key, values.get(key))));
            return found.size();
        }

        private static List<Map<String, Object>> matching(Uri uri, String selection, String[] args) {
            return matching(rows(uri), selection, args);
        }

        private static List<Map<String, Object>> matching(List<Map<String, Object>> table, String selection, String[] args) {
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> row : table) {
                // Any non-null selection is treated as a match of the DATA column against args[0],
                // and the selection text itself is never read; a null selection matches every row.
                if (selection == null || args[0].equals(row.get(MediaStore.MediaColumns.DATA))) {
                    found.add(row);
                }
            }
            return found;
        }
    }

    /** Puts an empty MediaStore on the device. */
    public static void installMediaStore() {
        // The tables are static, so clearing them keeps rows from an earlier test out of this one.
        MediaStoreProvider.tables.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Writes a small JPEG into the Trip camera folder and lists it in the MediaStore. */
    public static String addImage(String name, int color) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip/" + name);
        file.getParentFile().mkdirs();
        // A 32x24 bitmap filled with one color, so each image's pixels depend only on the color
        // passed in.
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        List<Map<String, Object>> images = MediaStoreProvider.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Map<String, Object> row = new HashMap<>();
        // The row goes directly into the table and bypasses insert; _ID follows the table size, as
        // it does in insert.
        row.put(MediaStore.Images.Media._ID, images.size() + 1);
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Trip");
        row.put(MediaStore.Images.Media.BUCKET_ID, 7L);
        // Each new image gets a DATE_MODIFIED one higher than the image before it, so later images
        // are newer and ordering by date is deterministic.
        row.put(MediaStore.Images.Media.DATE_MODIFIED, 1600000000L + images.size());
        images.add(row);
        return file.getPath();
    }

    /** Writes a song file into Music, lists it in the MediaStore and lets the media player play it. */
    public static String addSong(String title, int durationMs) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + title + ".mp3");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 1024 zero bytes: the file only needs to exist, because its duration comes from the
            // MediaStore row and the shadow player rather than from decoding.
            out.write(new byte[1024]);
        }
        List<Map<String, Object>> songs = MediaStoreProvider.rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.Audio.Media._ID, (long) songs.size() + 1);
        row.put(MediaStore.Audio.Media.TITLE, title);
        row.put(MediaStore.Audio.Media.ARTIST, "Band");
        row.put(MediaStore.Audio.Media.DATA, file.getPath());
        row.put(MediaStore.Audio.Media.ALBUM_ID, 1L);
        row.put(MediaStore.Audio.Media.DURATION, (long) durationMs);
        songs.add(row);
        // Registers durationMs as the duration for this path; Robolectric's shadow player needs
        // media info for a data source before it can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file.getPath();
    }
}
