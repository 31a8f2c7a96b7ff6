package com.cytavex.tools.requests.handlers;

/**
 * Outcome of a request of RequestManager. The order is fixed: the ads player maps ordinals
 * (0 and 13 to "no error", 11 to a timeout).
 */
public enum RequestErrors
{
    NO_ERROR,
    UNKNOWN_ERROR,
    MALFORMED_URL,
    UNKNOWN_HOST,
    CONNECTION_ERROR,
    SSL_ERROR,
    HTTP_ERROR,
    REDIRECTION_REFUSED,
    TOO_MANY_REDIRECTIONS,
    IO_ERROR,
    STORAGE_ERROR,
    TIMEOUT_ERROR,
    REFUSED,
    CANCELLED
}
