/*
 * Keeps ad tunnels in a map ordered by start position and picks the current one from playback
 * position, seeks and explicit selection; it also sends tracking and error URLs through the
 * request manager and forwards matching events to the listener. All tunnel and position state is
 * read and written under lock, while the listener and request options are plain fields set from
 * outside. The tunnels are normally installed by setTunnels or addTunnel, and seek, advanceTunnel
 * or updatePosition then move the selection. Tunnel selection rests on seekPosition, the last
 * position seen, and lastStartPosition, the start of the last tunnel taken, so that a tunnel
 * skipped by a forward jump is not lost.
 */
package com.cytevan.ads;

import com.cytevan.ads.event.AdsError;
import com.cytevan.ads.event.AdsEvent;
import com.cytevan.ads.event.EventType;
import com.cytevan.ads.model.IAdTunnel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class AdPlaybackTracker {
	
	private AdsEventListener listener;
	private AdsRequestManager requestManager;
	private AdsRequestOptions requestOptions;

	/**
	 * Null unless the current tunnel is a midroll; read by hasReachedMidroll.
	 */
	private Long midrollPosition;
	private Long loadPosition;
	private long seekPosition, lastStartPosition;
	/**
	 * Keyed by start position, so lowerEntry, ceilingEntry and higherEntry walk the tunnels in
	 * playback order.
	 */
	private TreeMap<Long, AdTunnel> tunnels;
	
	private Long currentKey;
	private AdTunnel currentTunnel;
	
	private final Object lock = new Object();
	
	AdPlaybackTracker(AdsRequestManager requestManager) {
		this.requestManager = requestManager;
		this.requestOptions = new AdsRequestOptions();
		this.tunnels = new TreeMap<Long, AdTunnel>();
	}
	
	/**
	 * Only currentKey drives this; a null key clears the tunnel and both positions, so hasLoadedBy
	 * and hasReachedMidroll then return false. A tunnel that becomes current through here is
	 * rewound each time.
	 */
	private void refreshCurrentTunnel() {
		synchronized(lock) {
			if(currentKey == null) {
				currentTunnel = null;
				loadPosition = null;
				midrollPosition = null;
				return;
			}
			currentTunnel = tunnels.get(currentKey);
			if(currentTunnel == null) {
				return;
			}
			currentTunnel.rewind();
			loadPosition = currentTunnel.getLoadPosition();
			if(currentTunnel.getType() == IAdTunnel.TunnelType.MIDROLL) {
				midrollPosition = currentTunnel.getStartPosition();
			}
			else {
				midrollPosition = null;
			}
		}
	}
	
	/**
	 * Each URL gets its own event even when building its request throws IllegalArgumentException,
	 * so a malformed URL is still reported; a null list sends nothing.
	 */
	private void dispatchTrackingUrls(Ad ad, List<String> trackingUrls, EventType eventType) {
		if(trackingUrls == null) {
			return;
		}
		// dispatch tracking urls
		for(String trackingUrl : trackingUrls) {
			try {
				AdsRequest request = new AdsRequest(AdsRequest.RequestType.ADS_TRACKING, trackingUrl, requestOptions);
				requestManager.sendRequest(request, true);
			}
			catch(IllegalArgumentException e) {}
			
			AdsEvent event = new AdsEvent(eventType);
			if(ad != null) {
				event.setSourceId(ad.getId());
			}
			event.setUrl(trackingUrl);
			event.setAd(ad);
			dispatchEvent(event);
		}
	}

	/**
	 * Called from advanceTunnel and seek while they already hold lock; the monitor is reentrant.
	 */
	private void setCurrentKey(Map.Entry<Long, AdTunnel> entry) {
		synchronized (lock) {
			currentKey = entry == null ? null : entry.getKey();
		}
	}

	void trackResume(Ad ad) {
		if(ad == null) {
			return;
		}
		dispatchTrackingUrls(ad, ad.getTrackingUrls(AdTrackingEventType.Resume), EventType.TRACKING_RESUME);
	}
	
	void trackStart(Ad ad) {
		if(ad == null) {
			return;
		}
		dispatchTrackingUrls(ad, ad.getTrackingUrls(AdTrackingEventType.Start), EventType.TRACKING_START);
	}

	void trackThirdQuartile(Ad ad) {
		if(ad == null) {
			return;
		}
		dispatchTrackingUrls(ad, ad.getTrackingUrls(AdTrackingEventType.ThirdQuartile), EventType.TRACKING_THIRD_QUARTILE);
	}
	
	AdTunnel getCurrentTunnel() {
		synchronized(lock) {
			return currentTunnel;
		}
	}
	
	void trackComplete(Ad ad) {
		if(ad == null) {
			return;
		}
		dispatchTrackingUrls(ad, ad.getTrackingUrls(AdTrackingEventType.Complete), EventType.TRACKING_COMPLETE);
	}

	/**
	 * A tunnel with the same start position as an existing one replaces it. With select set,
	 * seekPosition and lastStartPosition both become position, so the next forward seek only takes
	 * tunnels starting after it.
	 */
	void addTunnel(AdTunnel tunnel, boolean select, long position) {
		synchronized(lock) {
			tunnels.put(tunnel.getStartPosition(), tunnel);
			if(select) {
				currentKey = tunnel.getStartPosition();
				seekPosition = position;
				lastStartPosition = position;
				refreshCurrentTunnel();
			}
		}
	}
	
	void setRequestOptions(AdsRequestOptions requestOptions) {
		this.requestOptions = requestOptions;
	}
	
	/**
	 * Errors without an error URL are neither tracked nor dispatched as events.
	 */
	void handleError(AdsError error) {
		if(error == null) {
			return;
		}

		String url = error.getErrorUrl();
		if(url == null) {
			return;
		}

		// dispatch tracking url
		try {
			AdsRequest request = new AdsRequest(AdsRequest.RequestType.ADS_TRACKING, url, requestOptions);
			requestManager.sendRequest(request, true);
		}
		catch(IllegalArgumentException e) {}

		dispatchEvent(error);
	}
	
	/**
	 * Runs the listener on the caller's thread without holding lock.
	 */
	void dispatchEvent(AdsEvent event) {
		if(event != null && listener != null) {
			listener.onEvent(event);
		}
	}

	void setListener(AdsEventListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The given map is copied, so later changes to it do not reach this tracker. Only
	 * currentTunnel is set to the first tunnel; currentKey stays null, so load and midroll
	 * positions stay null until seek or advanceTunnel.
	 */
	void setTunnels(Map<Long, AdTunnel> tunnels) {
		synchronized(lock) {
			reset();
			if(tunnels == null) {
				this.tunnels = new TreeMap<Long, AdTunnel>();
			}
			else {
				this.tunnels = new TreeMap<Long, AdTunnel>(tunnels);
			}
			Map.Entry<Long, AdTunnel> entry = this.tunnels.firstEntry();
			currentTunnel = entry != null ? entry.getValue() : null;
		}
	}
	
	boolean hasLoadedBy(long position) {
		synchronized(lock) {
			// Inclusive, so with a load position of 5000 a position of 5000 already counts as
			// loaded.
			return loadPosition != null && loadPosition <= position;
		}
	}
	
	long getEndPosition() {
		synchronized(lock) {
			if(currentTunnel == null) {
				return 0;
			}
			// For a tunnel starting at 30000 with duration 15000 this is 45000; with no current
			// tunnel it is 0.
			return currentTunnel.getStartPosition() + currentTunnel.getDuration();
		}
	}
	
	void trackCreativeView(Ad ad) {
		if(ad == null) {
			return;
		}
		
		dispatchTrackingUrls(ad, ad.getTrackingUrls(AdTrackingEventType.CreativeView), EventType.TRACKING_CREATIVE_VIEW);
	}
	
	boolean hasReachedMidroll(long position) {
		synchronized(lock) {
			return midrollPosition != null && midrollPosition <= position;
		}
	}
	
	void advanceTunnel() {
		synchronized(lock) {
			if(currentKey == null) {
				return;
			}
			// With no later tunnel the key becomes null and refreshCurrentTunnel clears all
			// current state.
			setCurrentKey(tunnels.higherEntry(currentKey));
			refreshCurrentTunnel();
		}
	}
	
	void seek(long position) {
		synchronized(lock) {
			// lowerEntry is strictly before position, so a tunnel starting exactly at position is
			// found by ceilingEntry. With tunnels at 0, 60000 and 120000, lastStartPosition 0 and
			// a seek from 10000 to 130000, the tunnel at 120000 is passed and newer than 0, so it
			// is chosen and lastStartPosition becomes 120000; a later forward seek to 140000 finds
			// that tunnel not newer and the ceiling is empty, so no tunnel is current.
			Map.Entry<Long, AdTunnel> entry = tunnels.lowerEntry(position);
			if (position >= seekPosition) {
				if (entry != null) {
					long entryPosition = entry.getValue().getStartPosition();
					if (entryPosition > lastStartPosition) {
						lastStartPosition = entryPosition;
					} else {
						entry = tunnels.ceilingEntry(position);
					}
				} else {
					entry = tunnels.ceilingEntry(position);
				}
			} else {
				// Seeking backwards, for example from 140000 to 70000, sets lastStartPosition to
				// the passed tunnel at 60000 and selects the next tunnel, 120000.
				if (entry != null) {
					lastStartPosition = entry.getValue().getStartPosition();
				} else {
					lastStartPosition = 0;
				}
				entry = tunnels.ceilingEntry(position);
			}
			setCurrentKey(entry);
			refreshCurrentTunnel();
			seekPosition = position;
		}
	}
	
	void trackFirstQuartile(Ad ad) {
		if(ad == null) {
			return;
		}
		dispatchTrackingUrls(ad, ad.getTrackingUrls(AdTrackingEventType.FirstQuartile), EventType.TRACKING_FIRST_QUARTILE);
	}

	/**
	 * Unlike advanceTunnel, this and selectTunnelAt change only currentTunnel: currentKey, load
	 * and midroll positions stay as they were and the tunnel is not rewound.
	 */
	void selectNextTunnel() {
		synchronized(lock) {
			if(currentKey == null) {
				return;
			}
			Map.Entry<Long, AdTunnel> entry = tunnels.higherEntry(currentKey);
			currentTunnel = entry != null ? entry.getValue() : null;
		}
	}
	
	void selectTunnelAt(long position) {
		synchronized(lock) {
			Map.Entry<Long, AdTunnel> entry = tunnels.ceilingEntry(position);
			currentTunnel = entry != null ? entry.getValue() : null;
		}
	}

	void trackImpression(Ad ad) {
		if(ad == null) {
			return;
		}

		dispatchTrackingUrls(ad, ad.getImpressionUrls(), EventType.TRACKING_IMPRESSION);
	}
	
	/**
	 * The listener and request options are kept.
	 */
	void reset() {
		synchronized(lock) {
			tunnels.clear();
			currentKey = null;
			currentTunnel = null;
			loadPosition = null;
			midrollPosition = null;
			lastStartPosition = 0;
			seekPosition = 0;
		}
	}
	
	/**
	 * Follows the same forward and backward rules as seek but never touches currentKey. The extra
	 * test on a tunnel at 0 is needed because lastStartPosition starts at 0, so such a tunnel
	 * could never be newer; with a tunnel at 0 lasting 30000 and position 10000 it stays current.
	 */
	void updatePosition(long position) {
		synchronized(lock) {
			Map.Entry<Long, AdTunnel> entry = tunnels.lowerEntry(position);
			if (position >= seekPosition) {
				if (entry != null) {
					AdTunnel tunnel = entry.getValue();
					long entryPosition = tunnel.getStartPosition();
					if (entryPosition > lastStartPosition || (entryPosition == 0 && position < tunnel.getStartPosition() + tunnel.getDuration())) {
						lastStartPosition = entryPosition;
					} else {
						entry = tunnels.ceilingEntry(position);
					}
				} else {
					entry = tunnels.ceilingEntry(position);
				}
			} else {
				// Going backwards, the passed tunnel stays current only while position lies inside
				// its span; otherwise the next tunnel at or after position is taken.
				if (entry != null) {
					AdTunnel tunnel = entry.getValue();
					lastStartPosition = entry.getValue().getStartPosition();
					if (position < tunnel.getStartPosition() || position >= tunnel.getStartPosition() + tunnel.getDuration()) {
						entry = tunnels.ceilingEntry(position);
					}
				} else {
					lastStartPosition = 0;
					entry = null;
				}
			}
			currentTunnel = entry != null ? entry.getValue() : null;
			// While position lies inside the current tunnel, seekPosition is pinned to its start,
			// so every later position inside that tunnel counts as moving forward from its start.
			if (currentTunnel != null && position >= currentTunnel.getStartPosition() && position < currentTunnel.getStartPosition() + currentTunnel.getDuration()) {
				seekPosition = currentTunnel.getStartPosition();
			} else {
				seekPosition = position;
			}
		}
	}
	
	void trackMidpoint(Ad ad) {
		if(ad == null) {
			return;
		}
		dispatchTrackingUrls(ad, ad.getTrackingUrls(AdTrackingEventType.Midpoint), EventType.TRACKING_MIDPOINT);
	}

	void notifyTunnelsLoaded() {
		// The tunnels are copied under lock and the event is dispatched after the lock is
		// released, so the listener never runs while lock is held.
		final Map<Long, AdTunnel> tunnelMap;
		synchronized(lock) {
			tunnelMap = new HashMap<Long, AdTunnel>(tunnels);
		}
		AdsEvent event = new AdsEvent(EventType.ADS_LOADED);
		event.setTunnels(tunnelMap);
		dispatchEvent(event);
	}
	
	void setLastStartPosition(long position) {
		synchronized(lock) {
			lastStartPosition = position;
		}
	}
	
	void trackPause(Ad ad) {
		if(ad == null) {
			return;
		}
		dispatchTrackingUrls(ad, ad.getTrackingUrls(AdTrackingEventType.Pause), EventType.TRACKING_PAUSE);
	}
}
