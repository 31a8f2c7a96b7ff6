/*
 * Callbacks through which a document reports that its loading ended, either with a result or with
 * a failure.
 */
package com.cytevan.ads;

interface AdsDocumentListener {

	void onDocumentLoaded(AdsDocument document);
	
	void onDocumentFailed(AdsDocument document);
}
