package com.cytevan.ads;

/**
 * Sends the SDK's HTTP requests and tells every listener how each one ended.
 */
public interface AdsRequestManager {

	void addListener(AdsRequestListener listener);

	void removeListener(AdsRequestListener listener);

	/**
	 * @return false when the request was refused; no listener is told then
	 */
	boolean sendRequest(AdsRequest request, boolean encrypted);

	boolean cancelRequest(AdsRequest request, boolean cacheRequest, boolean immediately);

	void release();
}
