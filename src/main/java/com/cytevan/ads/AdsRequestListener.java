package com.cytevan.ads;

/**
 * Told when a request sent through an AdsRequestManager ends. Called on the request thread.
 */
public interface AdsRequestListener {

	void onRequestCompleted(AdsRequest request);

	void onRequestFailed(AdsRequest request);
}
