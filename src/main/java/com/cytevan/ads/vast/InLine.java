/*
 * Ad subtype whose copy constructor shares the given ad's lists; the ignore methods store nothing.
 */
package com.cytevan.ads.vast;

public final class InLine extends Ad {

	public InLine () {
		super();
	}

	public void ignoreValue(String value) {
	}

	public void ignoreText(String text) {		
	}

	public void ignoreLabel(String value) {
	}

	public InLine (Ad that) {
		super(that);
	}
}
