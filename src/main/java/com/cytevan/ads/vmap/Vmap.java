/*
 * VMAP root document built on an AdsDocument tied to a session, collecting ad breaks in insertion
 * order.
 */
package com.cytevan.ads.vmap;

import com.cytevan.ads.AdsDocument;
import com.cytevan.ads.AdsSession;

import java.util.ArrayList;
import java.util.List;

public class Vmap extends AdsDocument {
		
	/**
	 * Collection of VMAP AdBreak elements. 
	 */
	private List<AdBreak> adBreaks;

	public Vmap(AdsSession session) {
		super(session);
	}

	public void addAdBreak (AdBreak adBreak) {
		// Created on the first add, so getAdBreaks returns null for a document with no breaks.
		if (this.adBreaks == null) {
			this.adBreaks = new ArrayList<AdBreak>();
		}
		this.adBreaks.add(adBreak);
	}

	public List<AdBreak> getAdBreaks() {
		return adBreaks;
	}

	public void setIgnoredFloat(Float version) {
	}

}
