/*
 * Registers a request listener that turns completed document requests into parsed documents and
 * failed ones into empty documents. A parsed document is attached to its parent wrapper container,
 * and if it is invalid its error is reported. VAST documents that may follow wrappers get one
 * child request per Wrapper ad, until the session's depth limit is reached. A document ends
 * through complete or finish; when it has children, the number of child requests is stored before
 * they are submitted.
 */
package com.cytevan.ads;

import android.content.Context;

import com.cytevan.ads.event.AdsError;
import com.cytevan.ads.event.AdsEvent;
import com.cytevan.ads.event.EventCode;
import com.cytevan.ads.event.EventType;
import com.cytevan.ads.vast.Vast;
import com.cytevan.ads.vast.Wrapper;
import com.cytavex.hss.HSSLog;
import com.cytavex.tools.requests.handlers.RequestErrors;

import java.util.ArrayList;
import java.util.List;

class AdsDocumentLoader {
	
	private AdPlaybackTracker tracker;
	private AdsRequestManager requestManager;
	private AdsValueParser valueParser;
	
	AdsDocumentLoader(Context context, AdsRequestManager requestManager, AdPlaybackTracker tracker, AdsValueParser valueParser) {
		this.requestManager = requestManager;
		this.tracker = tracker;
		this.valueParser = valueParser;
		
		requestManager.addListener(new AdsRequestListener() {
			@Override
			public void onRequestCompleted(AdsRequest request) {
				if(request instanceof AdsDocumentRequest) {
					AdsDocumentRequest docRequest = (AdsDocumentRequest)request;
					AdsDocument document = null;
					String url = docRequest.getUrl();
					HSSLog.debug("AdsDocumentManager", "request complete " + url);
					AdsSession session = docRequest.getSession();
					
					byte[] buffer = docRequest.getData();
					try {
						AdsDocumentBuilderFactory factory = new AdsDocumentBuilderFactory(valueParser);
						document = factory.createParser(session, url, buffer).parse(buffer);
					}
					catch(Exception e) {
						// Parse failures only raise a file error event here; document stays null
						// and is replaced by an empty one below.
						AdsError error = new AdsError(EventType.FILE_ERROR, EventCode.FILE_ERROR);
						AdsDocument resultDocument = docRequest.getResultDocument();
						if(resultDocument != null) error.setSourceId(resultDocument.getId());
						error.setUrl(url);
						tracker.dispatchEvent(error);
					}

					VastContainer parentContainer = docRequest.getContainer();
					if (document == null) {
						// A nested request gets an EmptyVast so that its wrapper container still
						// receives a Vast.
						if (parentContainer == null) {
							document = new EmptyAdsDocument(session);
						} else {
							document = new EmptyVast(session);
						}
					}
					
					document.setUrl(url);
					document.setRequestOptions(docRequest.getOptions());
					// getCallback prefers the parent document's listener, so nested documents
					// report to the same listener as the top-level one.
					document.setListener(docRequest.getCallback());
					document.setRequestId(docRequest.getRequestId());
					
					if(parentContainer != null && document instanceof Vast) {
						parentContainer.setVast((Vast)document);
					}

					// check for error
					if(!document.isValid()) {
						HSSLog.debug("AdsDocumentManager", "invalid document " + document.getId());
						AdsEvent event = document.getError();
						tracker.dispatchEvent(event);

						// Besides the document's own error event, an invalid VAST with an error
						// event also has its error URL tracked through handleError.
						if (document instanceof Vast && event != null) {
							Vast vast = (Vast)document;
							AdsError error = new AdsError(EventType.TRACKING_VAST_ERROR, event.getCode());
							error.setSourceId(vast.getId());
							error.setUrl(vast.getErrorUrl());
							tracker.handleError(error);
						}
						document.finish();
						return;
					}
					
					// Resolved requests and VAST documents end through complete or child requests;
					// any other document type ends through finish.
					if(docRequest.isResolved() || document instanceof Vast) {
						// Depth counts wrapper levels: a top-level request at depth 0 builds
						// children at depth 1, and with a maximum of 1 their own wrappers, at
						// depth 2, are not followed.
						int depth = docRequest.getDepth() + 1;
						if(docRequest.isResolved() || !docRequest.isFollowWrappers() || !session.getOptions().isWrapperFollowingEnabled() || depth > session.getOptions().getMaxWrapperDepth()) {
							document.complete();
							return;
						}
						
						List<AdsDocumentRequest> requests = buildWrapperRequests((Vast)document, document, null, depth);
						
						int count = requests != null ? requests.size() : 0;
						if(count == 0) {
							document.complete();
							return;
						}
						
						// The count is stored before the first child is submitted.
						document.setPendingRequests(count);
						
						// perform next requests
						for (AdsDocumentRequest req : requests) {
							submitRequest(req);
						}
					}
					else {
						document.finish();
					}
				}
			}
			
			@Override
			public void onRequestFailed(AdsRequest request) {
				if(request instanceof AdsDocumentRequest) {
					AdsDocumentRequest docRequest = (AdsDocumentRequest)request;
					
					// check if request has been cancelled
					if(docRequest.getError() == RequestErrors.CANCELLED) {
						return;
					}
					String url = docRequest.getUrl();
					HSSLog.debug("AdsDocumentManager", "request error " + url);
					
					AdsSession session = docRequest.getSession();
					AdsError error = new AdsError(EventType.COULD_NOT_LOAD_FILE_ERROR, EventCode.COULD_NOT_LOAD_FILE_ERROR);
					AdsDocument resultDocument = docRequest.getResultDocument();
					if(resultDocument != null) error.setSourceId(resultDocument.getId());
					error.setUrl(url);
					tracker.dispatchEvent(error);
					
					VastContainer parentContainer = docRequest.getContainer();
					AdsDocument document;
					if(parentContainer == null) {
						document = new EmptyAdsDocument(session);
					}
					else {
						document = new EmptyVast(session);
						parentContainer.setVast((Vast)document);
					}
					
					document.setUrl(docRequest.getUrl());
					document.setRequestOptions(docRequest.getOptions());
					document.setListener(docRequest.getCallback());
					document.setRequestId(docRequest.getRequestId());

					// document is done loading
					document.finish();
				}
			}
		});
	}

	/**
	 * Returns null for an invalid VAST or one with no ads, and an empty list when no ad is a
	 * Wrapper. A Wrapper whose request cannot be built because of IllegalArgumentException is
	 * skipped.
	 */
	private List<AdsDocumentRequest> buildWrapperRequests(Vast vast, AdsDocument parentDocument, AdsDocumentListener callback, int depth) {
		// analyze wrapper VAST
		if(!vast.isValid()) {
			return null;
		}
		
		List<com.cytevan.ads.vast.Ad> ads = vast.getAds();
		if(ads == null || ads.isEmpty()) {
			return null;
		}
		
		// build a list of requests
		List<AdsDocumentRequest> requests = new ArrayList<AdsDocumentRequest>();
		for (com.cytevan.ads.vast.Ad ad : ads) {
			if(!(ad instanceof Wrapper)) {
				continue;
			}
			Wrapper wrapper = (Wrapper)ad;
			try {
				AdsDocumentRequest req = new AdsDocumentRequest(wrapper.getVastAdTagUri(), vast.getSession(), null);
				req.setCallback(callback);
				req.setParentDocument(parentDocument);
				req.setContainer(wrapper);
				req.setFollowWrappers(wrapper.isFollowRedirects());
				req.setDepth(depth);
				
				requests.add(req);
			}
			catch(IllegalArgumentException e) { /* do nothing */ }
		}
		return requests;
	}

	List<AdsDocumentRequest> createWrapperRequests(Vast parentDocument, AdsDocumentListener callback, int depth) {
		// Without a parent document each child request reports to callback directly.
		return buildWrapperRequests(parentDocument, null, callback, depth);
	}

	boolean submitRequest(AdsDocumentRequest req) {
		return requestManager.sendRequest(req, true);
	}
	
	boolean reloadRequest(AdsDocumentRequest req) {
		return requestManager.cancelRequest(req, false, true);
	}
}
