package com.cytevan.ads.vast;

/**
 * A url element with an optional id attribute: Impression, ClickThrough, ClickTracking,
 * CustomClick.
 */
public final class TrackingUrl {

	private String id;
	private String url;

	public TrackingUrl() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
