/*
 * Immutable holder for a linked media entry. The constructor sets the five strings once and
 * getters only read them back. There are no setters and no checks, so nulls pass straight through.
 */
package com.media.soltara.slideshow.model;

public class MediaLink {
    private final String id;
    private final String title;
    private final String url;
    private final String thumbnail;
    private final String description;

    public MediaLink(String id, String title, String url, String thumbnail, String description) {
        this.id = id;
        this.title = title;
        this.url = url;
        this.thumbnail = thumbnail;
        this.description = description;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

}
