/*
 * Plain mutable record of a media item's ratio, duration, frame position, background path, blur
 * radius, path and timestamp. The constructor sets every field except enabled, which starts false
 * and must be set separately.
 */
package com.media.soltara.slideshow.model;

public class MediaRecord {
    public int id;
    public int videoRatio;
    public long duration;
    public int framePosition;
    public String backgroundPath;
    public int blurRadius;
    public String path;
    public long timestamp;
    public boolean enabled = false;

    public MediaRecord(int id, int videoRatio, long duration, int framePosition, String backgroundPath, int blurRadius, String path, long timestamp) {
        this.id = id;
        this.videoRatio = videoRatio;
        this.duration = duration;
        this.framePosition = framePosition;
        this.backgroundPath = backgroundPath;
        this.blurRadius = blurRadius;
        this.path = path;
        this.timestamp = timestamp;
    }
}
