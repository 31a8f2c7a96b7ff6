package com.cytevan.ads;

import com.cytevan.ads.vast.Vast;
import com.cytevan.ads.vmap.AdBreak;
import com.cytevan.ads.vmap.AdSource;
import com.cytevan.ads.vmap.TrackingEvent;
import com.cytevan.ads.vmap.Vmap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds breaks from VMAP ad breaks, one break per time offset. An ad source with inline VAST is
 * used as it is (its VAST wrappers are loaded with the break); an ad source with an AdTagURI is
 * loaded with the break.
 */
final class VmapAdsTunnelLoader extends AdsTunnelLoader<Vmap> {

	/**
	 * The error beacons ("error" tracking events) of the ad break each ad source belongs to.
	 */
	private final Map<VastContainer, List<String>> containerErrorUrls = new IdentityHashMap<VastContainer, List<String>>();

	public VmapAdsTunnelLoader(Vmap doc, AdsDocumentLoader loader, AdPlaybackTracker tracker, AdsValueParser parser) {
		super(doc, loader, tracker, parser);
	}

	@Override
	AdTunnel createTunnel(AdsBreak adsBreak) {
		List<VastContainer> containerList = adsBreak.getContainers();
		if (containerList == null || containerList.isEmpty())
			return null;
		List<Ad> adList = new ArrayList<Ad>();
		boolean requireAllAds = document.getSession().getOptions().isAllAdsRequired();
		for (VastContainer container : containerList) {
			Vast vast = container.getVast();
			if (vast == null) {
				if (requireAllAds)
					return null;
				continue;
			}
			// The collector is shared, so the container data is set again before each resolve.
			collector.setContainerType(Ad.ContainerType.VMAP);
			collector.setSourceUrl(document.getUrl());
			collector.setErrorUrls(containerErrorUrls.get(container));
			List<Ad> ads = collector.resolve(vast);
			if (ads == null || ads.isEmpty()) {
				if (requireAllAds)
					return null;
				continue;
			}
			adList.addAll(ads);
		}
		return adList.isEmpty() ? null : buildTunnel(adsBreak, adList);
	}

	@Override
	TreeMap<Long, AdsBreak> buildTunnelMap() {
		List<AdBreak> adBreaks = document.getAdBreaks();
		if (adBreaks == null || adBreaks.isEmpty())
			return null;
		TreeMap<Long, AdsBreak> breakMap = new TreeMap<Long, AdsBreak>();
		for (AdBreak adBreak : adBreaks) {
			Long start = adBreak.getTimeOffset();
			AdSource adSource = adBreak.getAdSource();
			if (start == null || adSource == null)
				continue;
			AdsBreak tunnel = breakMap.get(start);
			if (tunnel == null) {
				tunnel = new AdsBreak(documentLoader, start);
				tunnel.setLoaderRef(parser);
				breakMap.put(start, tunnel);
			}
			containerErrorUrls.put(adSource, errorUrlsOf(adBreak));
			Vast vast = adSource.getVast();
			if (vast != null) {
				// Inline VAST: its wrappers are loaded with the break.
				tunnel.addContainer(adSource);
				List<AdsDocumentRequest> wrapperRequests = documentLoader.createWrapperRequests(vast, tunnel.getListener(), 0);
				if (wrapperRequests != null)
					for (AdsDocumentRequest request : wrapperRequests) {
						request.setResultDocument(document);
						tunnel.addPendingRequest(request);
					}
			} else {
				// The AdTagURI is kept as the ad source's title (see VmapHandler).
				try {
					AdsDocumentRequest request = new AdsDocumentRequest(adSource.getTitle(), document.getSession(), tunnel.getListener());
					request.setResultDocument(document);
					request.setContainer(adSource);
					// AdSource keeps its followRedirects attribute as "enabled" (see VmapHandler).
					request.setFollowWrappers(adSource.isEnabled());
					tunnel.addPendingRequest(request);
					tunnel.addContainer(adSource);
				} catch (IllegalArgumentException e) {
					// skip an invalid ad tag URI
				}
			}
		}
		return breakMap;
	}

	private static List<String> errorUrlsOf(AdBreak adBreak) {
		List<TrackingEvent> events = adBreak.getTrackingEvents();
		if (events == null)
			return null;
		List<String> urls = new ArrayList<String>();
		for (TrackingEvent event : events) {
			if ("error".equalsIgnoreCase(event.getEvent()) && event.getUrl() != null)
				urls.add(event.getUrl());
		}
		return urls.isEmpty() ? null : urls;
	}
}
