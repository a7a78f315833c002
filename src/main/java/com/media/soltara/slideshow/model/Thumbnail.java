package com.media.soltara.slideshow.model;

public class Thumbnail {
    public int id;
    public int draftId;
    public int transitionId;
    public int filter;

    public String path;
    public long duration;

    /**
     * filter comes last in the argument list, unlike the field declaration order.
     */
    public Thumbnail(int id, int draftId, int transitionId, String path, long duration, int filter) {
        this.id = id;
        this.draftId = draftId;
        this.transitionId = transitionId;
        this.path = path;
        this.duration = duration;
        this.filter = filter;
    }
}
