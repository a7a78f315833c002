/*
 * The whole list is one JSON string. saveRecentMusic turns each Music into an object and stores
 * the full array, and getRecentMusic parses it back in the same order. Any ordering, such as
 * newest first, is therefore the order the caller saved.
 */
package com.media.soltara.slideshow.util;

import android.content.Context;

import com.media.soltara.slideshow.model.Music;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of recently chosen music, newest first, kept in the settings as a JSON array.
 */
public class MusicPrefs {
    private static final String PREF_RECENT_MUSIC = "pref_recent_music";

    public static List<Music> getRecentMusic(Context context) {
        List<Music> musics = new ArrayList<>();
        String json = PrefUtils.prefs(context).getString(PREF_RECENT_MUSIC, null);
        if (json == null) {
            // No stored string yet gives an empty list.
            return musics;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // id, duration and size are required, so an entry missing one throws and stops the
                // read, but entries read before it stay in the list. title, path and artist come
                // back null when absent, matching the save side, where org.json drops a key whose
                // value is null.
                musics.add(new Music(o.getLong("id"), o.optString("title", null), o.optString("path", null),
                        o.optString("artist", null), o.getLong("duration"), o.getLong("size")));
            }
        } catch (JSONException e) {
            Logger.logWarning("recent music unreadable: " + e.getMessage());
        }
        return musics;
    }

    public static boolean isRecentMusicEmpty(Context context) {
        // Parses the whole list each call; an unreadable string also counts as empty.
        return getRecentMusic(context).isEmpty();
    }

    public static void saveRecentMusic(Context context, List<Music> musics) {
        JSONArray array = new JSONArray();
        try {
            for (Music music : musics) {
                // The album id goes under "size", the key saved lists already use.
                array.put(new JSONObject().put("id", music.id).put("title", music.title).put("path", music.path)
                        .put("artist", music.artist).put("duration", music.duration).put("size", music.albumId));
            }
        } catch (JSONException e) {
            Logger.logWarning("recent music not saved: " + e.getMessage());
            // Nothing is stored on failure, so the previous list stays in the settings.
            return;
        }
        PrefUtils.setPreference(context, PREF_RECENT_MUSIC, array.toString());
    }
}
