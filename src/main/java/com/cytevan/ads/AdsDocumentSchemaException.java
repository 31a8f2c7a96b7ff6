package com.cytevan.ads;

/**
 * The document does not follow its schema (VAST 101, VMAP 1000).
 */
class AdsDocumentSchemaException extends AdsException {

	AdsDocumentSchemaException(String message) {
		super(message);
	}
}
