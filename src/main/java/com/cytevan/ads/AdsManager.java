/*
 * Runs one ad session at a time: open resets the earlier state, submits the ad document request,
 * arms an open timeout and stores the request id as sessionId. Every callback compares its request
 * id with sessionId under the shared lock, so results from an earlier or reset session are
 * dropped. A loaded document gets a tunnel loader from the factory. Playback starts on the first
 * tunnel, a tunnel error, an open failure or the timeout, and the playing flag keeps that to once
 * per session.
 */
package com.cytevan.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.CountDownTimer;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSLog;

/**
 * Main ads playback coordinator. Handles document loading, tunnel preloading, and playback lifecycle.
 */
final class AdsManager {

    private AdsManagerListener   listener;
    private AdsDocumentListener  documentListener;
    private AdsTunnelLoaderListener tunnelListener;

    private AdsDocumentLoader    scheduler;
    private AdsTunnelLoader<? extends AdsDocument> loader;
    private AdsRequestManager    requestManager;
    private AdPlaybackTracker    eventSink;
    private AdsValueParser       parser;

    private boolean      playing;
    private AdsDocumentRequest pendingRequest;
    private CountDownTimer    openTimer;
    private long         startTimeMs;
    /**
     * -1 while no session is open.
     */
    private int          sessionId = -1;
    private final Object lock      = new Object();

    AdsManager(Context context, AdsRequestManager requestInterceptor, AdPlaybackTracker eventSink) {
        this.requestManager = requestInterceptor;
        this.eventSink = eventSink;

        parser = new AdsValueParser();
        scheduler = new AdsDocumentLoader(context, requestInterceptor, eventSink, parser);

        documentListener = new AdsDocumentListener() {
            public void onDocumentLoaded(AdsDocument doc) {
                onDocumentOpenedImpl(doc);
            }

            public void onDocumentFailed(AdsDocument doc) {
                onOpenFailedImpl(doc);
            }
        };
        tunnelListener = new AdsTunnelLoaderListener() {
            @Override
            public void onTunnelLoaded(AdsSession adsSession, AdTunnel adTunnelItf) {
                onTunnelLoadedImpl(adsSession, adTunnelItf);
            }

            @Override
            public void onAllTunnelsLoaded(AdsSession adsSession) {
                onAllTunnelsLoadedImpl(adsSession);
            }

            @Override
            public void onTunnelError(AdsSession adsSession, long streamTime) {
                onTunnelErrorImpl(adsSession, streamTime);
            }
        };
    }


    @SuppressLint("DefaultLocale")
    private String getTimeString() {
        // Seconds since the last open, with three decimals: 1234 ms elapsed gives 1.234s. The
        // default locale picks the decimal separator.
        return String.format("%.3fs", (HSSAgent.getCurrentTime() - startTimeMs) / 1000.);
    }

    void setListener(AdsManagerListener listener) {
        this.listener = listener;
    }

    /**
     * The listener hears onStartPlayback at most once until reset clears the flag.
     */
    private void startPlayback() {
        if (playing)
            return;
        HSSLog.debug("AdsManager", "start playback time=" + getTimeString());
        playing = true;

        if (listener != null)
            listener.onStartPlayback();
    }

    private void onDocumentOpenedImpl(AdsDocument doc) {
        synchronized (lock) {
            AdsSession session = doc.getSession();
            HSSLog.debug("AdsManager", "opened position=" + session.getStartPosition() + "/" + session.getDuration());

            // A document from an earlier open is ignored; the matching one clears pendingRequest
            // so reset no longer cancels it.
            if (doc.getRequestId() != sessionId)
                return;
            else
                pendingRequest = null;
            AdsTunnelLoaderFactory readerFactory = new AdsTunnelLoaderFactory(scheduler, eventSink, parser);
            loader = readerFactory.createLoader(doc);
            loader.listener = tunnelListener;
            loader.collector.setCallback(null);

            // The new loader must still be INITIALIZED and is marked STARTED before prepare and
            // run.
            if (loader.state != AdsTunnelLoader.State.INITIALIZED)
                throw new IllegalStateException("Already started");
            loader.state = AdsTunnelLoader.State.STARTED;

            // playback waits only while the first tunnel is still being loaded
            boolean waitForTunnel = false;
            // If prepare returns false, or run reaches DONE straight away, playback starts now;
            // otherwise it waits for onTunnelLoadedImpl or onTunnelErrorImpl.
            if (loader.prepare()) {
                loader.run();
                waitForTunnel = loader.state != AdsTunnelLoader.State.DONE;
            }
            if (waitForTunnel)
                HSSLog.debug("AdsManager", "wait for the first tunnel");
            else {
                startPlayback();
            }
        }
    }

    private void onAllTunnelsLoadedImpl(AdsSession session) {
        synchronized (lock) {
            if (session.getRequestId() != sessionId)
                return;

            HSSLog.debug("AdsManager", "all tunnels loaded time=" + getTimeString());
            eventSink.notifyTunnelsLoaded();
        }
    }

    private void onTunnelErrorImpl(AdsSession session, long streamTime) {
        synchronized (lock) {
            if (session.getRequestId() != sessionId)
                return;
            // Any tunnel result cancels the open timeout; an error still starts playback, only
            // without that tunnel.
            if (openTimer != null)
                cancelOpenTimer();


            HSSLog.debug("AdsManager", "tunnel error start=" + streamTime);
            if (!playing)
                startPlayback();
        }
    }

    private void onTunnelLoadedImpl(AdsSession session, AdTunnel tunnel) {
        synchronized (lock) {
            if (session.getRequestId() != sessionId)
                return;
            if (openTimer != null)
                cancelOpenTimer();


            HSSLog.debug("AdsManager", "tunnel loaded start=" + tunnel.getStartPosition());
            // The second argument is true only for tunnels that arrive before playback has
            // started.
            eventSink.addTunnel(tunnel, !playing, session.getStartPosition());

            if (!playing)
                startPlayback();
        }
    }

    private void reset() {
        synchronized (lock) {
            cancelOpenTimer();

            if (pendingRequest != null) {
                requestManager.cancelRequest(pendingRequest, false, true);
                pendingRequest = null;
            }
            // Late callbacks from the old session no longer match.
            sessionId = -1;


            if (loader != null) {
                loader.release();
                loader = null;
            }
            playing = false;
            eventSink.reset();
        }
    }

    /**
     * An open failure for the current session ends it and starts playback with no ads.
     */
    private void onOpenFailedImpl(AdsDocument doc) {
        synchronized (lock) {
            HSSLog.debug("AdsManager", "open failed");
            if (doc.getRequestId() != sessionId) {
                return;
            }
            pendingRequest = null;
            sessionId = -1;
            cancelOpenTimer();

            startPlayback();
        }
    }

    /**
     * Called by OpenTimeoutTimer on expiry. The finished timer is only dropped, and sessionId
     * stays, so a document or tunnel arriving later is still handled.
     */
    void onOpenTimeout(AdsSession session) {
        synchronized (lock) {
            if (session.getRequestId() != sessionId) {
                return;
            }
            HSSLog.debug("AdsManager", "open timeout");
            openTimer = null;

            startPlayback();
        }
    }

    private void cancelOpenTimer() {
        synchronized (lock) {
            if (openTimer != null) {
                openTimer.cancel();
                openTimer = null;
            }
        }
    }

    /**
     * Returns false for a null or empty url, a duration of zero or less, or a request the
     * scheduler refuses; a negative start is clamped, so -500 becomes 0.
     */
    boolean open(String url, long startPositionMs, long durationMs, AdsOptions options) {
        synchronized (lock) {
            HSSLog.debug("AdsManager", "open " + url);

            if (url == null || url.isEmpty() || durationMs <= 0)
                return false;

            if (startPositionMs < 0)
                startPositionMs = 0;

            startTimeMs = HSSAgent.getCurrentTime();

            reset();

            AdsSession session = new AdsSession(startPositionMs, durationMs, options);

            pendingRequest = new AdsDocumentRequest(url, session, documentListener);
            pendingRequest.setResolved(true);

            // The lock is held across submit, so a callback from another thread waits until
            // sessionId holds this request's id.
            if (!scheduler.submitRequest(pendingRequest)) {
                pendingRequest = null;
                return false;
            }
            sessionId = pendingRequest.getRequestId();
            session.setRequestId(sessionId);

            // The interval is Long.MAX_VALUE because only onFinish is used, when the open timeout
            // elapses.
            openTimer = new OpenTimeoutTimer(this, session.getOptions().getOpenTimeout(), Long.MAX_VALUE, session);
            openTimer.start();

            return true;
        }
    }

}
