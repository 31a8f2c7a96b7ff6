package com.cytevan.ads;

import com.cytevan.ads.vast.Vast;

import java.util.List;

/**
 * Something that holds one VAST document: a VAST wrapper, a VMAP ad source, a MAST source.
 */
public interface VastContainer {

	void setVast(Vast vast);

	Vast getVast();

	/**
	 * The VAST tag urls of this container, null when it has none of its own.
	 */
	default List<String> getUrls() {
		return null;
	}

	/**
	 * The error beacons of this container, null when it has none of its own.
	 */
	default List<String> getErrorUrls() {
		return null;
	}
}
