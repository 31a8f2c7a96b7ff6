package com.cytevan.ads.event;

/**
 * An error event. For TRACKING_* errors getErrorUrl() is the beacon to hit: the tracking url if
 * one was set, else the url.
 */
public class AdsError extends AdsEvent {

	private String trackingUrl;

	public AdsError(EventType type, EventCode code) {
		super(type, code);
	}

	/**
	 * The url of the document the error belongs to.
	 */
	public void setSourceUrl(String sourceUrl) {
	}

	public void setTrackingUrl(String trackingUrl) {
		this.trackingUrl = trackingUrl;
	}

	public String getErrorUrl() {
		return trackingUrl != null ? trackingUrl : getUrl();
	}

	@Override
	protected String getDataUrl() {
		return getErrorUrl();
	}
}
