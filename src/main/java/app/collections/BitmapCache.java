/*
 * One process-wide static map. put replaces any earlier bitmap under the same key, and get returns
 * null for a key never put.
 */
package app.collections;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Bitmaps kept in memory by key; the editor keeps its undo snapshot here.
 */
public class BitmapCache {
    private static final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    public static void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    public static Bitmap get(String key) {
        return bitmaps.get(key);
    }
}
