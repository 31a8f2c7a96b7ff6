// Stand-in for the Cast framework's SessionManager (no Cast receiver can be had here). A session
// starts when a receiver is chosen (its media route is selected, or startSession is called) and
// ends with endCurrentSession or when the route is unselected. Listeners hear the same calls, in
// the same order, as from the real framework, on the calling (main) thread.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionManager {
    private final CastContext castContext;
    private final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
    private CastSession currentSession;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        if (listener == null) {
            throw new IllegalArgumentException("SessionManagerListener can't be null");
        }
        if (sessionClass == CastSession.class && !listeners.contains(listener)) {
            listeners.add((SessionManagerListener<CastSession>) listener);
        }
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Stand-in only: connects to the receiver (what choosing it in the Cast dialog does). A session
     * with another receiver is ended first.
     */
    public CastSession startSession(CastDevice device) {
        if (currentSession != null) {
            if (currentSession.getCastDevice().equals(device)) {
                return currentSession;
            }
            endCurrentSession(true);
        }
        String sessionId = UUID.randomUUID().toString();
        CastSession session = new CastSession(sessionId, device);
        castContext.setCastState(CastState.CONNECTING);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarting(session);
        }
        session.setConnected(true);
        currentSession = session;
        castContext.setCastState(CastState.CONNECTED);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionStarted(session, sessionId);
        }
        return session;
    }

    /**
     * @param stopCasting also stop the receiver application (and the item it plays)
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnding(session);
        }
        currentSession = null;
        session.end(stopCasting);
        castContext.onSessionEnded(session);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(listeners)) {
            listener.onSessionEnded(session, 0);
        }
    }
}
