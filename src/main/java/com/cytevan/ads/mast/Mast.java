/*
 * Holds a MAST document's triggers in the order they are added; the list is created on the first
 * addTrigger, so getTriggers returns null when there are none.
 */
package com.cytevan.ads.mast;

import com.cytevan.ads.AdsDocument;
import com.cytevan.ads.AdsSession;

import java.util.ArrayList;
import java.util.List;

public class Mast extends AdsDocument {

	private List<Trigger> triggers;

	public Mast(AdsSession session) {
		super(session);
	}

	public void setVersion(Float version) {
		// Version is ignored
	}

	public void addTrigger(Trigger trigger) {
		if(triggers == null) {
			triggers = new ArrayList<Trigger>();
		}
		triggers.add(trigger);
	}

	public List<Trigger> getTriggers() {
		return triggers;
	}
}
