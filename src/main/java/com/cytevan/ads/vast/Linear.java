package com.cytevan.ads.vast;

import java.util.ArrayList;
import java.util.List;

/**
 * mediaFiles stays null until the first addMediaFile, so getMediaFiles can return null.
 */
public final class Linear extends Creative {

	/**
	 * The duration of the video ad.
	 */
	private Long duration;
	/**
	 * A list of delivery, bitrate, and dimension optimized versions of the creative for the Linear ad.
	 */
	private List<MediaFile> mediaFiles;
	/**
	 * Container for information about the activity associated with the VideoClick event.
	 */
	private VideoClicks videoClicks;

	public Linear() {
		super();
	}

	public void addMediaFile(MediaFile mediaFile) {
		if (this.mediaFiles == null) {
			this.mediaFiles = new ArrayList<MediaFile>();
		}
		this.mediaFiles.add(mediaFile);
	}

	public Long getDuration() {
		return duration;
	}

	public List<MediaFile> getMediaFiles() {
		return mediaFiles;
	}

	public VideoClicks getVideoClicks() {
		return videoClicks;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setVideoClicks(VideoClicks videoClicks) {
		this.videoClicks = videoClicks;
	}

	/**
	 * Copies only the Creative fields. Duration, media files and video clicks start out null.
	 */
	public Linear (Creative that) {
		super(that);
	}
}
