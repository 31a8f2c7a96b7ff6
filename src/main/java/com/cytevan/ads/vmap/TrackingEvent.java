package com.cytevan.ads.vmap;

/**
 * An AdBreak's Tracking element: the event ("breakStart", "breakEnd", "error") and its beacon url.
 */
public final class TrackingEvent {

	private String event;
	private String url;

	public TrackingEvent() {
		super();
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
