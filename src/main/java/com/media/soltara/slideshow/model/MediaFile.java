package com.media.soltara.slideshow.model;

import androidx.annotation.NonNull;

/**
 * Ordering depends on the static sortField and sortDirection, which all instances share. Changing
 * them affects every later sort, anywhere.
 */
public class MediaFile implements Comparable<MediaFile> {
    public final static int SORT_BY_NAME = 0;
    public final static int SORT_BY_TIME = 1;
    public final static int ORDER_ASCENDING = 0;
    public final static int ORDER_DESCENDING = 1;

    public static int sortField = SORT_BY_TIME;
    public static int sortDirection = ORDER_DESCENDING;
    public int id;
    public String title;
    public String path;
    public long dateAdded;
    public boolean checked;
    public int rating = 0;
    public String url;
    public long duration;

    public MediaFile() {
    }

    @Override
    public int compareTo(@NonNull MediaFile other) {
        // Any sortField other than SORT_BY_NAME orders by duration.
        if (sortField == SORT_BY_NAME) {

            if (sortDirection == ORDER_ASCENDING) {
                // Titles must be non-null on both sides. Case is ignored through toLowerCase.
                return title.toLowerCase()
                            .compareTo(other.title.toLowerCase());
            } else {
                return other.title.toLowerCase()
                                  .compareTo(title.toLowerCase());
            }

        } else {

            if (sortDirection == ORDER_ASCENDING) {

                if (duration > other.duration) {
                    return 1;
                } else if (duration < other.duration) {
                    return -1;
                } else {
                    // Reached only when the durations are equal, so this always returns 0.
                    return (int) (duration - other.duration);
                }

            } else {

                if (duration < other.duration) {
                    return 1;
                } else if (duration > other.duration) {
                    return -1;
                } else {
                    return (int) (other.duration - duration);
                }
            }
        }
    }

    /**
     * checked is not a parameter here and stays false.
     */
    public MediaFile(int id, String title, String path, long dateAdded, String url, long duration, int rating) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.dateAdded = dateAdded;
        this.url = url;
        this.duration = duration;
        this.rating = rating;
    }
}
