package com.cytevan.ads;

import com.cytevan.ads.event.AdsError;

/**
 * Base of the parsed ads documents (Vast, Vmap, Mast). Besides the parse result it carries where
 * it came from (url, request id, options) and reports the end of its loading to its listener:
 * complete() when it is done, finish() when it is done if valid and failed if not. A document
 * whose wrapper children are still loading hands them getListener(), which counts them down
 * (setPendingRequests) and completes this document when the last one is in.
 */
public class AdsDocument {

	private final AdsSession session;
	private final Object lock = new Object();
	private int requestId = -1;
	private String url;
	private AdsRequestOptions requestOptions;
	private AdsDocumentListener listener;
	private AdsDocumentListener childListener;
	private AdsError error;
	private boolean valid = true;
	private boolean wellFormed = true;
	private boolean resolved;
	private int depth;
	private int pendingRequests;

	public AdsDocument(AdsSession session) {
		this.session = session;
	}

	/**
	 * Valid unless a parser marked it invalid or not well-formed, or recorded an error.
	 */
	public boolean isValid() {
		return valid && wellFormed && error == null;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setWellFormed(boolean wellFormed) {
		this.wellFormed = wellFormed;
	}

	protected void setDepth(int depth) {
		this.depth = depth;
	}

	public void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	public AdsSession getSession() {
		return session;
	}

	/**
	 * The id of the document request that loaded this document, -1 before it is set.
	 */
	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}

	public String getId() {
		return Integer.toString(requestId);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setRequestOptions(AdsRequestOptions requestOptions) {
		this.requestOptions = requestOptions;
	}

	public AdsError getError() {
		return error;
	}

	public void setError(AdsError error) {
		this.error = error;
	}

	/**
	 * Records the error unless one is recorded already, so the first error is kept.
	 */
	public void reportError(AdsError error) {
		if (this.error == null) {
			this.error = error;
		}
	}

	/**
	 * The listener told when this document is loaded or failed.
	 */
	public void setListener(AdsDocumentListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener for the documents this one's wrappers point to. Each of their ends, loaded or
	 * failed, counts down the pending requests; at 0 this document completes.
	 */
	public AdsDocumentListener getListener() {
		synchronized (lock) {
			if (childListener == null) {
				childListener = new AdsDocumentListener() {
					@Override
					public void onDocumentLoaded(AdsDocument document) {
						onChildDone();
					}

					@Override
					public void onDocumentFailed(AdsDocument document) {
						onChildDone();
					}
				};
			}
			return childListener;
		}
	}

	public void setPendingRequests(int pendingRequests) {
		synchronized (lock) {
			this.pendingRequests = pendingRequests;
		}
	}

	private void onChildDone() {
		boolean done;
		synchronized (lock) {
			if (pendingRequests <= 0) {
				return;
			}
			pendingRequests--;
			done = pendingRequests == 0;
		}
		if (done) {
			complete();
		}
	}

	/**
	 * Loading is over and succeeded.
	 */
	public void complete() {
		AdsDocumentListener l = listener;
		if (l != null) {
			l.onDocumentLoaded(this);
		}
	}

	/**
	 * Loading is over: loaded if the document is valid, failed if not.
	 */
	public void finish() {
		AdsDocumentListener l = listener;
		if (l == null) {
			return;
		}
		if (isValid()) {
			l.onDocumentLoaded(this);
		} else {
			l.onDocumentFailed(this);
		}
	}
}
