/*
 * A MAST source that can hold a parsed Vast, nested sub-sources and targets, with each list
 * created on its first add. getUrls returns null, and the allowMultipleAds and followRedirects
 * setters discard their values, so only id, vast and the two lists hold state.
 */
package com.cytevan.ads.mast;

import com.cytevan.ads.VastContainer;
import com.cytevan.ads.vast.Vast;

import java.util.ArrayList;
import java.util.List;

public final class Source implements VastContainer {

	private String id;
	
	private Vast vast;
		
	private List<Source> subSources;
		
	private List<Target> targets;

	@Override
	public void setVast(Vast vast) {
		this.vast = vast;		
	}
	
	@Override
	public Vast getVast() {
		return vast;
	}

	public void addSubSource(Source source) {
		if(subSources == null) {
			subSources = new ArrayList<Source>();
		}
		subSources.add(source);
	}

	public void addTarget(Target target) {
		if(targets == null) {
			targets = new ArrayList<Target>();
		}
		targets.add(target);		
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public List<String> getUrls() {
		return null;
	}

	public void setAllowMultipleAds(String allowMultipleAds) {
		
	}

	public void setFollowRedirects(String followRedirects) {
		
	}
}
