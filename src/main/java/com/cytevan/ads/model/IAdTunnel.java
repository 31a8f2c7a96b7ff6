package com.cytevan.ads.model;

/**
 * An ad break as listeners see it (e.g. under "preroll", "midrolls" and "endroll" of ADS_LOADED).
 */
public interface IAdTunnel {

	enum TunnelType {
		PREROLL,
		MIDROLL,
		ENDROLL
	}

	TunnelType getType();

	long getStartPosition();

	long getDuration();
}
