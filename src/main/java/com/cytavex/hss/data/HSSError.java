package com.cytavex.hss.data;

import com.cytavex.tools.requests.handlers.RequestErrors;

/**
 * Failure of an HSS request: the transport error, the HTTP status (0 without a response) and a
 * message.
 */
public class HSSError
{
    private final RequestErrors type;
    private final int httpCode;
    private final String message;

    public HSSError(RequestErrors type, int httpCode, String message)
    {
        this.type = type;
        this.httpCode = httpCode;
        this.message = message;
    }

    public RequestErrors getType()
    {
        return type;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "HSSError " + type + " (" + httpCode + "): " + message;
    }
}
