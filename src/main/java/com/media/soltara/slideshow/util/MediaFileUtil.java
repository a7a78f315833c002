/*
 * Turns content and document URIs into file paths for picked media. When no path can be resolved,
 * it copies the bytes into the app's cache instead. getRealPathFromUri is the central resolver and
 * branches on the document authority or on the plain file/content scheme; copyAudioToCache and
 * getDisplayName both build on it. Its downloads branch chains getDisplayName,
 * getDocumentsCacheDir, createUniqueFile and copyUriToFile to produce a cache copy. Other helpers
 * build a timestamped picture path, look up an MP3 in the audio store by file name, and strip
 * known provider prefixes from path strings.
 */
package com.media.soltara.slideshow.util;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaFileUtil {
    private static final String FILE_UTIL_TAG = "FileUtil";
    /**
     * Prefixes that stripRootPrefix removes from a path string to recover the file path behind it.
     */
    public static final String DOCUMENT_RAW_PREFIX = "/document/raw:";
    public static final String ROOT_PATH_PREFIX = "/root_path";
    public static final String PROVIDER_ROOT_PREFIX = "content://com.lenovo.FileBrowser.FileProvider/root_path";
    /**
     * stripRootPrefix returns paths that already start with this primary-storage root unchanged.
     */
    public static final String EMULATED_STORAGE_PATH = "/storage/emulated/0";
    String sampleRecordingUri = "content://com.lenovo.FileBrowser.FileProvider/root_path/storage/emulated/0/bsRecorder/ScreenRecorder/op.mp4";

    /**
     * Returns the resolved path when getRealPathFromUri finds one. Otherwise it copies the content
     * into a fixed cache file named unknown.mp3, so each such call overwrites the previous copy.
     * Any exception while opening or copying yields null.
     */
    public static String copyAudioToCache(Context context, Uri uri) {
        String realPath = MediaFileUtil.getRealPathFromUri(context, uri);
        if (realPath != null) {
            return realPath;
        }
        FileInputStream fileInputStream = null;
        try {
            // Closing this stream also closes the descriptor.
            fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(context.getContentResolver().openFileDescriptor(uri, "r"));
            File file = new File(context.getCacheDir(), "unknown.mp3");
            MediaFileUtil.copyStream(fileInputStream, file.getAbsolutePath());
            fileInputStream.close();
            return file.getAbsolutePath();
        } catch (Exception exception) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException iOException) {
                    iOException.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Builds a .jpg path named by the current time, like "_yyyy-MM-dd_HH-mm-ss.jpg", but does not
     * create the file. It uses a subfolder of the public Pictures folder when external storage is
     * mounted, otherwise the app's files directory. Two calls within the same second get the same
     * name.
     */
    public static File createImageFile(Context context, String subdir) {
        String path;
        String timestamp = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss", Locale.CHINA).format(new Date());
        if (MediaFileUtil.isExternalStorageMounted()) {
            path = MediaFileUtil.createPicturesSubdir(subdir);
            // createPicturesSubdir reports failure with an empty string, which becomes null here
            // and then makes the method return null.
            path = TextUtils.isEmpty(path) ? null : path + File.separator + timestamp + ".jpg";
        } else {
            path = context.getFilesDir().getPath() + File.separator + timestamp + ".jpg";
        }
        if (TextUtils.isEmpty(path)) return null;
        return new File(path);
    }

    /**
     * Copies the whole URI content into targetPath and truncates any existing file. Returns false
     * when the copy fails partway.
     */
    private static boolean copyUriToFile(Context context, Uri uri, String targetPath) {
        InputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new BufferedOutputStream(new FileOutputStream(targetPath, false));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            return true;
        } catch (IOException iOException) {
            iOException.printStackTrace();
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
        }
    }

    /**
     * Replaces any file at targetPath and copies in 5 KB chunks. The input stream is left open for
     * the caller to close. Errors surface as IOException; otherwise the result is true.
     */
    private static boolean copyStream(FileInputStream stream, String targetPath) throws IOException {
        FileOutputStream output = new FileOutputStream(targetPath);
        byte[] buffer = new byte[5120];
        while (true) {
            int read = stream.read(buffer);
            if (read == -1) break;
            output.write(buffer, 0, read);
        }
        output.flush();
        output.close();
        return true;
    }

    /**
     * Creates the Pictures subfolder with any missing parents and returns its absolute path. It
     * returns an empty string, not null, when the folder is missing and cannot be made.
     */
    @RequiresApi(value=8)
    public static String createPicturesSubdir(String subdir) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), subdir);
        if (!dir.exists() && !dir.mkdirs()) {
            return "";
        }
        return dir.getAbsolutePath();
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only mount reports a different state and yields
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Scans every row of the external audio store, sorted by title. It returns the _data path of
     * the last row whose path contains ".mp3", whose duration parses to a positive number, and
     * whose last path segment equals that of fileName. For example, fileName "a/b/song.mp3"
     * matches a row ending in "/song.mp3". The result is an empty string when nothing matches or
     * the query gives no cursor.
     */
    public static String findAudioPathByName(Context context, String fileName) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{"title", "duration", "_data"};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, "title ASC");
        String audioPath = "";
        if (cursor != null && cursor.moveToNext()) {
            do {
                String data = cursor.getString(cursor.getColumnIndex("_data"));
                String duration = cursor.getString(cursor.getColumnIndex("duration"));
                String targetName;
                try {
                    // A name with no slash is compared whole.
                    targetName = fileName.split("/")[fileName.split("/").length - 1];
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    targetName = "";
                }
                try {
                    // A non-numeric duration skips this row but does not end the scan.
                    if (duration != null && Long.parseLong(duration) > 0L && data.contains(".mp3")
                            && data.split("/")[data.split("/").length - 1].equals(targetName)) {
                        audioPath = data;
                    }
                }
                catch (NumberFormatException numberFormatException) {
                    numberFormatException.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return audioPath;
    }

    /**
     * When the resolver reports no MIME type, the name comes from the resolved file path, else
     * from the URI's last segment. Otherwise the provider's _display_name column is read, and the
     * result is null if the query gives no cursor or no name.
     */
    public static String getDisplayName(@NonNull Context context, Uri uri) {
        String displayName;
        if (context.getContentResolver().getType(uri) == null && context != null) {
            String realPath = MediaFileUtil.getRealPathFromUri(context, uri);
            displayName = realPath == null ? MediaFileUtil.getLastPathSegment(uri.toString()) : new File(realPath).getName();
        } else {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex("_display_name");
                displayName = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                cursor.close();
            } else {
                displayName = null;
            }
        }
        return displayName;
    }

    /**
     * Resolves a URI to a file path. On API 19+, a primary external-storage id like
     * "primary:DCIM/a.jpg" maps to the external storage directory plus "DCIM/a.jpg". Other volumes
     * use the root of the second external media directory. Download ids are tried as a raw path,
     * then as numeric ids under two download URIs, then copied into the cache. Media ids such as
     * "image:42" query the matching MediaStore table by _id. Otherwise a file URI returns its path
     * and a content URI its _data column; anything else gives null.
     */
    @TargetApi(value=19)
    public static String getRealPathFromUri(Context context, Uri uri) {
        Logger.logDebug("getPath", "getPath URI = " + uri);
        int sdkInt = Build.VERSION.SDK_INT;
        String path = null;
        Uri contentUri = null;
        if (sdkInt >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if (DocumentUtils.isExternalStorageDocument(uri)) {
                // The id is read as volume before the colon and relative path after it.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
                String storagePath;
                if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                    File[] externalMediaDirs = context.getExternalMediaDirs();
                    // With fewer than two media directories, the result is an empty string rather
                    // than null.
                    if (externalMediaDirs.length > 1) {
                        // Root of the secondary volume is the part before its "Android" folder
                        String absolutePath = externalMediaDirs[1].getAbsolutePath();
                        // For example, "/storage/XXXX-XXXX/Android/media/app" gives
                        // "/storage/XXXX-XXXX/" followed by the relative path.
                        storagePath = absolutePath.substring(0, absolutePath.indexOf("Android")) + split[1];
                    } else {
                        storagePath = "";
                    }
                } else {
                    // Before API 21 the volume name from the id is placed directly under /storage.
                    storagePath = "/storage/" + type + "/" + split[1];
                }
                return storagePath;
            }
            if (DocumentUtils.isDownloadsDocument(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                if (documentId != null && documentId.startsWith("raw:")) {
                    // Drops the 4-character "raw:" prefix and returns the path after it.
                    return documentId.substring(4);
                }
                String[] contentUriPrefixes = new String[]{"content://downloads/public_downloads", "content://downloads/my_downloads"};
                for (int i = 0; i < contentUriPrefixes.length; i++) {
                    // A non-numeric id (e.g. "msf:12") fails here and falls back to the cache copy.
                    try {
                        Uri downloadUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefixes[i]), Long.valueOf(documentId));
                        String dataPath = DocumentUtils.getDataColumn(context, downloadUri, null, null);
                        if (dataPath != null) {
                            return dataPath;
                        }
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                // Fall back to copying the content into the app's cache
                File file = MediaFileUtil.createUniqueFile(MediaFileUtil.getDisplayName(context, uri), MediaFileUtil.getDocumentsCacheDir(context));
                // createUniqueFile gives null when there is no display name or the file cannot be
                // made; a failed copy also turns the result into null.
                if (file != null) {
                    path = file.getAbsolutePath();
                    if (!MediaFileUtil.copyUriToFile(context, uri, path)) path = null;
                }
                return path;
            }
            if (DocumentUtils.isMediaDocument(uri)) {
                // The part after the colon is the MediaStore row id, matched against _id.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return DocumentUtils.getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                return DocumentUtils.getDataColumn(context, uri, null, null);
            }
        }
        return null;
    }

    /**
     * Cache subfolder for copies of download documents; it is created on first use.
     */
    public static File getDocumentsCacheDir(@NonNull Context context) {
        File file = new File(context.getCacheDir(), "documents");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Paths under the emulated storage root come back unchanged. Otherwise the provider root, root
     * path and document raw prefixes are tried in that order. String.replace removes every
     * occurrence of the matched prefix, not just the leading one. For example,
     * "/root_path/storage/emulated/0/a.mp4" becomes "/storage/emulated/0/a.mp4". A path with none
     * of these prefixes yields an empty string.
     */
    public static String stripRootPrefix(String path) {
        String truePath = "";
        if (path.startsWith(EMULATED_STORAGE_PATH)) {
            return path;
        }
        if (path.startsWith(PROVIDER_ROOT_PREFIX)) {
            truePath = path.replace(PROVIDER_ROOT_PREFIX, "");
        } else if (path.startsWith(ROOT_PATH_PREFIX)) {
            truePath = path.replace(ROOT_PATH_PREFIX, "");
        } else if (path.startsWith(DOCUMENT_RAW_PREFIX)) {
            truePath = path.replace(DOCUMENT_RAW_PREFIX, "");
        }
        return truePath;
    }

    /**
     * Null in gives null out; a trailing slash yields an empty string.
     */
    public static String getLastPathSegment(String path) {
        if (path == null) {
            return null;
        }
        // With no slash, lastIndexOf gives -1 and the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Creates an empty file in directory using only the last name component of fileName. If that
     * name is taken, it tries "clip(1).mp4", "clip(2).mp4" and so on. It returns null for a null
     * name, when createNewFile throws, or when it returns false.
     */
    @Nullable
    public static File createUniqueFile(@Nullable String fileName, File directory) {
        if (fileName == null) {
            return null;
        }
        fileName = new File(fileName).getName();
        File file = new File(directory, fileName);
        if (file.exists()) {
            // Append "(n)" before the extension until the name is free
            int dotIndex = fileName.lastIndexOf('.');
            int counter = 0;
            String extension;
            // dotIndex > 0 means a name like ".nomedia" has no extension, so its next free name is
            // ".nomedia(1)".
            if (dotIndex > 0) {
                extension = fileName.substring(dotIndex);
                fileName = fileName.substring(0, dotIndex);
            } else {
                extension = "";
            }
            while (file.exists()) {
                counter++;
                file = new File(directory, fileName + "(" + counter + ")" + extension);
            }
        }
        boolean created;
        try {
            created = file.createNewFile();
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            return null;
        }
        if (!created) return null;
        return file;
    }
}
