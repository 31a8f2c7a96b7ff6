/*
 * A node in a tree of MAST targets that keeps only its sub-targets, in a list created on first
 * add; setValue and setName discard their arguments.
 */
package com.cytevan.ads.mast;

import java.util.ArrayList;
import java.util.List;

public final class Target {

	private List<Target> subTargets;

	public void addSubTarget(Target target) {
		if(subTargets == null) {
			subTargets = new ArrayList<Target>();
		}
		subTargets.add(target);
	}

	public void setValue(String value) {		
	}

	public void setName(String name) {		
	}
}
