package com.cytevan.ads;

import com.cytevan.ads.model.IAdTunnel;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad break ready to play: its ads in order, where it starts in the stream (Long.MIN_VALUE for
 * a preroll, Long.MAX_VALUE for an endroll) and from which stream position its first ad should
 * be preloaded. It keeps a cursor on the ad being played.
 */
public class AdTunnel implements IAdTunnel {

	private long startPosition;
	private long loadPosition;
	private IAdTunnel.TunnelType type;
	private List<Ad> ads = new ArrayList<Ad>();
	private int index;

	public AdTunnel() {
	}

	@Override
	public long getStartPosition() {
		return startPosition;
	}

	void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}

	Long getLoadPosition() {
		return loadPosition;
	}

	void setLoadPosition(long loadPosition) {
		this.loadPosition = loadPosition;
	}

	@Override
	public IAdTunnel.TunnelType getType() {
		return type;
	}

	void setType(IAdTunnel.TunnelType type) {
		this.type = type;
	}

	void setAdList(List<Ad> ads) {
		this.ads = ads;
	}

	/**
	 * The sum of the ad durations in milliseconds.
	 */
	@Override
	public long getDuration() {
		long duration = 0;
		for (Ad ad : ads) {
			duration += ad.getDuration();
		}
		return duration;
	}

	synchronized void rewind() {
		index = 0;
	}

	synchronized Ad currentAd() {
		return index < ads.size() ? ads.get(index) : null;
	}

	/**
	 * The ad after the current one, without moving to it.
	 */
	synchronized Ad nextAd() {
		return index + 1 < ads.size() ? ads.get(index + 1) : null;
	}

	/**
	 * Moves to the next ad and returns it, null past the last one.
	 */
	synchronized Ad goToNextAd() {
		if (index < ads.size()) {
			index++;
		}
		return currentAd();
	}
}
