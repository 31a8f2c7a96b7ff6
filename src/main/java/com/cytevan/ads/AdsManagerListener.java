package com.cytevan.ads;

/**
 * Told by AdsManager when the stream may start: the first ad break is in, the document failed,
 * the open timed out, or there is nothing to wait for. Called at most once per session.
 */
interface AdsManagerListener {

	void onStartPlayback();
}
