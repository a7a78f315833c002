/*
 * One call wraps FileProvider, building the authority from the package name.
 */
package com.media.soltara.slideshow.util;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content URIs for the app's files, so other apps can be granted read access to them. The
 * FileProvider is declared in the manifest under the authority "<package>.provider", with the
 * folders of res/xml/file_paths.xml.
 */
public class FileUriUtils {

    public static Uri getFileUri(Context context, File file) {
        // FileProvider throws IllegalArgumentException for a file outside its configured folders.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}
