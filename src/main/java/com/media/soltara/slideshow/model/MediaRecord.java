package com.media.soltara.slideshow.model;

/**
 * Plain holder. enabled is not a constructor argument and always starts false.
 */
public class MediaRecord {
    public int id;
    public int count;
    public long offset;
    public int flags;
    public String label;
    public int type;
    public String path;
    public long timestamp;
    public boolean enabled = false;

    public MediaRecord(int id, int count, long offset, int flags, String label, int type, String path, long timestamp) {
        this.id = id;
        this.count = count;
        this.offset = offset;
        this.flags = flags;
        this.label = label;
        this.type = type;
        this.path = path;
        this.timestamp = timestamp;
    }
}
