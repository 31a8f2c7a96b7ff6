package com.cytavex.hss.listeners;

import com.cytavex.hss.data.HSSError;

/**
 * Outcome of requests sent through HSSRequestManager; every listener hears every request and
 * matches the id it got when sending.
 */
public interface HSSRequestListener
{
    /**
     * @param requestId the id returned when sending
     * @param data the response body
     * @param url the URL that answered
     */
    void onRequestSuccess(int requestId, byte[] data, String url);

    void onRequestError(int requestId, HSSError error);
}
