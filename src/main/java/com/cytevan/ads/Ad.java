package com.cytevan.ads;

import com.cytevan.ads.model.IAd;
import com.cytevan.ads.model.IAdMediaFile;

import java.util.List;
import java.util.Map;

/**
 * A playable ad resolved from VAST: its media file, duration and all the beacons gathered along
 * its wrapper chain. Not to be confused with com.cytevan.ads.vast.Ad, the parsed VAST element.
 */
public class Ad implements IAd {

	/**
	 * The kind of document that held the VAST this ad came from.
	 */
	public enum ContainerType {
		VMAP,
		MAST
	}

	private String id;
	private String vastUrl;
	private String vastErrorUrl;
	private ContainerType containerType;
	private String containerUrl;
	private List<String> containerErrorUrls;
	private List<String> errorUrls;
	private List<String> impressionUrls;
	private Long duration;
	private Map<AdTrackingEventType, List<String>> trackingEvents;
	private String clickThrough;
	private List<String> clickTrackingUrls;
	private List<String> customClickUrls;
	private AdMediaFile mediaFile;
	private IAd.AdType adType;

	public Ad() {
	}

	@Override
	public String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	/**
	 * The url of the VAST document that holds this ad.
	 */
	public String getVastUrl() {
		return vastUrl;
	}

	void setVastUrl(String vastUrl) {
		this.vastUrl = vastUrl;
	}

	String getVastErrorUrl() {
		return vastErrorUrl;
	}

	void setVastErrorUrl(String vastErrorUrl) {
		this.vastErrorUrl = vastErrorUrl;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	/**
	 * The url of the VMAP or MAST document that held the VAST, if any.
	 */
	public String getContainerUrl() {
		return containerUrl;
	}

	void setContainerUrl(String containerUrl) {
		this.containerUrl = containerUrl;
	}

	List<String> getContainerErrorUrls() {
		return containerErrorUrls;
	}

	void setContainerErrorUrls(List<String> containerErrorUrls) {
		this.containerErrorUrls = containerErrorUrls;
	}

	List<String> getErrorUrls() {
		return errorUrls;
	}

	void setErrorUrls(List<String> errorUrls) {
		this.errorUrls = errorUrls;
	}

	List<String> getImpressionUrls() {
		return impressionUrls;
	}

	void setImpressionUrls(List<String> impressionUrls) {
		this.impressionUrls = impressionUrls;
	}

	/**
	 * In milliseconds, 0 when the VAST gave none.
	 */
	public long getDuration() {
		return duration != null ? duration : 0;
	}

	void setDuration(Long duration) {
		this.duration = duration;
	}

	Map<AdTrackingEventType, List<String>> getTrackingEvents() {
		return trackingEvents;
	}

	void setTrackingEvents(Map<AdTrackingEventType, List<String>> trackingEvents) {
		this.trackingEvents = trackingEvents;
	}

	/**
	 * The beacons of one tracking event, null when there are none.
	 */
	List<String> getTrackingUrls(AdTrackingEventType type) {
		return trackingEvents != null ? trackingEvents.get(type) : null;
	}

	public String getClickThrough() {
		return clickThrough;
	}

	void setClickThrough(String clickThrough) {
		this.clickThrough = clickThrough;
	}

	public boolean hasClickThrough() {
		return clickThrough != null && !clickThrough.isEmpty();
	}

	List<String> getClickTrackingUrls() {
		return clickTrackingUrls;
	}

	void setClickTrackingUrls(List<String> clickTrackingUrls) {
		this.clickTrackingUrls = clickTrackingUrls;
	}

	List<String> getCustomClickUrls() {
		return customClickUrls;
	}

	void setCustomClickUrls(List<String> customClickUrls) {
		this.customClickUrls = customClickUrls;
	}

	@Override
	public IAdMediaFile getMediaFile() {
		return mediaFile;
	}

	void setMediaFile(AdMediaFile mediaFile) {
		this.mediaFile = mediaFile;
	}

	/**
	 * The url of the media file, null when the ad has none.
	 */
	public String getMediaUrl() {
		return mediaFile != null ? mediaFile.getUrl() : null;
	}

	/**
	 * True when there is a media file url to play.
	 */
	public boolean isPlayable() {
		String url = getMediaUrl();
		return url != null && !url.isEmpty();
	}

	@Override
	public IAd.AdType getAdType() {
		return adType;
	}

	void setAdType(IAd.AdType adType) {
		this.adType = adType;
	}
}
