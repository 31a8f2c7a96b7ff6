/*
 * Collects SDK statistics events in a bounded queue and sends them to the HSS server as one POST
 * per batch, with a dedicated handler thread running the work. logEvent adds an event and posts
 * MSG_PROCESS_PENDING to that thread. processPendingStats moves the whole queue into a batch kept
 * in inFlight under its request id. The request callbacks then drop that batch on success or put
 * it back at the front of the queue on error. startSession schedules MSG_PERIODIC;
 * sendPeriodicStats logs a playback heartbeat and schedules the next one, until stopSession
 * removes the pending message.
 */
package com.cytavex.hss;

import android.os.HandlerThread;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK statistics: events are queued and sent to the HSS server in batches (message 432); while a
 * playback session is active a heartbeat with its figures goes out every minute (message 434).
 * Events that could not be sent stay queued (at most MAX_PENDING) for the next attempt.
 */
public class HSSStatsManager implements HSSRequestListener
{
    private static final String TAG = "HSSStatsManager";
    static final int MSG_PROCESS_PENDING = 432;
    static final int MSG_PERIODIC = 434;
    private static final long PERIOD_MS = 60000L;
    /**
     * Once the queue is full, the oldest events go first, both in logEvent and in requeue. For
     * example, a failed batch of 150 returning to 80 newer events makes 230, so the first 30 of
     * the failed batch are dropped.
     */
    private static final int MAX_PENDING = 200;

    static HSSStatsManager instance;

    /** The playback session the periodic stats describe. */
    final Session session = new Session();

    private final StatsHandler handler;
    private final ArrayList<JSONObject> pendingEvents = new ArrayList<JSONObject>();
    /**
     * Maps each request id to the batch it carried, so a failed request can be put back in the
     * queue.
     */
    private final HashMap<Integer, List<JSONObject>> inFlight = new HashMap<Integer, List<JSONObject>>();

    /**
     * A playback session: active from the start of playback until it stops.
     */
    static class Session
    {
        /**
         * Volatile so that values written by startSession and stopSession on a caller's thread are
         * seen by sendPeriodicStats, which may run on another thread.
         */
        private volatile boolean active = false;
        private volatile String url;
        private volatile long startTime;
        private volatile HSSPlayer player;

        boolean isActive()
        {
            return active;
        }
    }

    private HSSStatsManager()
    {
        // Daemon, so the thread does not keep the process alive on its own.
        HandlerThread thread = new HandlerThread("HSSStats");
        thread.setDaemon(true);
        thread.start();
        handler = new StatsHandler(this, thread.getLooper());
    }

    static synchronized HSSStatsManager initialize()
    {
        if (instance == null)
        {
            instance = new HSSStatsManager();
            // Answers only reach this class if HSSRequestManager was initialized before it;
            // otherwise no listener is added here.
            if (HSSRequestManager.instance != null)
            {
                HSSRequestManager.instance.addListener(instance);
            }
        }
        return instance;
    }

    /**
     * Queues an event.
     *
     * @param level importance (1 = security)
     * @param params event fields, e.g. e (emitter) and m (message)
     */
    void logEvent(int level, HashMap<String, String> params)
    {
        try
        {
            JSONObject event = new JSONObject();
            event.put("level", level);
            event.put("time", HSSClockManager.getInstance().getTime());
            if (params != null)
            {
                for (Map.Entry<String, String> entry : params.entrySet())
                {
                    event.put(entry.getKey(), entry.getValue());
                }
            }
            synchronized (pendingEvents)
            {
                // Drops the oldest event to keep the queue at MAX_PENDING.
                if (pendingEvents.size() >= MAX_PENDING)
                {
                    pendingEvents.remove(0);
                }
                pendingEvents.add(event);
            }
        }
        catch (Exception e)
        {
            HSSLog.error(TAG, "could not queue event: " + e.getMessage());
        }
        // Posted even when building the event failed, so any events already queued still get a
        // send attempt.
        handler.sendEmptyMessage(MSG_PROCESS_PENDING);
    }

    /** Sends the queued events in one request. */
    void processPendingStats()
    {
        HSSConnectionManager cm = HSSConnectionManager.getInstance();
        // While there is no connection the events stay queued and wait for a later attempt.
        if (HSSRequestManager.instance == null || cm == null || !cm.isConnected())
        {
            return;
        }
        ArrayList<JSONObject> batch;
        synchronized (pendingEvents)
        {
            if (pendingEvents.isEmpty())
            {
                return;
            }
            // Copying and clearing under the lock means events logged during the send go into the
            // next batch.
            batch = new ArrayList<JSONObject>(pendingEvents);
            pendingEvents.clear();
        }
        JSONArray events = new JSONArray();
        for (JSONObject event : batch)
        {
            events.put(event);
        }
        HashMap<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("e", "hss");
        urlParams.put("m", "stats");
        // Holding this lock across postRequest and put makes a quick answer on another thread wait
        // in onRequestSuccess or onRequestError until the batch is registered.
        synchronized (inFlight)
        {
            int id = HSSRequestManager.instance.postRequest("stats", "hss-lite/stats", events.toString().getBytes(),
                    urlParams, new HashMap<String, String>(), null);
            if (id < 0)
            {
                requeue(batch);
            }
            else
            {
                inFlight.put(id, batch);
            }
        }
    }

    /** Queues a heartbeat of the active session and plans the next one. */
    void sendPeriodicStats()
    {
        HSSPlayer player = session.player;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("e", "hsssdk");
        params.put("m", "playback");
        params.put("url", String.valueOf(session.url));
        // Milliseconds on the SDK clock since startSession.
        params.put("elapsed", String.valueOf(HSSClockManager.getInstance().getTime() - session.startTime));
        if (player != null)
        {
            params.put("position", String.valueOf(player.getPosition()));
            params.put("bandwidth", String.valueOf(player.getCurrentBandwidth()));
        }
        HSSAgent agent = HSSAgent.getInstance();
        if (agent != null)
        {
            params.put("s", agent.getSessionId());
        }
        logEvent(2, params);
        // Each heartbeat schedules the next, so the chain runs until stopSession or startSession
        // removes it.
        handler.sendEmptyMessageDelayed(MSG_PERIODIC, PERIOD_MS);
    }

    /** Marks a playback session active (started by a player). */
    void startSession(HSSPlayer player, String url)
    {
        session.player = player;
        session.url = url;
        session.startTime = HSSClockManager.getInstance().getTime();
        session.active = true;
        // Removed first so that a restarted session leaves one heartbeat chain, not two.
        handler.removeMessages(MSG_PERIODIC);
        handler.sendEmptyMessageDelayed(MSG_PERIODIC, PERIOD_MS);
    }

    /** Ends the session of this player. */
    void stopSession(HSSPlayer player)
    {
        // Only the player that owns the session can end it, so a late stop from an earlier player
        // is ignored.
        if (session.player == player)
        {
            session.active = false;
            session.player = null;
            handler.removeMessages(MSG_PERIODIC);
        }
    }

    private void requeue(List<JSONObject> batch)
    {
        synchronized (pendingEvents)
        {
            // Inserting at index 0 keeps the failed, older events ahead of newer ones.
            pendingEvents.addAll(0, batch);
            while (pendingEvents.size() > MAX_PENDING)
            {
                pendingEvents.remove(0);
            }
        }
    }

    @Override
    public void onRequestSuccess(int requestId, byte[] data, String url)
    {
        synchronized (inFlight)
        {
            inFlight.remove(requestId);
        }
    }

    @Override
    public void onRequestError(int requestId, HSSError error)
    {
        List<JSONObject> batch;
        synchronized (inFlight)
        {
            // HSSRequestManager tells every listener about every request, so ids this class did
            // not send give null here.
            batch = inFlight.remove(requestId);
        }
        if (batch != null)
        {
            requeue(batch);
        }
    }
}
