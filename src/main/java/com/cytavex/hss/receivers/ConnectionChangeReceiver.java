/*
 * Turns connectivity broadcasts into calls on the registered listeners, through one shared
 * instance. register() hooks the receiver to the application context once. onReceive reads the
 * mode from HSSConnectionManager, drops a mode equal to the last one passed on, and calls each
 * listener on the thread that delivered the broadcast. addListener also queues one call with the
 * current mode on the main looper, so a listener added after the last change still learns the
 * mode.
 */
package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.cytavex.hss.HSSConnectionManager;
import com.cytavex.hss.HSSLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the SDK's parts when the network changes. Registered for connectivity broadcasts by the
 * agent; a new listener is told the current mode once, as a sticky broadcast would.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver
{
    public interface ConnectionChangeListener
    {
        /**
         * @param mode HSSConnectionManager.MODE_*: 0 when there is no connection
         */
        void onConnectionChanged(int mode);
    }

    private static final ConnectionChangeReceiver instance = new ConnectionChangeReceiver();

    private final CopyOnWriteArrayList<ConnectionChangeListener> listeners = new CopyOnWriteArrayList<ConnectionChangeListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean registered = false;
    /**
     * Last mode passed to listeners; it starts at -1 so that a first broadcast reporting 0 (no
     * connection) is still delivered.
     */
    private int lastMode = -1;

    public static ConnectionChangeReceiver getInstance()
    {
        return instance;
    }

    /** Registers for connectivity broadcasts (once). */
    public synchronized void register(Context context)
    {
        // Guarded by the method's lock, so concurrent calls register the receiver only once.
        if (registered)
        {
            return;
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        Context app = context.getApplicationContext();
        // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED accepts broadcasts only
        // from the system and this app.
        if (Build.VERSION.SDK_INT >= 33)
        {
            app.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            app.registerReceiver(this, filter);
        }
        registered = true;
    }

    public void addListener(final ConnectionChangeListener listener)
    {
        // A listener already in the list is ignored, so it is never called twice for one change.
        if (listener == null || listeners.contains(listener))
        {
            return;
        }
        listeners.add(listener);
        // The initial call runs on a later turn of the main loop, after addListener returns; it is
        // skipped when the listener was removed in the meantime or no connection manager exists
        // yet.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                HSSConnectionManager cm = HSSConnectionManager.getInstance();
                if (cm != null && listeners.contains(listener))
                {
                    listener.onConnectionChanged(cm.getConnectionMode());
                }
            }
        });
    }

    public void removeListener(ConnectionChangeListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        HSSConnectionManager cm = HSSConnectionManager.getInstance();
        if (cm == null)
        {
            return;
        }
        int mode = cm.getConnectionMode();
        // The check and update share the lock, so two deliveries of the same mode notify only
        // once.
        synchronized (this)
        {
            if (mode == lastMode)
            {
                return;
            }
            lastMode = mode;
        }
        HSSLog.debug("ConnectionChangeReceiver", "connection mode " + mode);
        // The copy-on-write list iterates over a snapshot, so a listener removed during this loop
        // still gets this call.
        for (ConnectionChangeListener listener : listeners)
        {
            listener.onConnectionChanged(mode);
        }
    }
}
