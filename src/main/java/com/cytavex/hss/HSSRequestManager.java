package com.cytavex.hss;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.listeners.HSSRequestListener;
import com.cytavex.tools.requests.RequestManager;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;

import org.apache.http.Header;
import org.apache.http.impl.cookie.DateUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Requests to the HSS server (device heartbeat, credentials, stats), sent through RequestManager.
 * Paths are relative to the server's base URL; answers go to every HSSRequestListener with the
 * request id. A Date header of an answer sets the SDK clock.
 */
public class HSSRequestManager implements IRequestStateChangeListener
{
    private static final String TAG = "HSSRequestManager";
    /** RequestManager request type of HSS requests. */
    private static final int REQUEST_TYPE_HSS = 1;

    static HSSRequestManager instance;

    private final String baseUrl;
    private final RequestManager requestManager;
    private final CopyOnWriteArrayList<HSSRequestListener> listeners = new CopyOnWriteArrayList<HSSRequestListener>();
    private final ConcurrentHashMap<Integer, RequestData> pending = new ConcurrentHashMap<Integer, RequestData>();
    private final ConcurrentHashMap<Integer, Boolean> timedOut = new ConcurrentHashMap<Integer, Boolean>();
    private final Timer timeoutTimer = new Timer("HSSRequestTimeout", true);
    private final ActionRequestBuilder builder = new ActionRequestBuilder();

    private HSSRequestManager(String baseUrl, RequestManager requestManager)
    {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.requestManager = requestManager;
        requestManager.addStateListener(this);
    }

    static synchronized HSSRequestManager initialize(String baseUrl, RequestManager requestManager)
    {
        if (instance == null)
        {
            instance = new HSSRequestManager(baseUrl, requestManager);
        }
        return instance;
    }

    public void addListener(HSSRequestListener listener)
    {
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(HSSRequestListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * POSTs a body to a path of the HSS server.
     *
     * @param urlParams query parameters
     * @param params request headers
     * @param cdata when body is null, the body is the action request XML of action, urlParams and
     *              these CDATA parameters
     * @return the request id, or -1 when it could not be sent
     */
    public int postRequest(String action, String path, byte[] body, HashMap<String, String> urlParams,
                           HashMap<String, String> params, HashMap<String, String> cdata)
    {
        byte[] data = body != null ? body : builder.buildRequestXml(action, urlParams, cdata);
        RequestData request = new RequestData(0, action, buildUrl(path, urlParams, null), data, params, null, cdata, 0);
        return send(request, params);
    }

    /**
     * Sends an action request: the body is data, or else the action request XML of action, params
     * and cdata. params also go in the query, with the session id as "s" when given.
     *
     * @param timeout ms before the request is given up (0 = the transport's own timeouts)
     * @return the request id, or -1 when it could not be sent
     */
    public int sendRequest(String action, String path, byte[] data, HashMap<String, String> params,
                           String sessionId, HashMap<String, String> cdata, int timeout)
    {
        byte[] body = data != null ? data : builder.buildRequestXml(action, params, cdata);
        RequestData request = new RequestData(1, action, buildUrl(path, params, sessionId), body, params, sessionId, cdata, timeout);
        return send(request, null);
    }

    private int send(RequestData request, HashMap<String, String> headers)
    {
        HashMap<String, String> allHeaders = new HashMap<String, String>();
        if (headers != null)
        {
            allHeaders.putAll(headers);
        }
        allHeaders.put("X-HSS-Action", request.getAction());
        if (request.getSessionId() != null)
        {
            allHeaders.put("X-HSS-Session", request.getSessionId());
        }
        synchronized (this)
        {
            final int id = requestManager.send("HSS_" + request.getAction(), request.getUrl(), 0, null, REQUEST_TYPE_HSS,
                    false, allHeaders, request.getData());
            if (id < 0)
            {
                return -1;
            }
            pending.put(id, request);
            if (request.getTimeout() > 0)
            {
                timeoutTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        if (pending.containsKey(id))
                        {
                            timedOut.put(id, Boolean.TRUE);
                            requestManager.cancel(id, false, true);
                        }
                    }
                }, request.getTimeout());
            }
            return id;
        }
    }

    /**
     * Removes a request from the pending ones. send() holds the lock from submitting the request
     * until it is registered, so an early answer waits here for it.
     */
    private synchronized RequestData takePending(int id)
    {
        return pending.remove(id);
    }

    private String buildUrl(String path, HashMap<String, String> query, String sessionId)
    {
        StringBuilder url = new StringBuilder(baseUrl);
        url.append(path.startsWith("/") ? path.substring(1) : path);
        char separator = path.contains("?") ? '&' : '?';
        if (query != null)
        {
            for (Map.Entry<String, String> entry : query.entrySet())
            {
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }
        }
        if (sessionId != null && (query == null || !query.containsKey("s")))
        {
            url.append(separator).append("s=").append(encode(sessionId));
        }
        return url.toString();
    }

    private static String encode(String value)
    {
        try
        {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public void onRequestStarted(int idRequest, String jobId)
    {
    }

    @Override
    public void onRequestFailed(int idRequest, RequestErrors error, String message, byte[] body, Header[] headers)
    {
        RequestData request = takePending(idRequest);
        if (request == null)
        {
            return;
        }
        if (timedOut.remove(idRequest) != null)
        {
            error = RequestErrors.TIMEOUT_ERROR;
        }
        int httpCode = 0;
        if (error == RequestErrors.HTTP_ERROR && message != null && message.startsWith("HTTP "))
        {
            try
            {
                httpCode = Integer.parseInt(message.substring(5).trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        HSSLog.debug(TAG, request.getAction() + " failed: " + error + " " + message);
        HSSError hssError = new HSSError(error, httpCode, message);
        for (HSSRequestListener listener : listeners)
        {
            try
            {
                listener.onRequestError(idRequest, hssError);
            }
            catch (Exception e)
            {
                HSSLog.error(TAG, "listener failed: " + e);
            }
        }
    }

    @Override
    public void onRequestDone(int idRequest, byte[] body, String url, Header[] headers)
    {
        RequestData request = takePending(idRequest);
        timedOut.remove(idRequest);
        if (request == null)
        {
            return;
        }
        if (headers != null)
        {
            for (Header header : headers)
            {
                if ("Date".equalsIgnoreCase(header.getName()))
                {
                    try
                    {
                        HSSClockManager.getInstance().setServerTime(DateUtils.parseDate(header.getValue()).getTime());
                    }
                    catch (Exception e)
                    {
                        HSSLog.debug(TAG, "bad Date header: " + header.getValue());
                    }
                }
            }
        }
        for (HSSRequestListener listener : listeners)
        {
            try
            {
                listener.onRequestSuccess(idRequest, body, url);
            }
            catch (Exception e)
            {
                HSSLog.error(TAG, "listener failed: " + e);
            }
        }
    }
}
