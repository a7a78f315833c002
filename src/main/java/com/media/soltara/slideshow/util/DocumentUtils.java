/*
 * Every helper is static and keeps no state. The three authority tests compare a URI's authority
 * with the system document providers' names. getDataColumn runs a one-column query, and the add
 * and delete helpers work on MediaStore through the ContentResolver.
 */
package com.media.soltara.slideshow.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Document and MediaStore helpers: which provider a document URI belongs to, the file path
 * behind a content URI, and adding or deleting media files.
 */
public class DocumentUtils {

    public static boolean isExternalStorageDocument(Uri uri) {
        // The constant sits on the left of equals, so a URI with a null authority gives false
        // instead of throwing.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Returns the _data column (the file path) of the first row the query gives, or null.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Try-with-resources closes the cursor on every path; a null cursor or an empty result
        // gives null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the result has no
                // _data column.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        }
        return null;
    }

    public static void addImageToMediaStore(ContentResolver resolver, Context context, String path, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        // The MIME type is always image/jpeg, whatever the file holds.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_ADDED is counted in seconds, hence the millisecond clock divided by 1000.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Deletes the file, and its MediaStore row, which removes the file where a plain delete is not
     * allowed.
     */
    public static void deleteDocument(Context context, String path) {
        // The result of delete is ignored, so the MediaStore delete below runs whether or not the
        // file went away.
        new File(path).delete();
        // Only rows whose _data equals the path exactly are removed; the path is passed as a
        // selection argument, not written into the SQL text.
        context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + "=?", new String[]{path});
    }
}
