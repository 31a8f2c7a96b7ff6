package com.cytevan.ads;

/**
 * The settings AdsPlayer gives the players it drives.
 */
public interface IAdsPlayerInternal {

	/**
	 * "pdl" for progressive download (ad media).
	 */
	void setPlayerType(String playerType);

	void setRequestOptions(AdsRequestOptions requestOptions);

	void setControllerEnabled(boolean enabled);

	void setEnabled(boolean enabled);

	void seekTo(long position);

	void setListening(boolean listening);

	void setDuid(String duid);

	void setRequestProperty(String key, String value);

	String getRequestProperty(String key);
}
