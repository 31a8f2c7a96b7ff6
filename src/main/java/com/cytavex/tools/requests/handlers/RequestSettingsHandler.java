package com.cytavex.tools.requests.handlers;

import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;

import java.util.HashMap;

/**
 * Settings RequestManager works with: HTTP client, headers, storage and policies.
 */
public abstract class RequestSettingsHandler
{
    public abstract CookieStore getCookieStore();

    public abstract CredentialsProvider getCredentialsProvider();

    /** Where downloaded files go. */
    public abstract String getStoragePath();

    public abstract RequestFilePolicies getFilePolicies();

    /** Size of the transfer buffer, bytes. */
    public abstract int getBufferSize();

    /** The client for the calling thread. */
    public abstract DefaultHttpClient getHttpClient();

    /** Headers added to every request, or null. */
    public abstract HashMap<String, String> getExtraHeaders();

    public abstract String getUserAgent();

    /** The processor registered under this name, or null. */
    public abstract DataProcessor getDataProcessor(String name);

    /** Attempts of a request that fails to connect. */
    public abstract int getMaxRetries();

    public abstract boolean isLoggingEnabled();

    /** Drops whatever the settings cached. */
    public abstract void reset();

    public abstract boolean isCookieStoreEnabled();

    public abstract boolean isKeepAliveEnabled();

    public abstract boolean isCompressionEnabled();

    public abstract boolean isPersistentConnection();

    /** True for URLs that must not be requested. */
    public abstract boolean isSkippedUrl(String url);
}
