package com.cytevan.ads.vmap;

import java.util.ArrayList;
import java.util.List;

/**
 * trackingEvents stays null until the first addTrackingEvent, so getTrackingEvents can return
 * null. timeOffset is nullable and stays null when never set.
 */
public final class AdBreak {

	/**
	 * The ad break offset from the beginning of the content.
	 */
	private Long timeOffset;
	/**
	 * The format in which the ad break information is conveyed:
	 *	linear
	 * 	nonlinear
	 */
	private String breakType;
	/**
	 * An identifier for the ad break as determined by the ad server.
	 */
	private String breakId;
	/**
	 * Contains the Tracking Events trackers defined by the ad server.
	 */
	private List<TrackingEvent> trackingEvents;
	/**
	 * The source of the ads of this break.
	 */
	private AdSource adSource;
	
	public AdBreak () {
		super();
	}

	/**
	 * Creates the list on first call. Order of addition is kept, and duplicates are stored as
	 * given.
	 */
	public void addTrackingEvent(TrackingEvent trackingEvent) {
		if (this.trackingEvents == null) {
			this.trackingEvents = new ArrayList<TrackingEvent>();
		}
		this.trackingEvents.add(trackingEvent);
	}

	public AdSource getAdSource() {
		return adSource;
	}

	public String getBreakType() {
		return breakType;
	}

	public Long getTimeOffset() {
		return timeOffset;
	}

	public String getBreakId() {
		return breakId;
	}

	public List<TrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}

	public void setAdSource(AdSource adSource) {
		this.adSource = adSource;
	}

	public void ignoreString(String string) {
		
	}

	public void setBreakType(String breakType) {
		this.breakType = breakType;
	}

	public void setTimeOffset(Long timeOffset) {
		this.timeOffset = timeOffset;
	}

	public void setBreakId(String breakId) {
		this.breakId = breakId;
	}

}
