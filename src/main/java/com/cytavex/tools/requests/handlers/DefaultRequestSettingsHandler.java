/*
 * Supplies the default request settings (timeouts, buffer size, retry count, file policy and user
 * agent) and hands each calling thread its own Apache HttpClient. getHttpClient builds a client
 * from createConnectionManager and createHttpParams, then caches it under the thread id through a
 * weak reference, so a client no caller still holds can be collected and its map entry pruned. The
 * http/https scheme registry is static and shared by every instance. The first connection manager
 * request builds it on a daemon thread that loads a BKS keystore and hands the registry back
 * through registryLock. The user agent is also static and is set automatically only from the main
 * process.
 */
package com.cytavex.tools.requests.handlers;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.cytavex.hss.HSSLog;
import com.cytavex.hss.R;
import com.cytavex.tools.requests.RequestNoRedirectHandler;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * This class provides default behavior for the settings handling.
 */
public class DefaultRequestSettingsHandler extends RequestSettingsHandler {

    /**
     * Neither field is assigned in this class, so getCookieStore and getCredentialsProvider return
     * null unless a subclass sets them.
     */
    protected BasicCookieStore cookieStore = null;
    protected CredentialsProvider credentialsProvider = null;
    private Context context;
    /**
     * Keyed by Thread.getId() and guarded by synchronizing on the map itself; the weak reference
     * lets a client be collected once no caller holds it, after which removeClearedClients drops
     * the entry.
     */
    private final Map<Long, WeakReference<DefaultHttpClient>> clientsByThread =
            new HashMap<Long, WeakReference<DefaultHttpClient>>();
    /**
     * Built once per process by initSchemeRegistry and shared by all instances; it is read and
     * written only while holding registryLock.
     */
    private static SchemeRegistry schemeRegistry;
    private static final Object registryLock = new Object();

    /** The user agent to use. */
    private static String userAgent;

    public DefaultRequestSettingsHandler(Context context, int request_id) {
        this.context = context;
        // check & set user agent
        if(userAgent == null) {
            // userAgent is static, so the first instance created in the main process fixes it for
            // all later instances; in other processes it stays null until setUserAgent is called.
            if(isMainProcess(context)) {
                userAgent = System.getProperty("http.agent");
                if(userAgent == null) {
                    userAgent = "SampleClient/RequestManagementLibrary";
                }
            }
        }
    }

    private boolean isMainProcess(Context context) {
        this.context = context;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processes;

        processes = manager.getRunningAppProcesses();

        if (processes != null) {

            for(ActivityManager.RunningAppProcessInfo info: processes){
                // Only the entry with this process's pid and a name equal to the package name
                // counts, so a process running under a different process name yields false, as
                // does a null process list.
                if (info.pid==android.os.Process.myPid() && info.processName.equals(context.getPackageName())){
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Initialize the SSL SocketFactory. This will load the BKS keystore file
     * and provides an SSL socket factory based on that using TLS.
     */
    private static void initSchemeRegistry(final Context context) {
        // The worker fills a local registry and publishes it only when both schemes are
        // registered, so no other thread ever sees a half-built registry.
        Thread t = new Thread() {
            @Override
            public void run() {
                // initialize SchemeRegistry
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                // HTTP Scheme
                schemeRegistry.register(new Scheme("http", new LgyPlainSocketFactory(), 80));

                // open and load CA keystore
                KeyStore caKS = null;
                InputStream in = null;
                try {
                    caKS = KeyStore.getInstance("BKS");
                    // API levels below 17 load the keystore_legacy raw resource; level 17 and
                    // above load keystore.
                    if(Build.VERSION.SDK_INT < 17) {
                        in = context.getResources().openRawResource(R.raw.keystore_legacy);
                    } else {
                        in = context.getResources().openRawResource(R.raw.keystore);
                    }
                    // If loading fails, including an UnsatisfiedLinkError from the native
                    // get_hash, the error is logged and caKS is left null or unloaded, and the
                    // https scheme below is still registered with it.
                    caKS.load(in, get_hash().toCharArray());
                } catch(Exception | UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    HSSLog.error("DefaultRequestSettingsHandler", "Could not load CA keystore: "+e.getMessage());
                } finally {
                    if(in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }

                // HTTPS Scheme
                schemeRegistry.register(new Scheme("https", new TlsSniSocketFactory(caKS), 443));

                // Publishing and notifyAll happen under the same lock the starting thread waits
                // on, which wakes it in initSchemeRegistry.
                synchronized(registryLock) {
                    DefaultRequestSettingsHandler.schemeRegistry = schemeRegistry;
                    registryLock.notifyAll();
                }
            };
        };
        // Daemon, so a worker still loading the keystore does not keep the process's JVM from
        // exiting.
        t.setDaemon(true);

        // The caller in createConnectionManager already holds registryLock, and monitors are
        // reentrant; wait() releases the lock so the worker can enter its own synchronized block
        // and publish.
        synchronized(registryLock) {
            if(schemeRegistry == null) {
                t.start();
                try {
                    registryLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Callers must hold or take the map lock; getHttpClient calls this inside its own synchronized
     * block, which is allowed because the monitor is reentrant.
     */
    private void removeClearedClients() {
        synchronized(clientsByThread) {
            // remove weak reference pointing to null values
            for(Iterator<Map.Entry<Long, WeakReference<DefaultHttpClient>>> iterator = clientsByThread.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<Long, WeakReference<DefaultHttpClient>> entry = iterator.next();
                if(entry.getValue().get() == null) {
                    iterator.remove();
                }
            }
        }
    }

    /** Sets the user agent header. */
    public void setUserAgent(String ua) {
        // Static, so it changes the agent for every instance, but only clients created afterwards,
        // because the agent is copied into HttpParams when a client is built.
        userAgent = ua;
    }

    @Override
    public CookieStore getCookieStore() {
        return cookieStore;
    }

    @Override
    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    @Override
    public String getStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    public RequestFilePolicies getFilePolicies() {
        return RequestFilePolicies.RESUME;
    }

    @Override
    public int getBufferSize() {
        // 28 * 1024 = 28672 bytes.
        return 28 * 1024;
    }

    @Override
    public DefaultHttpClient getHttpClient() {
        // One client per thread: each client owns a SingleClientConnManager holding a single
        // connection, so threads never share one.
        long tId = Thread.currentThread().getId();
        synchronized(clientsByThread) {
            removeClearedClients();
            WeakReference<DefaultHttpClient> weakReference = clientsByThread.get(tId);
            DefaultHttpClient client = (weakReference == null) ? null : weakReference.get();
            if(client == null) {
                // The connection manager and the client each get their own freshly built
                // HttpParams with identical values.
                client = new DefaultHttpClient(createConnectionManager(), createHttpParams());
                // Retries a failed request once, and never retries a request whose body was
                // already sent.
                client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(1, false));
                client.setRedirectHandler(new RequestNoRedirectHandler());
                // Disabled in this class, so unless a subclass overrides isCookieStoreEnabled the
                // client keeps its own default cookie store.
                if(isCookieStoreEnabled()) {
                    client.setCookieStore(getCookieStore());
                }

                clientsByThread.put(tId, new WeakReference<DefaultHttpClient>(client));
            }
            return client;
        }
    }

    @Override
    public HashMap<String, String> getExtraHeaders() {
        return null;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public DataProcessor getDataProcessor(String name) {
        return null;
    }

    @Override
    public int getMaxRetries() {
        return 3;
    }

    /**
     * @return 10000
     */
    public int getConnectionTimeout() {
        return 10000;
    }

    /**
     * @return 20000
     */
    public int getSoTimeout() {
        return 20000;
    }

    @Override
    public boolean isLoggingEnabled() {
        return false;
    }

    @Override
    public void reset() {
    }

    /**
     * Lazily creates the shared registry; holding registryLock during the null check ensures
     * concurrent callers start only one worker, and initSchemeRegistry blocks until the registry
     * is published.
     */
    public ClientConnectionManager createConnectionManager() {
        synchronized(registryLock) {
            if(schemeRegistry == null) {
                initSchemeRegistry(context);
            }
        }
        return new SingleClientConnManager(createHttpParams(), schemeRegistry);
    }

    /**
     * Connect timeout 10000 ms and read (socket) timeout 20000 ms come from the overridable
     * getters, so subclasses can change them.
     */
    public synchronized HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, getConnectionTimeout());
        HttpConnectionParams.setSoTimeout(params, getSoTimeout());
        HttpConnectionParams.setTcpNoDelay(params, true);

        // 10 * 60 * 1000 = 600000 ms, that is 10 minutes, allowed for obtaining a connection from
        // the manager.
        ConnManagerParams.setTimeout(params, 10 * 60 * 1000);
        // Skips the stale-connection check before each request; a connection the server has
        // already closed then fails only when it is used.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        HttpProtocolParams.setUserAgent(params, getUserAgent());

        return params;
    }

    @Override
    public boolean isCookieStoreEnabled() {
        // cookie store disabled by default
        return false;
    }

    /**
     * @return true
     */
    @Override
    public boolean isKeepAliveEnabled() {
        return true;
    }

    /**
     * @return true
     */
    @Override
    public boolean isCompressionEnabled() {
        return true;
    }

    /**
     * We always use persistent connections.
     * @return true
     */
    @Override
    public boolean isPersistentConnection() {
        return true;
    }

    /**
     * We do not currently skip any url.
     * @return false
     */
    @Override
    public boolean isSkippedUrl(String url) {
        return false;
    }

    // returns the keystore password
    static native String get_hash();

}
