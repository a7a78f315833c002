/*
 * Callbacks through which loadModels returns the music or background image items whose downloads
 * are still pending, one list for each kind.
 */
package com.media.soltara.slideshow.service;

import com.media.soltara.slideshow.model.BackgroundImage;
import com.media.soltara.slideshow.model.Music;

import java.util.List;

public interface DownloadListener {
	public void onMusicLoaded(List<Music> models);
	public void onBackgroundImagesLoaded(List<BackgroundImage> models);
}
