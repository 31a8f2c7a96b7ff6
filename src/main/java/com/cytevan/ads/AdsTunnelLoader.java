package com.cytevan.ads;

import android.util.Pair;

import com.cytevan.ads.model.IAdTunnel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the ad breaks (tunnels) of one opened document. Subclasses map the document to breaks
 * keyed by start time (buildTunnelMap) and turn a loaded break into a tunnel (createTunnel). The
 * breaks are loaded one after the other in start order: run() starts the next one, and each
 * break calls run() again when it has ended, until the listener hears onAllTunnelsLoaded.
 */
abstract class AdsTunnelLoader<T extends AdsDocument> {

	/**
	 * How far ahead of its start a midroll or endroll is preloaded, in milliseconds.
	 */
	private static final long PRELOAD_TIME = 5000;

	enum State {
		INITIALIZED,
		STARTED,
		DONE
	}

	/**
	 * The handle a break keeps on its loader; released loaders leave it dangling harmlessly,
	 * since parser is null then.
	 */
	static class LoaderHandleImpl implements LoaderHandle {
		final AdsTunnelLoader<?> tunnelLoader;

		LoaderHandleImpl(AdsTunnelLoader<?> tunnelLoader) {
			this.tunnelLoader = tunnelLoader;
		}
	}

	final T document;
	final AdsDocumentLoader documentLoader;
	/**
	 * Handle given to every break; null once the loader is released.
	 */
	LoaderHandle parser;
	final VastAdResolver collector;
	AdsTunnelLoaderListener listener;
	State state = State.INITIALIZED;
	/**
	 * Stream ranges taken by the midrolls accepted so far.
	 */
	final List<Pair<Long, Long>> occupiedRanges = new ArrayList<Pair<Long, Long>>();

	private TreeMap<Long, AdsBreak> breaks;
	private Long currentKey;

	AdsTunnelLoader(T document, AdsDocumentLoader documentLoader, AdPlaybackTracker tracker, AdsValueParser valueParser) {
		this.document = document;
		this.documentLoader = documentLoader;
		this.parser = new LoaderHandleImpl(this);
		this.collector = new VastAdResolver(document.getSession(), tracker);
	}

	/**
	 * The tunnel of a loaded break, or null when none of its ads resolved.
	 */
	abstract AdTunnel createTunnel(AdsBreak adsBreak);

	/**
	 * The breaks of the document keyed by start time, or null when it has none.
	 */
	abstract TreeMap<Long, AdsBreak> buildTunnelMap();

	/**
	 * A tunnel at the break's start time: a preroll at Long.MIN_VALUE, an endroll at
	 * Long.MAX_VALUE, a midroll otherwise.
	 */
	AdTunnel buildTunnel(AdsBreak adsBreak, List<Ad> ads) {
		long start = adsBreak.getStartTime();
		AdTunnel tunnel = new AdTunnel();
		tunnel.setStartPosition(start);
		tunnel.setAdList(ads);
		if (start == Long.MIN_VALUE) {
			tunnel.setType(IAdTunnel.TunnelType.PREROLL);
			tunnel.setLoadPosition(0);
		} else if (start == Long.MAX_VALUE) {
			tunnel.setType(IAdTunnel.TunnelType.ENDROLL);
			tunnel.setLoadPosition(Math.max(0, document.getSession().getDuration() - PRELOAD_TIME));
		} else {
			tunnel.setType(IAdTunnel.TunnelType.MIDROLL);
			tunnel.setLoadPosition(Math.max(0, start - PRELOAD_TIME));
		}
		return tunnel;
	}

	/**
	 * Builds the break map; false when the document gives no break.
	 */
	boolean prepare() {
		TreeMap<Long, AdsBreak> map = buildTunnelMap();
		synchronized (this) {
			breaks = map;
			currentKey = null;
		}
		return map != null && !map.isEmpty();
	}

	/**
	 * Starts the next break, or, when none is left, ends in DONE and tells the listener.
	 */
	void run() {
		AdsBreak next = null;
		AdsTunnelLoaderListener doneListener = null;
		synchronized (this) {
			if (breaks == null || state != State.STARTED) {
				return;
			}
			Map.Entry<Long, AdsBreak> entry = currentKey == null ? breaks.firstEntry() : breaks.higherEntry(currentKey);
			if (entry == null) {
				state = State.DONE;
				doneListener = listener;
			} else {
				currentKey = entry.getKey();
				next = entry.getValue();
			}
		}
		if (next != null) {
			next.dispatchPending();
		} else if (doneListener != null) {
			doneListener.onAllTunnelsLoaded(document.getSession());
		}
	}

	/**
	 * Cancels the breaks still loading; later results are dropped.
	 */
	void release() {
		TreeMap<Long, AdsBreak> released;
		synchronized (this) {
			released = breaks;
			breaks = null;
			parser = null;
			listener = null;
		}
		if (released != null) {
			for (AdsBreak adsBreak : released.values()) {
				adsBreak.release();
			}
		}
	}
}
