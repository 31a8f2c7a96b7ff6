/*
 * Root VAST document built on an AdsDocument tied to a session, holding the ads in insertion order
 * plus the root element's error URL.
 */
package com.cytevan.ads.vast;

import com.cytevan.ads.AdsDocument;
import com.cytevan.ads.AdsSession;

import java.util.ArrayList;
import java.util.List;

public class Vast extends AdsDocument {

	/**
	 * Collection of VAST Ad elements. 
	 */
	private List<Ad> ads;
	/**
	 * The error URL of the root element.
	 */
	private String errorUrl;

	public Vast(AdsSession session) {
		super(session);
	}

	public void addAd (Ad ad) {
		// The list exists only after the first add, so getAds returns null until then.
		if (this.ads == null) {
			this.ads = new ArrayList<Ad>();
		}
		this.ads.add(ad);
	}

	public List<Ad> getAds() {
		return ads;
	}

	public String getErrorUrl() {
		return errorUrl;
	}

	/**
	 * The null check lets a document with no ads added count as empty.
	 */
	public boolean isAdsEmpty() {
		return this.ads == null || this.ads.isEmpty();
	}

	public void setErrorUrl(String errorUrl) {
		this.errorUrl = errorUrl;
	}

	public void setIgnoredFloat(Float version) {
	}
}
