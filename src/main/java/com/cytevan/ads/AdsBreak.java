/*
 * Collects the ad document requests for one ad break at a stream position and, once they have all
 * answered, turns the result into a tunnel for the owning tunnel loader. Requests are queued with
 * addPendingRequest and started together by dispatchPending, then tracked by id until the shared
 * listener hears back. Under lock, the listener field also works as a one-shot flag: the first
 * failure, or the load that empties the active set, clears it so the break finishes only once.
 * setLoaderRef must run before dispatchPending; without it nothing is reported.
 */
package com.cytevan.ads;

import android.util.Pair;

import com.cytevan.ads.model.IAdTunnel;
import com.cytavex.hss.HSSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class AdsBreak {

    /**
     * Guards listener, pendingRequests and activeRequests against concurrent callbacks.
     */
    private       Object                       lock;
    /**
     * Break position in the stream, reported with onTunnelError when the break fails.
     */
    private       long                         startTime;
    private       List<VastContainer>          containers;
    private       AdsDocumentLoader            scheduler;
    /**
     * Submitted requests keyed by request id; an empty map after a removal means every document
     * has answered.
     */
    private       HashMap<Integer, AdsDocumentRequest> activeRequests;
    private       AdsDocumentListener          listener;
    /**
     * Requests queued before dispatch, kept in insertion order with repeats dropped.
     */
    private       LinkedHashSet<AdsDocumentRequest>    pendingRequests;
    private       LoaderHandle                 loaderRef;

    public AdsBreak(AdsDocumentLoader scheduler, long start) {
        this.lock            = new Object();
        this.scheduler       = scheduler;
        this.startTime       = start;
        this.containers      = new ArrayList<>();
        this.pendingRequests = new LinkedHashSet<>();
        this.activeRequests  = new HashMap<>();

        this.listener = new AdsDocumentListener() {
            // The first failure ends the break: remaining requests go back to the scheduler
            // through reloadRequest, then the loader reports an error at the break start and run()
            // moves it on.
            @Override
            public void onDocumentFailed(AdsDocument doc) {
                synchronized (lock) {
                    if (listener == null) {
                        return;
                    }
                    listener = null;
                    removeRequest(doc.getRequestId());
                    cancelActiveRequests();
                }

                LoaderHandle ref = loaderRef;
                if (ref != null) {
                    // The handle must be an AdsTunnelLoader.LoaderHandleImpl, or this cast throws
                    // ClassCastException.
                    AdsTunnelLoader<?> loader = ((AdsTunnelLoader.LoaderHandleImpl) ref).tunnelLoader;
                    if (loader.parser != null) {
                        long startPosition = getStartTime();

                        AdsTunnelLoaderListener tunnelListener = loader.listener;
                        if (tunnelListener != null) {
                            tunnelListener.onTunnelError(loader.document.getSession(), startPosition);
                        }

                        loader.run();
                    }
                }
            }

            // Only the load that leaves no active requests delivers; with two requests the first
            // load leaves one active and returns, and the second empties the map and builds the
            // tunnel.
            @Override
            public void onDocumentLoaded(AdsDocument doc) {
                boolean canDeliver = false;
                synchronized (lock) {
                    if (listener == null) {
                        return;
                    }
                    canDeliver = removeRequest(doc.getRequestId());
                    if (canDeliver) {
                        listener = null;
                    }
                }
                if (canDeliver) {
                    deliverTunnel();
                }
            }
        };
    }

    /**
     * Returns true whenever the map ends up empty, even if the id was not in it.
     */
    private boolean removeRequest(int reqId) {
        synchronized (lock) {
            activeRequests.remove(reqId);
            return activeRequests.isEmpty();
        }
    }

    /**
     * Later answers to these requests find the listener already cleared and return early.
     */
    private void cancelActiveRequests() {
        synchronized (lock) {
            for (Map.Entry<Integer, AdsDocumentRequest> entry : activeRequests.entrySet()) {
                scheduler.reloadRequest(entry.getValue());
            }
            activeRequests.clear();
        }
    }

    /**
     * Once past the early returns, the result is reported to the loader's listener and
     * loader.run() always follows.
     */
    private void deliverTunnel() {
        LoaderHandle ref = loaderRef;
        if (ref == null) {
            return;
        }
        AdsTunnelLoader<?> loader = ((AdsTunnelLoader.LoaderHandleImpl) ref).tunnelLoader;
        if (loader.parser == null) {
            return;
        }

        AdTunnel tunnel = loader.createTunnel(this);
        boolean valid = false;
        if (tunnel != null) {
            valid = true;
            IAdTunnel.TunnelType tunnelType = tunnel.getType();
            // Preroll and endroll skip placement checks; other tunnels must start within 0 to the
            // session duration, so a start of 700000 against a duration of 600000 is rejected.
            if (tunnelType != IAdTunnel.TunnelType.PREROLL && tunnelType != IAdTunnel.TunnelType.ENDROLL) {
                long pos = tunnel.getStartPosition();
                long max = loader.document.getSession().getDuration();
                if (pos < 0 || pos > max) {
                    valid = false;
                    String msg = "invalid tunnel position " + pos + " (0," + max + ")";
                    HSSLog.debug("AdsTunnelLoader", msg);
                } else {
                    long duration = tunnel.getDuration();
                    // tunnels without a duration occupy no range
                    if (duration > 0) {
                        long pos2 = duration + pos;
                        // Rejected if its start or end falls inside an occupied range, ends
                        // included; with (10,20) occupied, start 15 and duration 10 give (15,25),
                        // which is refused.
                        for (Pair<Long, Long> ar : loader.occupiedRanges) {
                            if ((pos >= ar.first && pos <= ar.second) || (pos2 >= ar.first && pos2 <= ar.second)) {
                                valid = false;
                                String msg = "invalid tunnel position (" + pos + "," + pos2 + ") / (" + ar.first + "," + ar.second + ")";
                                HSSLog.debug("AdsTunnelLoader", msg);
                                break;
                            }
                        }

                        if (valid) {
                            // Recorded on the loader so tunnels from later breaks are checked
                            // against it.
                            loader.occupiedRanges.add(new Pair(Long.valueOf(pos), Long.valueOf(pos2)));
                        }
                    }
                }
            }
        }

        if (valid) {
            AdsTunnelLoaderListener tunnelListener = loader.listener;
            if (tunnelListener != null) {
                tunnelListener.onTunnelLoaded(loader.document.getSession(), tunnel);
            }
        } else {
            long startPosition = getStartTime();

            AdsTunnelLoaderListener tunnelListener = loader.listener;
            if (tunnelListener != null) {
                tunnelListener.onTunnelError(loader.document.getSession(), startPosition);
            }
        }

        loader.run();
    }

    AdsDocumentListener getListener() {
        return listener;
    }

    void addContainer(VastContainer container) {
        containers.add(container);
    }

    void addPendingRequest(AdsDocumentRequest request) {
        synchronized (lock) {
            pendingRequests.add(request);
        }
    }

    void setLoaderRef(LoaderHandle loaderRef) {
        this.loaderRef = loaderRef;
    }

    long getStartTime() {
        return startTime;
    }

    List<VastContainer> getContainers() {
        return containers;
    }

    /**
     * With nothing queued, the tunnel is built at once from the containers already added; delivery
     * runs outside the lock.
     */
    void dispatchPending() {
        boolean undeferInvoked = false;
        synchronized (lock) {
            if (pendingRequests.isEmpty()) {
                undeferInvoked = true;
            } else {
                for (AdsDocumentRequest req : pendingRequests) {
                    scheduler.submitRequest(req);
                    activeRequests.put(req.getRequestId(), req);
                }
                pendingRequests.clear();
            }
        }

        if (undeferInvoked) {
            deliverTunnel();
        }
    }

    /**
     * Clearing the flag first makes in-flight callbacks return early; the nulled collections mean
     * the break must not be used afterwards.
     */
    void release() {
        synchronized (lock) {
            listener = null;
            cancelActiveRequests();
        }
        containers = null;
        pendingRequests = null;
        activeRequests = null;
        loaderRef = null;
    }
}
