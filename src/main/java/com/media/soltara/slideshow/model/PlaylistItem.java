package com.media.soltara.slideshow.model;

public class PlaylistItem {
    public int id;
    public String name;
    public int order = 0;
    public boolean selected = false;
    public long dateMillis = 0;
    /**
     * order, selected and dateMillis keep their defaults of 0, false and 0 unless the second
     * constructor supplies dateMillis.
     */
    public PlaylistItem(int id, String name) {
        this.id = id;
        this.name = name;
    }
    public PlaylistItem(int id, String name, long dateMillis) {
        this.id = id;
        this.name = name;
        this.dateMillis = dateMillis;
    }
}
