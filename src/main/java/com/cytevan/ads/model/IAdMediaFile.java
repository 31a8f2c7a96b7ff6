package com.cytevan.ads.model;

/**
 * The media file an ad plays.
 */
public interface IAdMediaFile {

	String getUrl();

	String getMimeType();
}
