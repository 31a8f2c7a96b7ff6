package com.cytevan.ads;

/**
 * Receives the ad breaks of a session as they are built, in start order.
 */
interface AdsTunnelLoaderListener {

	void onTunnelLoaded(AdsSession session, AdTunnel tunnel);

	void onAllTunnelsLoaded(AdsSession session);

	/**
	 * The break at streamTime could not be built.
	 */
	void onTunnelError(AdsSession session, long streamTime);
}
