/*
 * Queues HTTP requests as jobs on a fixed pool of four daemon threads and reports each job's
 * outcome to the state listeners at most once. send registers a Job under a new id and hands it to
 * the executor. The job builds a GET or POST, executes it with the settings' HTTP client, follows
 * redirects itself after asking every redirection listener, and retries GETs that hit connection
 * errors. cancel only sets volatile flags on the job, which the worker checks at fixed points; it
 * may also abort the transfer. Responses of jobs cancelled with caching are stored by URL and
 * handed once to a later GET of that URL.
 */
package com.cytavex.tools.requests;

import com.cytavex.hss.HSSLog;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.handlers.RequestSettingsHandler;
import com.cytavex.tools.requests.listeners.IRequestRedirectionListener;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

/**
 * Runs HTTP requests on worker threads with the HTTP client of its settings handler and reports
 * them to its listeners: onRequestStarted, onRequestDone, onRequestFailed (failed or cancelled).
 * Redirects are followed only when every redirection listener agrees.
 */
public class RequestManager
{
    private static final String TAG = "RequestManager";
    /**
     * Up to five redirects are followed per job. The counter is raised before the check, so the
     * sixth 3xx reaching the check gives 6 > 5 and the job fails with TOO_MANY_REDIRECTIONS.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * At most four requests run at once; further jobs wait in the executor's unbounded queue and
     * start in submission order.
     */
    private static final int WORKERS = 4;

    private static RequestManager instance;

    private final RequestSettingsHandler settings;
    private final ExecutorService executor;
    private final CopyOnWriteArrayList<IRequestStateChangeListener> stateListeners = new CopyOnWriteArrayList<IRequestStateChangeListener>();
    private final CopyOnWriteArrayList<IRequestRedirectionListener> redirectionListeners = new CopyOnWriteArrayList<IRequestRedirectionListener>();
    /**
     * Ids start at 1, so a valid id is never the -1 that send returns for a refused request.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Holds each job from send until its run finishes, so cancel on an id that has finished or was
     * never issued finds nothing and returns.
     */
    private final ConcurrentHashMap<Integer, Job> jobs = new ConcurrentHashMap<Integer, Job>();
    /** Responses of requests cancelled with cacheRequest, served to the next GET of the same URL. */
    private final Map<String, byte[]> responseCache = new LinkedHashMap<String, byte[]>();

    private RequestManager(RequestSettingsHandler settings)
    {
        this.settings = settings;
        // Worker threads are daemons, so queued or running requests do not keep the JVM alive on
        // exit.
        this.executor = Executors.newFixedThreadPool(WORKERS, new ThreadFactory()
        {
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r)
            {
                Thread t = new Thread(r, "RequestManager-" + count.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** Creates the manager with these settings; later calls return the first manager. */
    public static synchronized RequestManager initialize(RequestSettingsHandler settings)
    {
        // Only the first call's settings are used; later settings arguments are ignored.
        if (instance == null)
        {
            instance = new RequestManager(settings);
        }
        return instance;
    }

    /** @return the manager, or null before initialize */
    public static RequestManager getInstance()
    {
        return instance;
    }

    public RequestSettingsHandler getSettings()
    {
        return settings;
    }

    public void addStateListener(IRequestStateChangeListener listener)
    {
        // Duplicates are ignored. The copy-on-write list lets listeners be added or removed while
        // a worker iterates, and the worker sees the list as it was when its loop began.
        if (listener != null && !stateListeners.contains(listener))
        {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(IRequestStateChangeListener listener)
    {
        stateListeners.remove(listener);
    }

    public void addRedirectionListener(IRequestRedirectionListener listener)
    {
        if (listener != null && !redirectionListeners.contains(listener))
        {
            redirectionListeners.add(listener);
        }
    }

    public void removeRedirectionListener(IRequestRedirectionListener listener)
    {
        redirectionListeners.remove(listener);
    }

    /**
     * Queues a request: GET, or POST when postData is given.
     *
     * @param tag name reported as the job id when the request starts
     * @param priority kept with the request
     * @param userData kept with the request
     * @param type kind of request (the ads SDK uses 3 document, 4 media, 5 tracking)
     * @param encrypted whether the caller asked for a protected request; kept with it
     * @param headers extra request headers, or null
     * @return the request id, or -1 when the request is refused (no URL, or a skipped URL)
     */
    public int send(String tag, String url, int priority, Object userData, int type, boolean encrypted,
                    Map<String, String> headers, byte[] postData)
    {
        // Refused URLs create no job, so listeners hear nothing about them.
        if (url == null || url.length() == 0 || settings.isSkippedUrl(url))
        {
            return -1;
        }
        Job job = new Job(nextId.getAndIncrement(), tag, url, priority, userData, type, encrypted, headers, postData);
        // The job is registered before it is submitted, so a cancel right after send finds it, and
        // the worker's removal in run cannot come before this put.
        jobs.put(job.id, job);
        executor.execute(job);
        return job.id;
    }

    /** Same as the other form, with a text body sent as UTF-8. */
    public int send(String tag, String url, int priority, Object userData, int type, boolean encrypted,
                    Map<String, String> headers, String postData)
    {
        byte[] body = null;
        if (postData != null)
        {
            try
            {
                // getBytes(String) declares UnsupportedEncodingException, an IOException; the
                // fallback encodes with the platform default charset.
                body = postData.getBytes("UTF-8");
            }
            catch (IOException e)
            {
                body = postData.getBytes();
            }
        }
        return send(tag, url, priority, userData, type, encrypted, headers, body);
    }

    /**
     * Cancels a request; listeners get CANCELLED.
     *
     * @param cacheRequest let the transfer finish and keep its response for the next request of
     *                     the same URL
     * @param immediately abort a transfer in progress (otherwise it is dropped when it ends)
     */
    public void cancel(int id, boolean cacheRequest, boolean immediately)
    {
        Job job = jobs.get(id);
        if (job == null)
        {
            return;
        }
        // keepInCache is written before the volatile cancelled flag, so a worker that sees
        // cancelled also sees the matching keepInCache.
        job.keepInCache = cacheRequest;
        job.cancelled = true;
        HttpRequestBase current = job.current;
        // Abort happens only when nothing is to be cached. Whichever exception the aborted call
        // then throws, execute reports CANCELLED because the flag is already set.
        if (immediately && !cacheRequest && current != null)
        {
            current.abort();
        }
    }

    private byte[] takeCached(String url)
    {
        synchronized (responseCache)
        {
            // Removing the entry means each cached response is served to one request only.
            return responseCache.remove(url);
        }
    }

    private void putCached(String url, byte[] body)
    {
        synchronized (responseCache)
        {
            responseCache.put(url, body);
            // Caps the cache at 20 URLs. Insertion order makes the oldest entry go first, so the
            // 21st distinct URL evicts the first one stored.
            while (responseCache.size() > 20)
            {
                responseCache.remove(responseCache.keySet().iterator().next());
            }
        }
    }

    private final class Job implements Runnable
    {
        final int id;
        final String tag;
        final String url;
        final int priority;
        final Object userData;
        final int type;
        final boolean encrypted;
        final Map<String, String> headers;
        final byte[] postData;

        /**
         * Written by cancel on the caller's thread and read by the worker, hence volatile.
         */
        volatile boolean cancelled = false;
        volatile boolean keepInCache = false;
        volatile HttpRequestBase current;
        /**
         * Guarded by synchronized(this) in done and fail; the first of them to set it is the only
         * one that notifies listeners.
         */
        private boolean reported = false;

        Job(int id, String tag, String url, int priority, Object userData, int type, boolean encrypted,
            Map<String, String> headers, byte[] postData)
        {
            this.id = id;
            this.tag = tag;
            this.url = url;
            this.priority = priority;
            this.userData = userData;
            this.type = type;
            this.encrypted = encrypted;
            // The headers are copied, so later changes to the caller's map do not affect this
            // request.
            this.headers = headers == null ? null : new HashMap<String, String>(headers);
            this.postData = postData;
        }

        @Override
        public void run()
        {
            try
            {
                execute();
            }
            catch (Throwable e)
            {
                // Any unexpected throwable, including one from a listener, becomes UNKNOWN_ERROR,
                // unless an outcome was already reported. The finally block removes the job either
                // way.
                fail(RequestErrors.UNKNOWN_ERROR, String.valueOf(e.getMessage()), null, null);
            }
            finally
            {
                jobs.remove(id);
            }
        }

        private void execute()
        {
            // A job cancelled while still queued fails without onRequestStarted ever being sent.
            if (cancelled)
            {
                fail(RequestErrors.CANCELLED, "cancelled", null, null);
                return;
            }
            for (IRequestStateChangeListener listener : stateListeners)
            {
                listener.onRequestStarted(id, tag);
            }

            String target = url;
            boolean post = postData != null;
            int redirects = 0;
            int attempt = 0;

            while (true)
            {
                // The cache is consulted on every pass for GETs, including after a redirect, a 303
                // switch, or a retry.
                if (!post)
                {
                    byte[] cached = takeCached(target);
                    if (cached != null)
                    {
                        // A cached response carries no headers. done still turns it into CANCELLED
                        // if this job was itself cancelled meanwhile.
                        done(cached, target, new Header[0]);
                        return;
                    }
                }

                HttpRequestBase request;
                try
                {
                    // These constructors reject a string that is not a valid URI with
                    // IllegalArgumentException.
                    request = post ? new HttpPost(target) : new HttpGet(target);
                }
                catch (IllegalArgumentException e)
                {
                    fail(RequestErrors.MALFORMED_URL, target, null, null);
                    return;
                }
                if (post)
                {
                    ((HttpPost) request).setEntity(new ByteArrayEntity(postData));
                }
                addHeaders(request);
                // Published so cancel can abort the transfer now in progress.
                current = request;

                if (settings.isLoggingEnabled())
                {
                    HSSLog.debug(TAG, "request " + id + " (" + tag + "): " + (post ? "POST " : "GET ") + target);
                }

                int code;
                Header[] responseHeaders;
                byte[] body;
                try
                {
                    HttpResponse response = settings.getHttpClient().execute(request);
                    code = response.getStatusLine().getStatusCode();
                    responseHeaders = response.getAllHeaders();
                    body = readBody(response.getEntity(), response.getFirstHeader("Content-Encoding"));
                }
                catch (IOException e)
                {
                    current = null;
                    if (cancelled)
                    {
                        fail(RequestErrors.CANCELLED, "cancelled", null, null);
                        return;
                    }
                    RequestErrors error = classify(e);
                    // Only CONNECTION_ERROR on a GET is retried, with no delay. getMaxRetries is
                    // the total attempt count: with 3, the first and second failures retry (1 < 3,
                    // 2 < 3), and the third fails because 3 < 3 is false.
                    if (error == RequestErrors.CONNECTION_ERROR && !post && ++attempt < settings.getMaxRetries())
                    {
                        continue;
                    }
                    fail(error, e.getClass().getSimpleName() + ": " + e.getMessage(), null, null);
                    return;
                }
                catch (RuntimeException e)
                {
                    current = null;
                    fail(cancelled ? RequestErrors.CANCELLED : RequestErrors.CONNECTION_ERROR,
                            e.getClass().getSimpleName() + ": " + e.getMessage(), null, null);
                    return;
                }
                current = null;

                // A 304, or a 3xx without Location, falls through to the status check below and is
                // reported as HTTP_ERROR.
                if (code >= 300 && code < 400 && code != 304)
                {
                    Header location = findHeader(responseHeaders, "Location");
                    if (location != null)
                    {
                        String next;
                        try
                        {
                            next = new URI(target).resolve(location.getValue().trim()).toString();
                        }
                        catch (Exception e)
                        {
                            fail(RequestErrors.MALFORMED_URL, location.getValue(), body, responseHeaders);
                            return;
                        }
                        boolean follow = true;
                        // Every listener is asked, even after one refuses; with no listeners the
                        // redirect is followed.
                        for (IRequestRedirectionListener listener : redirectionListeners)
                        {
                            if (!listener.shouldFollowRedirect(id, code, next))
                            {
                                follow = false;
                            }
                        }
                        if (!follow)
                        {
                            fail(RequestErrors.REDIRECTION_REFUSED, "HTTP " + code + " to " + next, body, responseHeaders);
                            return;
                        }
                        // The limit is checked only after the listeners agreed, so a refused
                        // redirect fails as REDIRECTION_REFUSED, not TOO_MANY_REDIRECTIONS.
                        if (++redirects > MAX_REDIRECTS)
                        {
                            fail(RequestErrors.TOO_MANY_REDIRECTIONS, next, body, responseHeaders);
                            return;
                        }
                        // A 303 turns the request into a GET with no body; other redirect codes
                        // resend the same method and body.
                        if (code == 303)
                        {
                            post = false;
                        }
                        target = next;
                        continue;
                    }
                }

                if (code >= 200 && code < 300)
                {
                    // The body is cached under the final URL after redirects, not the one passed
                    // to send. done then reports CANCELLED, so this job's own listeners see a
                    // failure while the body waits for the next GET.
                    if (cancelled && keepInCache && !post)
                    {
                        putCached(target, body);
                    }
                    done(body, target, responseHeaders);
                }
                else
                {
                    fail(RequestErrors.HTTP_ERROR, "HTTP " + code, body, responseHeaders);
                }
                return;
            }
        }

        private void addHeaders(HttpRequestBase request)
        {
            // Order matters: settings headers first, then per-request headers replace any of the
            // same name. User-Agent is added only if neither set one, and Accept-Encoding and
            // Connection are set last, overriding both.
            HashMap<String, String> extra = settings.getExtraHeaders();
            if (extra != null)
            {
                for (Map.Entry<String, String> h : extra.entrySet())
                {
                    request.setHeader(h.getKey(), h.getValue());
                }
            }
            if (headers != null)
            {
                for (Map.Entry<String, String> h : headers.entrySet())
                {
                    request.setHeader(h.getKey(), h.getValue());
                }
            }
            if (settings.getUserAgent() != null && request.getFirstHeader("User-Agent") == null)
            {
                request.setHeader("User-Agent", settings.getUserAgent());
            }
            if (settings.isCompressionEnabled())
            {
                request.setHeader("Accept-Encoding", "gzip");
            }
            request.setHeader("Connection", settings.isKeepAliveEnabled() && settings.isPersistentConnection() ? "keep-alive" : "close");
        }

        private byte[] readBody(HttpEntity entity, Header encoding) throws IOException
        {
            if (entity == null)
            {
                return new byte[0];
            }
            InputStream in = entity.getContent();
            if (in == null)
            {
                return new byte[0];
            }
            try
            {
                // Only gzip is decoded; any other content encoding is returned as received.
                if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue().trim()))
                {
                    in = new GZIPInputStream(in);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The buffer is at least 1024 bytes, however small the configured size is.
                byte[] buffer = new byte[Math.max(1024, settings.getBufferSize())];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    // Checked after each chunk. A cancel without caching stops the read with an
                    // IOException, which execute reports as CANCELLED; with caching the read runs
                    // to the end.
                    if (cancelled && !keepInCache)
                    {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
            finally
            {
                // The stream is closed also when reading stops early or throws.
                in.close();
            }
        }

        private void done(byte[] body, String finalUrl, Header[] responseHeaders)
        {
            // A cancelled job never reports success, even with a complete body.
            if (cancelled)
            {
                fail(RequestErrors.CANCELLED, "cancelled", null, null);
                return;
            }
            synchronized (this)
            {
                if (reported)
                {
                    return;
                }
                reported = true;
            }
            for (IRequestStateChangeListener listener : stateListeners)
            {
                listener.onRequestDone(id, body, finalUrl, responseHeaders);
            }
        }

        private void fail(RequestErrors error, String message, byte[] body, Header[] responseHeaders)
        {
            synchronized (this)
            {
                if (reported)
                {
                    return;
                }
                reported = true;
            }
            // CANCELLED is logged only when logging is enabled; every other error is always
            // logged.
            if (settings.isLoggingEnabled() || error != RequestErrors.CANCELLED)
            {
                HSSLog.debug(TAG, "request " + id + " (" + tag + ") failed: " + error + " " + message);
            }
            for (IRequestStateChangeListener listener : stateListeners)
            {
                listener.onRequestFailed(id, error, message, body, responseHeaders);
            }
        }
    }

    private static Header findHeader(Header[] headers, String name)
    {
        if (headers != null)
        {
            for (Header h : headers)
            {
                // Header names match case-insensitively, so a location header is found whatever
                // its spelling.
                if (name.equalsIgnoreCase(h.getName()))
                {
                    return h;
                }
            }
        }
        return null;
    }

    private static RequestErrors classify(IOException e)
    {
        // Timeouts map to TIMEOUT_ERROR and are not retried. Only the three types checked below
        // become CONNECTION_ERROR, the one class execute retries; any other IOException is
        // IO_ERROR.
        if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException)
        {
            return RequestErrors.TIMEOUT_ERROR;
        }
        if (e instanceof UnknownHostException)
        {
            return RequestErrors.UNKNOWN_HOST;
        }
        if (e instanceof SSLException)
        {
            return RequestErrors.SSL_ERROR;
        }
        if (e instanceof MalformedURLException)
        {
            return RequestErrors.MALFORMED_URL;
        }
        if (e instanceof java.net.ConnectException || e instanceof java.net.NoRouteToHostException
                || e instanceof org.apache.http.NoHttpResponseException)
        {
            return RequestErrors.CONNECTION_ERROR;
        }
        return RequestErrors.IO_ERROR;
    }
}
