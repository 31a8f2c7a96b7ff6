package com.cytavex.tools.security.utils;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648, with padding, no line breaks).
 */
public final class Base64
{
    private Base64()
    {
    }

    public static String encode(byte[] data)
    {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static String encodeToString(byte[] data)
    {
        return encode(data);
    }

    /**
     * @throws IOException when the input is not Base64
     */
    public static byte[] decode(byte[] data) throws IOException
    {
        try
        {
            return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("bad Base64 data", e);
        }
    }
}
