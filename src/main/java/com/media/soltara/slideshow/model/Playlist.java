/*
 * Holds a named playlist with its items and sorts playlists by name or by date through
 * PlaylistComparator. The constructor starts items as an empty list, and dateMillis stays 0 until
 * set.
 */
package com.media.soltara.slideshow.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Playlist {
    public final static int SORT_BY_NAME = 0;
    public final static int SORT_BY_DATE = 1;
    public final static int ORDER_ASCENDING = 0;
    public final static int ORDER_DESCENDING = 1;
    public String name;
    public long id;
    public long dateMillis;
    public String path;
    public List<PlaylistItem> items;
    public Playlist(long id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.items = new ArrayList<>();
    }

    public static class PlaylistComparator implements Comparator<Playlist> {
        /**
         * With the no-argument constructor these defaults sort by date, newest first.
         */
        int sortField = 1;
        int sortDirection = 1;

        public PlaylistComparator(int field, int direction) {
            this.sortField = field;
            this.sortDirection = direction;
        }

        public PlaylistComparator() {

        }

        @Override
        public int compare(Playlist item1, Playlist item2) {
            // Names compare lower-cased, so case is ignored; both names must be non-null.
            if (sortField == SORT_BY_NAME) {
                if (sortDirection == ORDER_ASCENDING) {
                    return item1.name.toLowerCase()
                                     .compareTo(item2.name.toLowerCase());
                } else {
                    return item2.name.toLowerCase()
                                     .compareTo(item1.name.toLowerCase());
                }
            } else {
                if (sortDirection == ORDER_ASCENDING) {
                    // Dates compare in whole seconds, so times under a second apart tie: 1500 and
                    // 1999 ms both give 1. Any direction other than ORDER_ASCENDING sorts
                    // descending.
                    return (int) ((item1.dateMillis / 1000) - (item2.dateMillis / 1000));
                } else {
                    return (int) ((item2.dateMillis / 1000) - (item1.dateMillis / 1000));
                }
            }
        }
    }
}
