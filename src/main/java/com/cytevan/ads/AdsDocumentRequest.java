/*
 * Document request carrying what loading a wrapper chain needs: session, nesting depth, the
 * wrapper container to fill, the parent document and the callback.
 */
package com.cytevan.ads;

final class AdsDocumentRequest extends AdsRequest {

	private boolean followWrappers;
	private int depth;
	private AdsSession session;
	private AdsDocument parentDocument;
	private AdsDocumentListener callback;
	private AdsDocument resultDocument;
	private boolean resolved;
	private VastContainer container;
	
	AdsDocumentRequest(String url, AdsSession session, AdsDocumentListener callback) {
		// Options come from the session, so session must not be null; following wrappers is
		// enabled by default.
		super(RequestType.ADS_DOCUMENT, url, session.getOptions().getAdRequestOptions());
		this.followWrappers = true;
		this.session = session;
		this.callback = callback;
	}
	
	VastContainer getContainer() {
		return container;
	}

	boolean isResolved() {
		return resolved;
	}
	
	void setDepth(int depth) {
		this.depth = depth;
	}
	
	void setParentDocument(AdsDocument parentDocument) {
		this.parentDocument = parentDocument;
	}
	
	void setContainer(VastContainer container) {
		this.container = container;
	}
	
	void setCallback(AdsDocumentListener callback) {
		this.callback = callback;
	}
	
	void setFollowWrappers(boolean followWrappers) {
		this.followWrappers = followWrappers;
	}
	
	boolean isFollowWrappers() {
		return followWrappers;
	}

	AdsDocumentListener getCallback() {
		// A parent document's listener takes precedence over the callback given to this request.
		return parentDocument != null ? parentDocument.getListener() : callback;
	}
	
	void setResultDocument(AdsDocument resultDocument) {
		this.resultDocument = resultDocument;
	}
	
	void setResolved(boolean resolved) {
		this.resolved = resolved;
	}
	
	int getDepth() {
		return depth;
	}
	
	AdsDocument getResultDocument() {
		return resultDocument;
	}
	
	public AdsSession getSession() {
		return session;
	}
}
