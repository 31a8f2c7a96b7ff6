/*
 * Carries one SDK event: the type is fixed at construction and the other values are set through
 * setters before the event is handed out. getData builds a new map on each call that holds only
 * the values that are set, so listeners can test for a key rather than for a null. The url under
 * "url" comes from the getDataUrl hook, and the "domain" key is derived from that same url.
 */
package com.cytevan.ads.event;

import com.cytevan.ads.Ad;
import com.cytevan.ads.AdTunnel;
import com.cytevan.ads.model.IAdTunnel;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An event of the ads SDK. getData() gives listeners its values under the keys they read:
 * "code"/"description" (errors), "url"/"domain", "ad"/"adID"/"clickThrough",
 * "tunnel"/"tunnel_type"/"startPosition", "preroll"/"midrolls"/"endroll" (ADS_LOADED),
 * "mediaUrl" (STREAM_LOADED) and "sourceId".
 */
public class AdsEvent {

	/**
	 * getId delegates to this field, so an event built with a null type throws on getId.
	 */
	private final EventType type;
	private EventCode code;
	private String sourceId;
	private String url;
	private Ad ad;
	private AdTunnel adTunnel;
	/**
	 * getData reads only the values of this map; the Long keys are ignored.
	 */
	private Map<Long, AdTunnel> tunnels;
	private String streamUrl;

	public AdsEvent(EventType type) {
		this.type = type;
	}

	protected AdsEvent(EventType type, EventCode code) {
		this.type = type;
		this.code = code;
	}

	public int getId() {
		return type.getId();
	}

	public EventType getType() {
		return type;
	}

	/**
	 * Null for events that are not errors.
	 */
	public EventCode getCode() {
		return code;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAd(Ad ad) {
		this.ad = ad;
	}

	public void setAdTunnel(AdTunnel adTunnel) {
		this.adTunnel = adTunnel;
	}

	public void setTunnels(Map<Long, AdTunnel> tunnels) {
		this.tunnels = tunnels;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	/**
	 * The url put under "url"; AdsError gives its tracking url here.
	 */
	protected String getDataUrl() {
		return url;
	}

	public Map<String, Object> getData() {
		Map<String, Object> data = new HashMap<String, Object>();
		if (code != null) {
			data.put("code", Integer.valueOf(code.getCode()));
			data.put("description", code.getDescription());
		}
		if (sourceId != null) {
			data.put("sourceId", sourceId);
		}
		String dataUrl = getDataUrl();
		if (dataUrl != null) {
			data.put("url", dataUrl);
			// The "domain" key is still put when no host can be read; it then holds null.
			data.put("domain", domainOf(dataUrl));
		}
		if (ad != null) {
			data.put("ad", ad);
			data.put("adID", ad.getId());
			data.put("clickThrough", ad.getClickThrough());
		}
		if (adTunnel != null) {
			data.put("tunnel", adTunnel);
			data.put("tunnel_type", tunnelTypeName(adTunnel.getType()));
			data.put("startPosition", Long.valueOf(adTunnel.getStartPosition()));
		}
		if (tunnels != null) {
			// If more than one tunnel is PREROLL or ENDROLL, the last one in the map's iteration
			// order wins; every other type, null included, counts as a midroll.
			AdTunnel preroll = null;
			AdTunnel endroll = null;
			ArrayList<AdTunnel> midrolls = new ArrayList<AdTunnel>();
			for (AdTunnel tunnel : tunnels.values()) {
				if (tunnel.getType() == IAdTunnel.TunnelType.PREROLL) {
					preroll = tunnel;
				} else if (tunnel.getType() == IAdTunnel.TunnelType.ENDROLL) {
					endroll = tunnel;
				} else {
					midrolls.add(tunnel);
				}
			}
			// The sort keeps midrolls in playback order whatever the map's order; start positions
			// 600000 and 300000 come out as 300000, then 600000.
			Collections.sort(midrolls, new Comparator<AdTunnel>() {
				@Override
				public int compare(AdTunnel left, AdTunnel right) {
					return Long.compare(left.getStartPosition(), right.getStartPosition());
				}
			});
			// These keys are put even when null, so a listener can tell "no preroll" from "no
			// tunnel list".
			data.put("preroll", preroll);
			data.put("midrolls", midrolls);
			data.put("endroll", endroll);
		}
		if (streamUrl != null) {
			data.put("mediaUrl", streamUrl);
		}
		return data;
	}

	private static String tunnelTypeName(IAdTunnel.TunnelType tunnelType) {
		// Example: MIDROLL gives "midroll".
		return tunnelType == null ? null : tunnelType.name().toLowerCase();
	}

	private static String domainOf(String url) {
		try {
			// A bad url makes the URI constructor throw, which is caught; a relative url has no
			// host, so both cases give null.
			return new URI(url).getHost();
		} catch (Exception e) {
			return null;
		}
	}
}
