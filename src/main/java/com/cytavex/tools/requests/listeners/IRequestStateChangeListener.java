package com.cytavex.tools.requests.listeners;

import com.cytavex.tools.requests.handlers.RequestErrors;

import org.apache.http.Header;

/**
 * Progress of RequestManager requests, called on the request's worker thread.
 */
public interface IRequestStateChangeListener
{
    /** The request started; jobId is the tag it was sent with. */
    void onRequestStarted(int idRequest, String jobId);

    /** The request failed (or was cancelled: CANCELLED). body and headers may be null. */
    void onRequestFailed(int idRequest, RequestErrors error, String message, byte[] body, Header[] headers);

    /** The request completed; url is the one that answered (after redirects). */
    void onRequestDone(int idRequest, byte[] body, String url, Header[] headers);
}
