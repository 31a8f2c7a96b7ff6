package com.cytevan.ads;

/**
 * No document could be built from the data at all.
 */
class AdsDocumentBuildException extends AdsException {

	AdsDocumentBuildException(Exception cause) {
		super(cause);
	}
}
