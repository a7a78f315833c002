/*
 * Describes one media file on the device and orders files through compareTo. The order comes from
 * the static sortField and sortDirection, which every instance shares. Callers must set them
 * before sorting, because changing them mid-sort gives an inconsistent order.
 */
package com.media.soltara.slideshow.model;

import androidx.annotation.NonNull;

public class MediaFile implements Comparable<MediaFile> {
    public final static int SORT_BY_NAME = 0;
    public final static int SORT_BY_TIME = 1;
    public final static int ORDER_ASCENDING = 0;
    public final static int ORDER_DESCENDING = 1;

    /**
     * The defaults sort by creation time, newest first.
     */
    public static int sortField = SORT_BY_TIME;
    public static int sortDirection = ORDER_DESCENDING;
    public int id;
    public String title;
    public String path;
    public long duration;
    public boolean checked;
    public int type = 0;
    public String resolution;
    public long createdAt;

    public MediaFile() {
    }

    /**
     * Any sortDirection other than ORDER_ASCENDING sorts descending. Name sorting lower-cases both
     * titles, so it ignores case, and both titles must be non-null.
     */
    @Override
    public int compareTo(@NonNull MediaFile other) {
        // Any sortField other than SORT_BY_NAME orders by createdAt.
        if (sortField == SORT_BY_NAME) {

            if (sortDirection == ORDER_ASCENDING) {
                return title.toLowerCase()
                            .compareTo(other.title.toLowerCase());
            } else {
                // Swapping the operands reverses the order, putting "b" before "a".
                return other.title.toLowerCase()
                                  .compareTo(title.toLowerCase());
            }

        } else {

            if (sortDirection == ORDER_ASCENDING) {

                // Comparing instead of subtracting keeps the sign correct even when the long
                // difference would not fit in an int.
                if (createdAt > other.createdAt) {
                    return 1;
                } else if (createdAt < other.createdAt) {
                    return -1;
                } else {
                    // Reached only when the creation times are equal, so this always returns 0.
                    return (int) (createdAt - other.createdAt);
                }

            } else {

                if (createdAt < other.createdAt) {
                    return 1;
                } else if (createdAt > other.createdAt) {
                    return -1;
                } else {
                    return (int) (other.createdAt - createdAt);
                }
            }
        }
    }

    public MediaFile(int id, String title, String path, long duration, String resolution, long createdAt, int type) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.resolution = resolution;
        this.createdAt = createdAt;
        this.type = type;
    }
}
