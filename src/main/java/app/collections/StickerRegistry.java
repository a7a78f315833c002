/*
 * Keeps one static map from folder key to sticker paths. setStickers replaces the whole map
 * reference, so later lookups see the new map.
 */
package app.collections;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sticker asset paths of each sticker folder, under the keys "sticker1" to "sticker12".
 */
public class StickerRegistry {
    public static HashMap<String, ArrayList<String>> stickerMap = new HashMap<>();

    public static void setStickers(HashMap<String, ArrayList<String>> stickers) {
        stickerMap = stickers;
    }
}
