package com.cytevan.ads;

/**
 * The document's version is not supported (VAST 102, VMAP 1001).
 */
class AdsDocumentVersionException extends AdsException {

	AdsDocumentVersionException() {
		super("Unsupported document version");
	}
}
