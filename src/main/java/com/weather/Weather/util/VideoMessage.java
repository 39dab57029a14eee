package com.weather.Weather.util;

import java.io.File;

/**
 * One video of a feed: its title, the remote thumbnail and video links, and the thumbnail file
 * once it is downloaded. Equality is identity, so two items with the same links stay apart.
 */
public class VideoMessage {
	private String title;
	private String thumbnailLink;
	private String videoLink;
	private File localThumbnailLink;

	public File getLocalThumbNailLink() {
		return localThumbnailLink;
	}

	public String getThumbnailLink() {
		return thumbnailLink;
	}

	public String getTitle() {
		return title;
	}

	public String getVideoLink() {
		return videoLink;
	}

	public void setLocalThumnailLink(File file) {
		this.localThumbnailLink = file;
	}

	public void setThumbnailLink(String thumbnailLink) {
		this.thumbnailLink = thumbnailLink;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVideoLink(String videoLink) {
		this.videoLink = videoLink;
	}
}
