/*
 * Static helpers for a slideshow app: they add, update and remove image and video entries in the
 * system media store, list music files and image folders from it, build storage paths, format
 * sizes, times and file names, and check unlock preferences, connectivity, permissions and the
 * export service. The update methods fall back to the matching insert method when no row holds the
 * old path. Music listing calls the duration probe to recover missing lengths. The directory
 * getters share the Android 10 check and the directory creator, and default-music copying and
 * exported-file cleanup build on them. The class holds no state of its own; only the internet
 * check reads a system property.
 */
package com.media.soltara.slideshow.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.LongSparseArray;

import com.media.soltara.slideshow.model.MediaFile;
import com.media.soltara.slideshow.model.Music;
import com.media.soltara.slideshow.model.Playlist;
import com.media.soltara.slideshow.model.PlaylistItem;
import com.media.soltara.slideshow.service.ExportSlideshowService;
import com.mivitro.core.RenderItem;
import com.mivitro.core.RenderRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * All members are static, so callers use the class directly and no instance is ever needed.
 */
public class MediaUtils {

    /**
     * Points the media-store image row for oldPath at the new path and title, or inserts a fresh
     * row when none exists, so a renamed file is never left without an entry.
     */
    public static void updateImageMedia(Context context, MediaFile image, String oldPath) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cur = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                "_data = ?", new String[]{oldPath}, null);
        // A null cursor and an empty cursor are handled alike: the row cannot be found, so a full
        // insert with type and date replaces the update.
        if (cur == null) {
            insertImageMedia(context, image);
            return;
        } else if (!cur.moveToFirst()) {
            cur.close();
            insertImageMedia(context, image);
            return;
        }
        // Only title and path change here; the type and date-added values from the original insert
        // stay as they were.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, image.title);
        values.put(MediaStore.Images.Media.DATA, image.path);
        try {
            // The update matches on oldPath, the same value the query just found, so every row
            // that shares that path is changed together; a failing update is printed and otherwise
            // ignored.
            resolver.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                    "_data = ?", new String[]{oldPath});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cursor is closed only after the update, because the update path returns here rather
        // than in the early branches.
        cur.close();
    }

    /** The system property naming the host:port that hasInternetAccess connects to. */
    public static final String INTERNET_CHECK_ADDRESS = "internet_check_address";

    /**
     * Opens a raw TCP connection to the host:port in the property, falling back to port 53 on the
     * default address, with a 10-second timeout; success means the host answered, not just that a
     * network is up.
     */
    public static boolean hasInternetAccess() { // Google by default
        try {
            // The property value must be "host:port"; index 0 is the host and index 1 is parsed as
            // the port number.
            String[] address = System.getProperty(INTERNET_CHECK_ADDRESS, "8.8.8.8:53").split(":");
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 10000);
            socket.close();
            return true;
        } catch (IOException | OutOfMemoryError ignore) {
            return false;
        }
    }

    /**
     * Builds "Image_" followed by the current time as year_month_day_hour_minute_second; two calls
     * within the same second return the same name.
     */
    public static String generateImageFileName() {
        String prefix = "Image_";
        // Locale.US keeps the digits ASCII whatever the device language is.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        Date date = new Date();
        return String.format("%s", prefix + formatter.format(date));
    }

    /**
     * Removes every row in the external files table whose _data column equals path exactly.
     */
    public static void deleteMediaFile(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{path});
    }

    /**
     * Picks the largest power of the unit that fits and prints one decimal place: 1536 bytes with
     * si false gives exp 1, prefix "Ki" and "1.5 KiB"; 1500 with si true gives "1.5 kB".
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit return before the logarithm, so exp is at least 1 and charAt(exp -
        // 1) stays in range for normal sizes.
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Binary units add "i" and use upper-case K; SI units use lower-case k.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String getPhotoEditorDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "PhotoEditor";
    }

    /**
     * Lists audio rows newest-added first and keeps only tracks with an existing file, a format
     * outside the excluded extensions and a length over one second.
     */
    public static List<Music> queryMusicFiles(Context context) {
        List<Music> songs = new ArrayList<>();

        String[] cursorCols = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
        };

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                cursorCols,
                null, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");

        if (cursor == null) return songs;

        if (cursor.moveToFirst()) {
            do {
                long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

                // Check if file still exists
                if (TextUtils.isEmpty(data) || !new File(data).exists() || data.endsWith(".amr") || data.endsWith(".ape") || data.endsWith(".ac3"))
                    continue;
                if (TextUtils.isEmpty(title))
                    title = "Unknown";
                if (TextUtils.isEmpty(artist))
                    artist = "Unknown";
                // A stored length of one second or less is re-read from the file; the probe
                // returns -1 on failure, so such tracks fail the next check and are skipped.
                if (duration <= 1000) {
                    duration = getVideoDuration(data);
                }
                if (duration <= 1000) continue;
                songs.add(new Music(songId, title, data, artist, duration, albumId));
            } while (cursor.moveToNext());
        }
        // The cursor is closed on the normal path; an empty result still returns the empty list.
        cursor.close();
        return songs;
    }

    /**
     * Either the paid unlock flag or the star-based flag is enough to unlock resolutions.
     */
    public static boolean isVideoResolutionUnlocked(Context context) {
        return PrefUtils.getBoolean(context, "pref_unlock_video_resolution", false) ||
                PrefUtils.getBoolean(context, "pref_unlock_resolution_by_star", false);
    }

    /**
     * On Android 10 and later the folder sits in the app's own external Downloads directory;
     * earlier versions use the shared external storage root. It is created before it is returned.
     */
    public static String getBackgroundDir(Context context) {
        String dir;
        if (isAndroidQOrLater()) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + AppConstants.BACKGROUND_DIR_PATH;
        } else dir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + AppConstants.BACKGROUND_DIR_PATH;
        ensureDirectory(dir);
        return dir;
    }

    /**
     * Registers a finished video with the media store and then asks the scanner to index the file
     * as well.
     */
    public static void insertVideoMedia(Context context, MediaFile video) {
        File f = new File(video.path);
        // File.length gives 0 when the file does not exist, so the size column is then 0.
        long fileSize = f.length();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, video.path);
        values.put(MediaStore.Video.Media.TITLE, video.title);
        values.put(MediaStore.Video.Media.SIZE, fileSize);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        values.put(MediaStore.Video.Media.DURATION, video.duration);
        // Date-added and date-modified are stored in seconds, while date-taken on the next lines
        // is in milliseconds, as each column expects.
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        context.getContentResolver().insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(video.path))));
    }

    /**
     * Same query as deleteMediaFile: deletes media-store rows whose _data column equals path
     * exactly.
     */
    public static void deleteMediaEntry(Context context, String path) {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{path});
    }

    /**
     * Transitions unlock through either the purchase flag or the star-based flag.
     */
    public static boolean isTransitionUnlocked(Context context) {
        return PrefUtils.getBoolean(context, "pref_unlock_all_transition", false) ||
                PrefUtils.getBoolean(context, "pref_unlock_transition_by_star", false);
    }

    /**
     * Reports only that an active network is connected; unlike hasInternetAccess it makes no
     * connection to a remote host.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Same pattern as the image name with the "Video_" prefix, down to the second.
     */
    public static String generateVideoFileName() {
        String prefix = "Video_";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
        Date date = new Date();
        return String.format("%s", prefix + formatter.format(date));
    }

    /**
     * Reads the duration in milliseconds from the file's metadata; any failure, including a
     * missing value that cannot be parsed, gives -1.
     */
    public static int getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // The retriever is released whether or not the read succeeded, and an IOException from
            // release is ignored.
            try {
                retriever.release();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Groups existing image files into one playlist per media-store bucket, sorts each playlist
     * newest first, drops empty ones, then sorts the list with the playlist comparator.
     */
    public static List<Playlist> queryImageFolders(Context context) {
        List<Playlist> playlists = new ArrayList<>();

        // Keyed by bucket id, so every row from the same folder lands in the same playlist.
        LongSparseArray<Playlist> playlistHashMap = new LongSparseArray<>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATE_MODIFIED,
        };

        Cursor mCursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        if (mCursor != null) {
            final int idColumn = mCursor.getColumnIndex(MediaStore.Images.Media._ID);
            final int dataColumn = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            final int folderIdColumn = mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            final int folderNameColumn = mCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            final int dateModifiedColumn = mCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);

            while (mCursor.moveToNext()) {
                long folderId = mCursor.getLong(folderIdColumn);
                String path = mCursor.getString(dataColumn);
                if (path == null) continue;
                if (!new File(path).exists()) continue;
                long date = mCursor.getLong(dateModifiedColumn);
                // Media-store modification times are in seconds; a value with fewer than 13
                // digits, such as a 10-digit second count, is multiplied by 1000 to become
                // milliseconds.
                if (String.valueOf(date).length() < 13) {
                    date *= 1000;
                }
                // Only lower-case .jpg, .png and .jpeg paths count, and this test runs after the
                // existence check.
                if (!path.endsWith(".jpg") && !path.endsWith(".png") && !path.endsWith(".jpeg"))
                    continue;

                // Rows come newest first, so the first row seen for a bucket sets the name, folder
                // path and starting date.
                Playlist playlist = playlistHashMap.get(folderId);
                if (playlist == null) {
                    String name = mCursor.getString(folderNameColumn);
                    if (TextUtils.isEmpty(name)) {
                        // A blank bucket name falls back to the parent directory path of the first
                        // image.
                        name = path.substring(0, path.lastIndexOf("/"));
                    }

                    playlist = new Playlist(folderId, name, path.substring(0, path.lastIndexOf("/")));
                    playlist.dateMillis = date;
                    playlistHashMap.put(folderId, playlist);
                }

                // The media-store _id is read as an int for the item.
                PlaylistItem item = new PlaylistItem(mCursor.getInt(idColumn), path, date);
                playlist.items.add(item);
            }
            mCursor.close();
        }

        for (int i = 0; i < playlistHashMap.size(); i++) {
            Playlist playlist = playlistHashMap.valueAt(i);
            if (playlist.items != null && playlist.items.size() > 0) {
                // Sorting compares whole seconds, newest first; items within the same second
                // compare as equal.
                Collections.sort(playlist.items, (image1, image2) -> (int) (image2.dateMillis / 1000 - image1.dateMillis / 1000));
                // After the sort the first item is the newest, so its time becomes the playlist
                // date used by the final sort.
                playlist.dateMillis = playlist.items.get(0).dateMillis;
                playlists.add(playlist);
            }
        }

        Collections.sort(playlists, new Playlist.PlaylistComparator());
        return playlists;
    }

    /**
     * Formats with the Android DateFormat pattern rules, taking the time in milliseconds.
     */
    public static String formatDate(String format, long date) {
        return DateFormat.format(format, date).toString();
    }

    @SuppressLint("DefaultLocale")
    public static String formatDuration(long duration) {
        long second = duration / 1000;
        // Prints minutes and seconds only: 125000 ms gives 125 s, then 2 minutes and 5 seconds,
        // "02:05".
        return String.format("%02d:%02d", second % 3600 / 60, second % 60);
    }

    /**
     * Requires all four purchase flags; the star-based unlock flags are not consulted here.
     */
    public static boolean hasAllUnlocks(Context context) {
        boolean removeAds = PrefUtils.getBoolean(context, "pref_remove_ads", false);
        boolean removeWatermark = PrefUtils.getBoolean(context, "pref_remove_watermark", false);
        boolean unlockAllTransition =
                PrefUtils.getBoolean(context, "pref_unlock_all_transition", false);
        boolean unlockAllResolution =
                PrefUtils.getBoolean(context, "pref_unlock_video_resolution", false);
        return removeAds && removeWatermark && unlockAllTransition && unlockAllResolution;
    }

    /**
     * Inserts an image row with a generic image type and the current time in seconds, stored as a
     * string, then asks the scanner to index the file.
     */
    public static void insertImageMedia(Context context, MediaFile image) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, image.path);
        values.put(MediaStore.Images.Media.TITLE, image.title);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 + "");
        context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(image.path))));
    }

    /**
     * A null path is a no-op; the result of mkdirs is not checked, so a failed creation is silent.
     */
    public static void ensureDirectory(String dir) {
        if (dir == null) return;
        File destDir = new File(dir);
        if (!destDir.exists()) destDir.mkdirs();
    }

    public static String getImageDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConstants.TEMP_DIR_PATH;
    }

    /**
     * Copies a raw resource into the music folder under a fixed file name and reports whether the
     * file is there afterwards.
     */
    public static boolean copyDefaultMusic(Context context, int sourceId) {
        String foldPath = MediaUtils.getMusicDir(context);
        File filefold = new File(foldPath);
        if (!filefold.exists())
            filefold.mkdirs();
        // An existing file with this name is treated as already copied, and its contents are not
        // checked; a copy that fails partway is deleted.
        File fileSave = new File(foldPath, "Default music_1.mp3");
        if (fileSave.exists())
            return true;
        try (InputStream inputStream = context.getResources().openRawResource(sourceId);
             FileOutputStream out = new FileOutputStream(fileSave)) {
            byte[] buff = new byte[1024];
            int read;
            // The loop stops when read returns 0 or -1, copying in 1 KB blocks.
            while ((read = inputStream.read(buff)) > 0)
                out.write(buff, 0, read);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            fileSave.delete();
        }
        return false;
    }

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; // Android 10
    }

    /**
     * Deletes the files of render items whose path lies under the temp image folder; items
     * elsewhere are left alone.
     */
    public static void deleteExportedFiles() {
        final String tempDir = getImageDir();
        List<RenderItem> sources = RenderRepository.getInstance().getItems();
        for (RenderItem source : sources) {
            if (source.path.startsWith(tempDir)) {
                File file = new File(source.path);
                if (file.exists()) file.delete();
            }
        }
    }

    /**
     * Same storage choice as getBackgroundDir, but with the music subfolder; the folder is created
     * before it is returned.
     */
    public static String getMusicDir(Context context) {
        String dir;
        if (isAndroidQOrLater()) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + File.separator + AppConstants.MUSIC_DIR_PATH;
        } else
            dir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConstants.MUSIC_DIR_PATH;
        ensureDirectory(dir);
        return dir;
    }

    /**
     * Returns true only if every permission is granted; an empty list gives true, and after the
     * first denial the && skips the remaining checks.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        boolean hasAllPermissions = true;
        for (String permission : permissions) {
            hasAllPermissions = hasAllPermissions && (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        }
        return hasAllPermissions;
    }

    /**
     * Scans the services the system reports as running and matches the export service by its full
     * class name.
     */
    public static boolean isExportServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ExportSlideshowService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same flow as updateImageMedia for the video table: the row for oldPath gets the new title
     * and path, or a full insert is made when no row matches.
     */
    public static void updateVideoMedia(Context context, MediaFile video, String oldPath) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cur = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                "_data = ?", new String[]{oldPath}, null);
        if (cur == null) {
            insertVideoMedia(context, video);
            return;
        }
        if (!cur.moveToFirst()) {
            cur.close();
            insertVideoMedia(context, video);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, video.title);
        values.put(MediaStore.Video.Media.DATA, video.path);
        try {
            resolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values,
                    "_data = ?", new String[]{oldPath});
        } catch (Exception e) {
            e.printStackTrace();
        }
        cur.close();
    }
}
