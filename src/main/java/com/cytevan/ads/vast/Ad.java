package com.cytevan.ads.vast;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for InLine and Wrapper. Each list stays null until its first add, so the getters can return
 * null rather than an empty list.
 */
public class Ad {

	/**
	 * The id attribute of the Ad element.
	 */
	private String id;
	/**
	 * The Error urls of the ad.
	 */
	private List<String> errorUrls;
	/**
	 * The name of the ad server that returned the ad.
	 */
	private String adSystem;
	/**
	 * A string that provides additional information about the ad.
	 *
	 */
	private String adTitle;
	/**
	 * An optional value that can be used to optimize the timing and frequency of an ad request by a media player.
	 * 
	 */
	private Integer sequence;
	/**
	 * The description of the Ad element.
	 */
	private String description;
	/**
	 * Tracking URLs of the ad.
	 */
	private List<TrackingUrl> trackingUrls;
	/**
	 * Container for the URI that should get pinged when the impression event occurs.
	 */
	private List<String> impressionUrls;
	/**
	 * Container for the creative data to be tracked.
	 */
	private List<Creative> creatives;

	public Ad () {
		super();
	}

	/**
	 * Creates the list on first call. Order of addition is kept, and duplicates or null entries
	 * are stored as given.
	 */
	public void addCreative(Creative creative) {
		if (this.creatives == null) {
			this.creatives = new ArrayList<Creative>();
		}
		this.creatives.add(creative);
	}

	public void addImpression(String impression) {
		if (this.impressionUrls == null) {
			this.impressionUrls = new ArrayList<String>();
		}
		this.impressionUrls.add(impression);
	}

	public void addTrackingUrl (TrackingUrl trackingUrl) {
		if (this.trackingUrls == null) {
			this.trackingUrls = new ArrayList<TrackingUrl>();
		}
		this.trackingUrls.add(trackingUrl);
	}

	public List<Creative> getCreatives() {
		return creatives;
	}

	public List<String> getImpressions() {
		return impressionUrls;
	}

	public String getAdTitle() {
		return adTitle;
	}

	public List<TrackingUrl> getTrackingUrls() {
		return trackingUrls;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setAdTitle(String adTitle) {
		this.adTitle = adTitle;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Adds an Error url; the list stays null until the first one.
	 */
	public void setErrorUrl(String errorUrl) {
		if (this.errorUrls == null) {
			this.errorUrls = new ArrayList<String>();
		}
		this.errorUrls.add(errorUrl);
	}

	public List<String> getErrorUrls() {
		return errorUrls;
	}

	public void setAdSystem(String adSystem) {
		this.adSystem = adSystem;
	}

	/**
	 * Shallow copy: the lists are shared with that, so adding through either object changes
	 * both.
	 */
	public Ad (Ad that) {
		this.id = that.id;
		this.errorUrls = that.errorUrls;
		this.adSystem = that.adSystem;
		this.adTitle = that.adTitle;
		this.sequence = that.sequence;
		this.description = that.description;
		this.trackingUrls = that.trackingUrls;
		this.impressionUrls = that.impressionUrls;
		this.creatives = that.creatives;
	}
}
