package com.cytevan.ads;

/**
 * Settings of an ads session. AdsPlayer keeps a default set and hands each session a copy.
 */
public class AdsOptions {

	/**
	 * Milliseconds to wait for the first ad break before the stream starts anyway.
	 */
	private int openSessionTimeout = 5000;
	private boolean mediaFileValidationEnabled;
	private boolean allAdsRequired;
	private boolean wrapperFollowingEnabled = true;
	private int maxWrapperDepth = 5;
	private boolean rootEmptyVastReported;
	private AdsRequestOptions streamOptions;
	private AdsRequestOptions trackingOptions;
	private AdsRequestOptions adRequestOptions;
	private AdsRequestOptions clickOptions;

	public AdsOptions() {
		streamOptions = new AdsRequestOptions();
		trackingOptions = new AdsRequestOptions();
		adRequestOptions = new AdsRequestOptions();
		clickOptions = new AdsRequestOptions();
	}

	public AdsOptions(AdsOptions that) {
		this.openSessionTimeout = that.openSessionTimeout;
		this.mediaFileValidationEnabled = that.mediaFileValidationEnabled;
		this.allAdsRequired = that.allAdsRequired;
		this.wrapperFollowingEnabled = that.wrapperFollowingEnabled;
		this.maxWrapperDepth = that.maxWrapperDepth;
		this.rootEmptyVastReported = that.rootEmptyVastReported;
		this.streamOptions = new AdsRequestOptions(that.streamOptions);
		this.trackingOptions = new AdsRequestOptions(that.trackingOptions);
		this.adRequestOptions = new AdsRequestOptions(that.adRequestOptions);
		this.clickOptions = new AdsRequestOptions(that.clickOptions);
	}

	public void setOpenSessionTimeout(int timeoutMs) {
		this.openSessionTimeout = timeoutMs;
	}

	public long getOpenTimeout() {
		return openSessionTimeout;
	}

	/**
	 * When on, video and image media files must declare a width and height above 0.
	 */
	public void setMediaFileValidationEnabled(boolean enabled) {
		this.mediaFileValidationEnabled = enabled;
	}

	public boolean isMediaFileValidationEnabled() {
		return mediaFileValidationEnabled;
	}

	public void setAdOptionEnabled(boolean enabled) {
	}

	/**
	 * When true, a break whose sources do not all resolve to ads is dropped as a whole.
	 */
	public boolean isAllAdsRequired() {
		return allAdsRequired;
	}

	public boolean isWrapperFollowingEnabled() {
		return wrapperFollowingEnabled;
	}

	public int getMaxWrapperDepth() {
		return maxWrapperDepth;
	}

	/**
	 * Whether an empty root VAST (no ads at all) is reported as error 303.
	 */
	public boolean isRootEmptyVastReported() {
		return rootEmptyVastReported;
	}

	public AdsRequestOptions getStreamOptions() {
		return streamOptions;
	}

	public AdsRequestOptions getTrackingOptions() {
		return trackingOptions;
	}

	/**
	 * Options of ad document and ad media requests.
	 */
	public AdsRequestOptions getAdRequestOptions() {
		return adRequestOptions;
	}

	public AdsRequestOptions getClickOptions() {
		return clickOptions;
	}
}
