/*
 * Empty base class extended by BackgroundImage and Music; it declares no members.
 */
package com.media.soltara.slideshow.model;

public class MediaItem {
}
