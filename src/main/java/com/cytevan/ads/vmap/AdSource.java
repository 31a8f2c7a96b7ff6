/*
 * VMAP ad source holding a title, an enabled flag, a list of VAST tag URLs and an attached Vast
 * document, the last two exposed through VastContainer.
 */
package com.cytevan.ads.vmap;

import com.cytevan.ads.VastContainer;
import com.cytevan.ads.vast.Vast;

import java.util.List;

public final class AdSource implements VastContainer {

	/**
	 * An identifier for the ad source.
	 */
	private String title;

	/**
	 * Whether the ad source is enabled (true by default).
	 */
	private boolean enabled;

	/**
	 * List of VAST tag URLs.
	 */
	private List<String> urls;
	/**
	 * Contained VAST.
	 */
	private Vast vast;
	
	public AdSource () {
		super();
		// A new source starts enabled, matching setEnabled(null).
		enabled = true;
	}

	@Override
	public List<String> getUrls() {
		// Returns the list object stored by setUrls, or null if none was set.
		return urls;
	}

	@Override
	public void setVast(Vast vast) {
		this.vast = vast;
	}

	@Override
	public Vast getVast() {
		return vast;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void checkFlag(Boolean value) {
		if (value == null) {
			
		}
		else if (value.booleanValue()) {

		} else {
		
		}
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}

	public void setEnabled(Boolean enabled) {
		// A null argument falls back to true, so only an explicit false disables the source.
		this.enabled = enabled == null ? true : enabled.booleanValue();
	}

	public void ignoreName(String name) {
	}

}
