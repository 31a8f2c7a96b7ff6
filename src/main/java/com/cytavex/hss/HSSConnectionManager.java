/*
 * Reports the device's current kind of network to the SDK through one process-wide instance, made
 * by initialize and read back through getInstance or the public field. getConnectionMode asks the
 * system ConnectivityManager on every call, so nothing is cached, and isConnected only tests that
 * answer against MODE_NONE.
 */
package com.cytavex.hss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the SDK sees it.
 */
public class HSSConnectionManager
{
    public static final int MODE_NONE = 0;
    public static final int MODE_WIFI = 1;
    public static final int MODE_MOBILE = 2;
    public static final int MODE_OTHER = 3;

    /** The instance, set by initialize. */
    public static HSSConnectionManager instance;

    private final Context context;

    private HSSConnectionManager(Context context)
    {
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their context.
     * Code outside this package reads the instance through getInstance, which returns null until
     * this has run.
     */
    static synchronized HSSConnectionManager initialize(Context context)
    {
        if (instance == null)
        {
            instance = new HSSConnectionManager(context);
        }
        return instance;
    }

    public static HSSConnectionManager getInstance()
    {
        return instance;
    }

    public boolean isConnected()
    {
        return getConnectionMode() != MODE_NONE;
    }

    /** @return MODE_NONE, MODE_WIFI, MODE_MOBILE or MODE_OTHER (ethernet and others) */
    @SuppressWarnings("deprecation")
    public int getConnectionMode()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
            // A network that is present but not connected yet, for example one still connecting,
            // counts as no network.
            if (info == null || !info.isConnected())
            {
                return MODE_NONE;
            }
            switch (info.getType())
            {
                case ConnectivityManager.TYPE_WIFI:
                    return MODE_WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    return MODE_MOBILE;
                // Ethernet and every other network type reported by ConnectivityManager end up
                // here.
                default:
                    return MODE_OTHER;
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and reported as MODE_NONE rather than thrown, so callers
            // read it as offline.
            HSSLog.warn("HSSConnectionManager", "no network state: " + e.getMessage());
            return MODE_NONE;
        }
    }
}
