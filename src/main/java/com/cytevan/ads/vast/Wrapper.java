package com.cytevan.ads.vast;

import com.cytevan.ads.VastContainer;

import java.util.List;

/**
 * followRedirects starts false and allowFallback starts true. Their setters map null back to those
 * same defaults.
 */
public final class Wrapper extends Ad implements VastContainer {

	/**
	 * Whether further VASTAdTagURI redirections may be followed (false by default).
	 */
	private boolean followRedirects;
	/**
	 * A boolean indicating whether the player should stop processing VAST if it cannot fetch the 
	 * 	VASTAdTagURI of this VAST tag.
	 */
	private boolean allowFallback = true;
	/**
	 * Whether the wrapped VAST may give several ads (false by default).
	 */
	private boolean allowMultipleAds;
	/**
	 * URI to another VAST document.
	 */
	private String vastAdTagUri;
	/**
	 * Nested VAST document.
	 */
	private Vast vast;
	
	public Wrapper () {
		super();
	}

	@Override
	public void setVast(Vast vast) {
		this.vast = vast;
	}

	@Override
	public List<String> getUrls() {
		// A wrapper exposes no URL list here; its target is the single vastAdTagUri.
		return null;
	}

	@Override
	public Vast getVast() {
		return vast;
	}

	public boolean isFollowRedirects() {
		return followRedirects;
	}

	public boolean allowsMultipleAds() {
		return allowMultipleAds;
	}

	/**
	 * Null maps to false, the default.
	 */
	public void setAllowMultipleAds(Boolean value) {
		this.allowMultipleAds = value == null ? false : value.booleanValue();
	}

	public boolean isAllowFallback() {
		return allowFallback;
	}

	public String getVastAdTagUri() {
		return vastAdTagUri;
	}

	/**
	 * Null maps to false, the default.
	 */
	public void setFollowRedirects(Boolean value) {
		this.followRedirects = value == null ? false : value.booleanValue();
	}

	public void validateFlag(Boolean value) {
		if (value == null) {
			
		}
		else if (value.booleanValue()) {

		} else {
		
		}
	}

	/**
	 * Null maps to true, the default, so only an explicit false turns fallback off.
	 */
	public void setAllowFallback(Boolean value) {
		this.allowFallback = value == null ? true : value.booleanValue();
	}


	public void setVastAdTagUri(String vastAdTagUri) {
		this.vastAdTagUri = vastAdTagUri;
	}

	/**
	 * Copies the base Ad fields only. The flags take their defaults, and the tag URI and nested
	 * Vast start null.
	 */
	public Wrapper (Ad that) {
		super(that);
	}
}
