package com.cytevan.ads;

import com.cytevan.ads.model.IAdMediaFile;
import com.cytevan.ads.vast.MediaFile;

/**
 * The media file chosen for an ad. selected is false when no file of a supported type was found
 * and the first one was taken instead.
 */
class AdMediaFile implements IAdMediaFile {

	private final MediaFile mediaFile;
	private boolean selected;

	AdMediaFile(MediaFile mediaFile) {
		this.mediaFile = mediaFile;
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String getUrl() {
		return mediaFile.getMediaUrl();
	}

	@Override
	public String getMimeType() {
		return mediaFile.getMimeType();
	}
}
