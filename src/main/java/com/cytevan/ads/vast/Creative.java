package com.cytevan.ads.vast;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for Linear. trackingEvents stays null until the first addTrackingEvent, so
 * getTrackingEvents can return null.
 */
public class Creative {
	
	/**
	 * A value used to associate a creative with multiple media files. 
	 * Creative identification may be useful for tracking creatives in the reporting process.
	 */
	private String creativeId;
	/**
	 * An attribute representing an optional order in which creatives should be displayed.
	 */
	private Integer sequence;
	/**
	 * Allows companies to pass custom parameters to a Flash object for VPAID creatives.
	 */
	private String adParameters;
	/**
	 * An ID to associate creatives across ad servers or creative libraries.
	 */
	private String universalId;
	/**
	 * The API needed to run the creative (e.g. VPAID).
	 */
	private String apiFramework;

	private List<TrackingEvent> trackingEvents;

	public Creative () {
		super();
	}

	public void addTrackingEvent (TrackingEvent trackingEvent) {
		if (this.trackingEvents == null) {
			this.trackingEvents = new ArrayList<TrackingEvent>();
		}
		this.trackingEvents.add(trackingEvent);
	}
	
	public List<TrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}

	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}

	public void setApiFramework(String apiFramework) {
		this.apiFramework = apiFramework;
	}

	public void setUniversalId(String universalId) {
		this.universalId = universalId;
	}

	public void setCreativeId(String creativeId) {
		this.creativeId = creativeId;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	/**
	 * Shallow copy used by subclass constructors such as Linear's. The tracking event list is
	 * shared with that, not duplicated.
	 */
	public Creative (Creative that) {
		this.creativeId = that.creativeId;
		this.sequence = that.sequence;
		this.adParameters = that.adParameters;
		this.universalId = that.universalId;
		this.apiFramework = that.apiFramework;
		this.trackingEvents = that.trackingEvents;
	}
}
