package com.cytavex.hss.data;

/**
 * A security event reported to the agent's event handler. Codes: 3 = security data problem
 * (preferences or keys missing or corrupted), 8 = rooted device.
 */
public class SecurityEvent
{
    public static final int SECURITY_DATA = 3;
    public static final int ROOTED = 8;

    private final int code;

    public SecurityEvent(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    @Override
    public String toString()
    {
        return "SecurityEvent " + code;
    }
}
