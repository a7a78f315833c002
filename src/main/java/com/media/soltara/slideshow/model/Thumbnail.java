package com.media.soltara.slideshow.model;

public class Thumbnail {
    public int id;
    public int width;
    public int height;
    public int rotation;

    public String name;
    public long timestamp;

    /**
     * rotation comes last in the argument list, unlike the field declaration order.
     */
    public Thumbnail(int id, int width, int height, String name, long timestamp, int rotation) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.name = name;
        this.timestamp = timestamp;
        this.rotation = rotation;
    }
}
