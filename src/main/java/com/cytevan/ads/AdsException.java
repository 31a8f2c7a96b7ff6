package com.cytevan.ads;

/**
 * Base of the errors found while reading an ads document.
 */
class AdsException extends Exception {

	AdsException(String message) {
		super(message);
	}

	AdsException(Throwable cause) {
		super(cause);
	}
}
