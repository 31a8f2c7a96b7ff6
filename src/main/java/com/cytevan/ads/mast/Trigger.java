/*
 * A MAST trigger holding sources and start and end conditions in lists created on first add, plus
 * an optional offset. Each getter returns null until something is added, and end conditions have
 * no getter here.
 */
package com.cytevan.ads.mast;

import java.util.ArrayList;
import java.util.List;

public final class Trigger {

	private List<Source> sources;

	private List<Condition> startConditions;
	
	private List<Condition> endConditions;

	public void addEndCondition(Condition condition) {
		if(endConditions == null) {
			endConditions = new ArrayList<Condition>();
		}
		endConditions.add(condition);
	}

	public void addSource(Source source) {
		if(sources == null) {
			sources = new ArrayList<Source>();
		}
		sources.add(source);
	}

	public void addStartCondition(Condition condition) {
		if(startConditions == null) {
			startConditions = new ArrayList<Condition>();
		}
		startConditions.add(condition);
	}

	public List<Source> getSources() {
		return sources;
	}

	public List<Condition> getStartConditions() {
		return startConditions;
	}

	/**
	 * Null until setOffset is called.
	 */
	private Long offset;

	public Long getOffset() {
		return offset;
	}

	public void setOffset(Long offset) {
		this.offset = offset;
	}

	/**
	 * Both break setters discard their arguments.
	 */
	public void setBreakType(String breakType) {
		
	}

	public void setBreakId(String breakId) {
	}

}
