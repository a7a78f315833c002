/*
 * Contract for queuing media downloads and for getting back, by kind and through a listener, the
 * items that are still downloading.
 */
package com.media.soltara.slideshow.service;

import com.media.soltara.slideshow.model.MediaItem;

public interface DownloadController {
	public static enum ModelType{
		MUSIC,
		BACKGROUND_IMAGE,
		VIDEO_FRAME;
	}
	public void startDownload(MediaItem model);
	public void requestShutdown();
	public void loadModels(DownloadListener listener, ModelType type);
}
