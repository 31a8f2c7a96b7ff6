/*
 * Tracks ad HTTP requests sent through the shared RequestManager and turns its per-id callbacks
 * into AdsRequest events for every registered listener. sendRequest sends a request and stores it
 * in pendingRequests under the id RequestManager returns. The state callbacks look that id up,
 * remove it and notify listeners, and the redirection callback follows the request's options. One
 * daemon timer, started by sends and shared by all requests, fails started requests that run past
 * their own timeout. A single lock object guards the map, the timer and the activity time.
 */
package com.cytevan.ads.player;

import com.cytevan.ads.AdsRequest;
import com.cytevan.ads.AdsRequestListener;
import com.cytevan.ads.AdsRequestManager;
import com.cytevan.ads.AdsRequestOptions;
import com.cytavex.hss.HSSAgent;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.Header;

class DefaultAdsRequestManager implements AdsRequestManager {
	
	/**
	 * Guards pendingRequests, timeoutTimer and lastActivityTime, and is taken by the
	 * RequestManager callbacks and the timer thread as well as by callers.
	 */
	private final Object lock = new Object();
	private RequestManager requestManager;
	/**
	 * Requests sent and not yet finished, keyed by RequestManager id; entries leave only through
	 * onRequestFailed or onRequestDone.
	 */
	private Map<Integer, AdsRequest> pendingRequests;
	private CopyOnWriteArraySet<AdsRequestListener> listeners;
	private IRequestStateChangeListener stateListener;
	private IRequestRedirectionListener redirectionListener;
	private Timer timeoutTimer;
	/**
	 * Time of the latest send, which stopTimeoutTimer uses to keep the timer through an idle
	 * window after the last request.
	 */
	private long lastActivityTime;
	
	public DefaultAdsRequestManager() {
		requestManager = RequestManager.getInstance();
		if (requestManager == null) {
			throw new IllegalStateException("RequestManager not initialized");
		}
		pendingRequests = new HashMap<>();
		listeners = new CopyOnWriteArraySet<>();
		stateListener = new IRequestStateChangeListener() {
			
			@Override
			public void onRequestFailed(int idRequest, RequestErrors error, String message, byte[] response, Header[] headers) {
				AdsRequest request;
				// Removing under the lock makes a request finish once: a second callback for the
				// same id, such as one after the timer already failed it, finds nothing and
				// returns at the null check. Listeners are then called outside the lock.
				synchronized (lock) {
					request = pendingRequests.remove(idRequest);
				}
				if (request == null) {
					return;
				}
				request.setData(response);
				request.setError(error);
				request.setErrorMessage(message);
				for (AdsRequestListener listener : listeners) {
					listener.onRequestFailed(request);
				}
				
				// Stops the timer only if nothing is pending and the last send is more than 15000
				// old; otherwise the timer task stops it later.
				stopTimeoutTimer(false);
			}
			
			@Override
			public void onRequestDone(int idRequest, byte[] response, String url, Header[] headers) {
				AdsRequest request;
				synchronized (lock) {
					request = pendingRequests.remove(idRequest);
				}
				if (request == null) {
					return;
				}
				request.setData(response);
				for (AdsRequestListener listener : listeners) {
					listener.onRequestCompleted(request);
				}
				
				stopTimeoutTimer(false);
			}
			
			@Override
			public void onRequestStarted(int idRequest, String jobId) {
				synchronized (lock) {
					AdsRequest request = pendingRequests.get(idRequest);
					if (request == null) {
						return;
					}
					// The timeout task checks only started requests, and their timeout counts from
					// this start time rather than from sendRequest.
					request.setStarted(true);
					request.setStartTime(HSSAgent.getCurrentTime());
				}
			}
		};
		redirectionListener = new IRequestRedirectionListener() {
			
			@Override
			public boolean shouldFollowRedirect(int idRequest, int responseCode, String redirectionURL) {
				AdsRequest request;
				synchronized (lock) {
					request = pendingRequests.get(idRequest);
				}
				if (request == null) {
					// A redirect for an id that is not pending is followed.
					return true;
				}
				return request.getOptions().followRedirects();
			}
		};
		requestManager.addStateListener(stateListener);
		requestManager.addRedirectionListener(redirectionListener);
	}

	@Override
	public void addListener(AdsRequestListener listener) {
		Objects.requireNonNull(listener);
		listeners.add(listener);
	}

	@Override
	public void removeListener(AdsRequestListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean sendRequest(AdsRequest request, boolean encrypted) {
		if (request == null) {
			return false;
		}
		// request type code passed to the RequestManager
		int type;
		String tag;
		switch (request.getType().ordinal()) {
		case 0:
			tag = "AdsDocument_" + request.hashCode();
			type = 3;
			break;
		case 1:
			tag = "AdsMedia_" + request.hashCode();
			type = 4;
			break;
		case 2:
			tag = "AdsTracking_" + request.hashCode();
			type = 5;
			break;
		default:
			return false;
		}
		// Sending and storing under one lock makes a callback for the new id on another thread
		// wait until the request can be found. The timer starts and the activity time is set
		// before the send, so even a failed send keeps the timer for the idle window.
		synchronized (lock) {
			lastActivityTime = HSSAgent.getCurrentTime();
			startTimeoutTimer();
			AdsRequestOptions options = request.getOptions();
			int requestId = requestManager.send(tag, request.getUrl(), 0, null, type, 
					encrypted, options.getHeaders(), options.getPostData());
			if (requestId < 0) {
				return false;
			}
			request.setRequestId(requestId);
			pendingRequests.put(requestId, request);
			return true;
		}
	}

	@Override
	public boolean cancelRequest(AdsRequest request, boolean cacheRequest, boolean immediately) {
		if (request == null) {
			return false;
		}
		int requestId = request.getRequestId();
		// A negative id is treated as never sent. The entry stays pending until RequestManager
		// reports the outcome through stateListener.
		if (requestId >= 0) {
			requestManager.cancel(requestId, cacheRequest, immediately);
			return true;
		}
		return false;
	}
	
	@Override
	public void release() {
		// A forced stop cancels the timer even with requests still pending.
		stopTimeoutTimer(true);
		requestManager.removeStateListener(stateListener);
		requestManager.removeRedirectionListener(redirectionListener);
		stateListener = null;
		redirectionListener = null;
		listeners = null;
	}
	
	/**
	 * Returns false when a timer already exists, so all sends share one timer. Its task first runs
	 * after 1000 and then every 1000.
	 */
	private boolean startTimeoutTimer() {
		synchronized (lock) {
			if (timeoutTimer != null) {
				return false;
			}
			timeoutTimer = new Timer(true);
			TimerTask task = new TimerTask() {
				
				@Override
				public void run() {
					synchronized (lock) {
						// True here means nothing is pending and the idle window has passed, so
						// the timer has just been cancelled.
						if (stopTimeoutTimer(false)) {
							// no more active requests
							return;
						}
						ArrayList<Integer> timedOutList = new ArrayList<>();
						for (Map.Entry<Integer, AdsRequest> entry : pendingRequests.entrySet()) {
							AdsRequest request = entry.getValue();
							if (!request.isStarted()) {
								continue;
							}
							final long timeout = request.getOptions().getTimeout();
							if (timeout <= 0) {
								continue;
							}
							// Example: timeout 5000 and start 10000. A check at 15500 gives a
							// duration of 5500, so the request times out. A check at 14900 waits
							// for the next run.
							final long duration = HSSAgent.getCurrentTime() - request.getStartTime();
							if (duration > timeout) {
								timedOutList.add(request.getRequestId());
							}
						}
						// Ids are collected first because onRequestFailed removes entries from the
						// map being iterated. Failing through stateListener notifies listeners
						// with TIMEOUT_ERROR and drops the entry before the cancel, so any later
						// callback for that id is ignored.
						for (int requestId : timedOutList) {
							stateListener.onRequestFailed(requestId, RequestErrors.TIMEOUT_ERROR, null, null, null);
							if (requestId >= 0) {
								requestManager.cancel(requestId, false, true);
							}
						}
					}
				}
			};
			timeoutTimer.scheduleAtFixedRate(task, 1000, 1000);
			return true;
		}
	}
	
	/**
	 * Returns true only when it actually cancels the timer. Example without force, nothing pending
	 * and the last send at 100000: at 110000 the gap of 10000 is within 15000, so the timer stays;
	 * at 116000 it is cancelled.
	 */
	private boolean stopTimeoutTimer(boolean force) {
		synchronized (lock) {
			if (timeoutTimer == null) {
				return false;
			}
			// keep the timer while requests are pending or the last activity is recent
			if (!force && 
					(!pendingRequests.isEmpty() || 
					HSSAgent.getCurrentTime() - lastActivityTime <= 15000)) {
				return false;
			}
			timeoutTimer.cancel();
			timeoutTimer.purge();
			timeoutTimer = null;
			return true;
		}
	}
}
