package com.cytavex.tools.requests;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.protocol.HttpContext;

import java.net.URI;

/**
 * Lets no redirect through inside the HTTP client: RequestManager sees every 3xx answer and asks
 * its redirection listeners whether to follow it.
 */
public class RequestNoRedirectHandler implements RedirectHandler
{
    public RequestNoRedirectHandler()
    {
    }

    @Override
    public boolean isRedirectRequested(HttpResponse response, HttpContext context)
    {
        return false;
    }

    @Override
    public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException
    {
        throw new ProtocolException("redirects are handled by RequestManager");
    }
}
