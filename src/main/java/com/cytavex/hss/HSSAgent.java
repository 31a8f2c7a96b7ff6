package com.cytavex.hss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cytavex.hss.data.SecurityEvent;
import com.cytavex.hss.license.HSSLicenseService;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.security.CryptoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Entry point of the HSS SDK. {@link #initialize} starts its parts (storage, network, requests,
 * stats, security manager, downloads) and checks the application's licence with the licence
 * service; the outcome goes to the InitListener.
 */
public class HSSAgent implements PlaybackStateListener
{
    private static final String TAG = "HSSAgent";

    /** Licence and initialization outcomes given to InitListener. */
    public static final int INIT_OK = 0;
    public static final int INIT_NO_LICENSE = 1;
    public static final int INIT_LICENSE_REFUSED = 2;
    public static final int INIT_LICENSE_EXPIRED = 3;
    public static final int INIT_FAILED = 4;
    public static final int INIT_DATA_CORRUPTED = 5;

    /** Agent events: security data problem (params: details), rooted device. */
    public static final int EVENT_SECURITY_DATA = 5242884;
    public static final int EVENT_ROOTED = 5242885;

    public interface InitListener
    {
        /**
         * Called on the main thread once the licence check is done.
         *
         * @param errorCode INIT_OK, or the reason the SDK is not licensed (INIT_*)
         */
        void onInitDone(int errorCode);
    }

    public interface EventHandler
    {
        void onEvent(int code, HashMap<String, Object> params);

        void onSecurityEvent(SecurityEvent event, String details);
    }

    private static HSSAgent instance;

    private final Context context;
    private final HSSParams params = new HSSParams();
    private final String sessionId = UUID.randomUUID().toString();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HSSDownloadManager downloadManager;
    private volatile int initResult = -1;

    /** Receives the SDK's events and logs them. */
    EventHandler eventHandler = new EventHandler()
    {
        @Override
        public void onEvent(int code, HashMap<String, Object> params)
        {
            HSSLog.warn(TAG, "event " + code + " " + (params != null ? params : ""));
        }

        @Override
        public void onSecurityEvent(SecurityEvent event, String details)
        {
            HSSLog.warn(TAG, event + ": " + details);
        }
    };

    private HSSAgent(Context context)
    {
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the SDK (first call only; later calls just add their listener to the outcome).
     * Call on the main thread.
     */
    public static synchronized HSSAgent initialize(Context context, final InitListener listener)
    {
        if (instance == null)
        {
            instance = new HSSAgent(context);
            instance.start();
        }
        final HSSAgent agent = instance;
        if (listener != null)
        {
            agent.whenLicenseChecked(listener);
        }
        return agent;
    }

    public static HSSAgent getInstance()
    {
        return instance;
    }

    /**
     * @return the download manager
     * @throws IllegalStateException before initialize
     */
    public static HSSDownloadManager getDownloadManager()
    {
        HSSAgent agent = instance;
        if (agent == null)
        {
            throw new IllegalStateException("HSSAgent not initialized");
        }
        return agent.downloadManager;
    }

    /** @return the SDK's time, ms (server-corrected); certificates are checked at this time */
    public static long getCurrentTime()
    {
        return HSSClockManager.getInstance().getTime();
    }

    /** @return the SDK's options */
    public static HSSParams getParams()
    {
        HSSAgent agent = instance;
        return agent != null ? agent.params : new HSSParams();
    }

    /** Fingerprint heartbeat period, seconds (the server may override it). */
    public int getFingerprintFrequency()
    {
        return 86400;
    }

    public boolean isRootAllowed()
    {
        return false;
    }

    public boolean isTvAllowed()
    {
        return false;
    }

    public boolean isFingerprintMandatory()
    {
        return false;
    }

    /** Failed heartbeats tolerated before the fingerprint expires. */
    public int getFingerprintTolerance()
    {
        return 3;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    private void start()
    {
        CryptoManager.initialize(context);
        HSSConnectionManager.initialize(context);
        ConnectionChangeReceiver.getInstance().register(context);

        RequestManager requestManager = RequestManager.initialize(new DefaultRequestSettingsHandler(context, 0));
        HSSRequestManager.initialize(context.getString(R.string.hss_server_url), requestManager);
        HSSStatsManager.initialize();
        HSSLibraryManager.initialize();

        try
        {
            SecurityManager.initialize(context, this);
        }
        catch (Exception e)
        {
            // e.g. the watched system folder does not exist
            HSSLog.error(TAG, "security manager could not start: " + e);
            eventHandler.onSecurityEvent(new SecurityEvent(SecurityEvent.SECURITY_DATA), "security manager could not start");
        }
        final SecurityManager securityManager = SecurityManager.getInstance();
        if (securityManager != null)
        {
            securityManager.addListener(this);
            Thread securityStart = new Thread("HSSSecurityStart")
            {
                @Override
                public void run()
                {
                    securityManager.checkRoot(null);
                    startKeyExchange(securityManager);
                }
            };
            securityStart.setDaemon(true);
            securityStart.start();
        }

        Thread drmStart = new Thread("HSSDrmStart")
        {
            @Override
            public void run()
            {
                // a Widevine L3 fallback stored earlier applies to every new MediaDrm
                WidevineDrmHelper helper = WidevineDrmHelper.getInstance();
                if (helper.isSupported() && helper.isL3FallbackSet())
                {
                    helper.forceL3(true);
                }
            }
        };
        drmStart.setDaemon(true);
        drmStart.start();

        downloadManager = HSSDownloadManager.initialize(context);

        Thread licenseCheck = new Thread("HSSLicense")
        {
            @Override
            public void run()
            {
                int answer = HSSLicenseService.check(context.getPackageName(), context.getString(R.string.hss_license_key));
                int result = answer == HSSLicenseService.LICENSE_VALID ? INIT_OK : answer;
                HSSLog.info(TAG, "licence check: " + result);
                initResult = result;
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dispatchInitResult();
                    }
                });
            }
        };
        licenseCheck.setDaemon(true);
        licenseCheck.start();
    }

    private final ArrayList<InitListener> initListeners = new ArrayList<InitListener>();

    private void whenLicenseChecked(InitListener listener)
    {
        synchronized (initListeners)
        {
            initListeners.add(listener);
        }
        if (initResult >= 0)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    dispatchInitResult();
                }
            });
        }
    }

    private void dispatchInitResult()
    {
        ArrayList<InitListener> toNotify;
        synchronized (initListeners)
        {
            toNotify = new ArrayList<InitListener>(initListeners);
            initListeners.clear();
        }
        for (InitListener listener : toNotify)
        {
            listener.onInitDone(initResult);
        }
    }

    /**
     * Sends the key exchange payload when the server key is known, else asks for the key first
     * (the answer comes back through onReadyChanged).
     */
    private void startKeyExchange(SecurityManager securityManager)
    {
        String payload = securityManager.buildKeyExchangePayload();
        if (payload == null)
        {
            securityManager.requestPublicKey();
            return;
        }
        HashMap<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("e", "hss");
        urlParams.put("m", "set-credential");
        urlParams.put("s", sessionId);
        HSSRequestManager.instance.postRequest("key_exchange", "hss-lite/device", payload.getBytes(), urlParams,
                new HashMap<String, String>(), null);
    }

    @Override
    public void onActiveChanged(boolean active)
    {
        HSSLog.debug(TAG, "fingerprint valid: " + active);
    }

    @Override
    public void onReadyChanged(boolean ready)
    {
        HSSLog.debug(TAG, "server key ready: " + ready);
        SecurityManager securityManager = SecurityManager.getInstance();
        if (ready && securityManager != null)
        {
            startKeyExchange(securityManager);
        }
    }
}
