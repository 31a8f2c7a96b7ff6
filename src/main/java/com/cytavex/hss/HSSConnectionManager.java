package com.cytavex.hss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as the SDK sees it. Short names: n = the instance, l = isConnected.
 */
public class HSSConnectionManager
{
    public static final int MODE_NONE = 0;
    public static final int MODE_WIFI = 1;
    public static final int MODE_MOBILE = 2;
    public static final int MODE_OTHER = 3;

    /** The instance, set by initialize. */
    public static HSSConnectionManager n;

    private final Context context;

    private HSSConnectionManager(Context context)
    {
        this.context = context.getApplicationContext();
    }

    static synchronized HSSConnectionManager initialize(Context context)
    {
        if (n == null)
        {
            n = new HSSConnectionManager(context);
        }
        return n;
    }

    public static HSSConnectionManager getInstance()
    {
        return n;
    }

    public boolean isConnected()
    {
        return getConnectionMode() != MODE_NONE;
    }

    public boolean l()
    {
        return isConnected();
    }

    /** @return MODE_NONE, MODE_WIFI, MODE_MOBILE or MODE_OTHER (ethernet and others) */
    @SuppressWarnings("deprecation")
    public int getConnectionMode()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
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
                default:
                    return MODE_OTHER;
            }
        }
        catch (Exception e)
        {
            HSSLog.warn("HSSConnectionManager", "no network state: " + e.getMessage());
            return MODE_NONE;
        }
    }
}
