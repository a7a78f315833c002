package com.media.soltara.slideshow.model;

public class Clip {
    public int id;
    public String title;
    public String path;
    public long startTime;
    public long endTime;
    public long duration;
    public int draftId;

    /**
     * duration is computed once, as endTime minus startTime. For example, 2000 to 5000 gives 3000.
     * Changing startTime or endTime later leaves it stale. id and draftId stay 0.
     */
    public Clip(String title, String path, long startTime, long endTime) {
        this.title = title;
        this.path = path;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = endTime - startTime;
    }

    public Clip(int id, String title, String path, long startTime, long endTime, int draftId) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = endTime - startTime;
        this.draftId = draftId;
    }
}
