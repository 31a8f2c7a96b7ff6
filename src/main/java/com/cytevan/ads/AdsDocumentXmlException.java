package com.cytevan.ads;

/**
 * The document is not readable XML (VAST 100).
 */
class AdsDocumentXmlException extends AdsException {

	AdsDocumentXmlException(String message) {
		super(message);
	}
}
