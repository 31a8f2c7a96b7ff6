package com.cytevan.ads.model;

/**
 * A resolved, playable ad as listeners see it (e.g. under the "ad" key of START_AD).
 */
public interface IAd {

	enum AdType {
		IMAGE,
		VIDEO
	}

	String getId();

	AdType getAdType();

	/**
	 * The media file chosen for playback, or null when the ad has none.
	 */
	IAdMediaFile getMediaFile();
}
