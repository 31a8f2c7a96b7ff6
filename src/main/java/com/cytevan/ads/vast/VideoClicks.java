/*
 * Holds the VideoClicks data of a Linear: one click-through url and two lists of click beacons.
 * Each list is created by its own add method, so a getter returns null until something has been
 * added to that list.
 */
package com.cytevan.ads.vast;

import java.util.ArrayList;
import java.util.List;

/**
 * A Linear's VideoClicks: the click-through url and the click beacons. The lists stay null until
 * their first add.
 */
public final class VideoClicks {

	private TrackingUrl clickThrough;
	private List<TrackingUrl> clickTrackings;
	private List<TrackingUrl> customClicks;

	public VideoClicks() {
		super();
	}

	public TrackingUrl getClickThrough() {
		return clickThrough;
	}

	public void setClickThrough(TrackingUrl clickThrough) {
		this.clickThrough = clickThrough;
	}

	public void addClickTracking(TrackingUrl clickTracking) {
		// Creates the list on the first add, so getClickTrackings returns null rather than an
		// empty list when nothing was added.
		if (this.clickTrackings == null) {
			this.clickTrackings = new ArrayList<TrackingUrl>();
		}
		this.clickTrackings.add(clickTracking);
	}

	public List<TrackingUrl> getClickTrackings() {
		return clickTrackings;
	}

	public void addCustomClick(TrackingUrl customClick) {
		if (this.customClicks == null) {
			this.customClicks = new ArrayList<TrackingUrl>();
		}
		this.customClicks.add(customClick);
	}

	public List<TrackingUrl> getCustomClicks() {
		return customClicks;
	}
}
