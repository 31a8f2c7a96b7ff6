package com.cytevan.ads.mast;

/**
 * A MAST trigger condition: an event (type "event", e.g. name "OnItemStart") or a property test
 * (type "property", e.g. name "Position", operator "GEQ", value "00:10:00").
 */
public final class Condition {

	private String type;
	private String name;
	private String value;
	private String operator;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
}
