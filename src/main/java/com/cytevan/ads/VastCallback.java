package com.cytevan.ads;

import com.cytevan.ads.vast.Linear;
import com.cytevan.ads.vast.MediaFile;

import java.util.List;

/**
 * Lets the user of a VastAdResolver choose the linear creative and the media file of each ad.
 */
interface VastCallback {

	Linear selectLinear(List<Linear> linears);

	MediaFile selectMediaFile(List<MediaFile> mediaFiles);
}
