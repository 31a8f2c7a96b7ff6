package com.cytavex.tools.requests.listeners;

/**
 * Asked before RequestManager follows a redirect.
 */
public interface IRequestRedirectionListener
{
    /**
     * @return true to follow the redirect to redirectionUrl
     */
    boolean shouldFollowRedirect(int idRequest, int httpCode, String redirectionUrl);
}
