package com.cytavex.hss.license;

import java.io.IOException;
import java.util.Map;

/**
 * STAND-IN for the Widevine licence server (KeyOS, https://wv-keyos.licensekeyserver.com), which
 * is not available here. It refuses every licence request, as a server does that does not know
 * the customer data sent with it.
 */
public final class WidevineLicenseServer
{
    private WidevineLicenseServer()
    {
    }

    /**
     * Posts a licence challenge.
     *
     * @param url licence server URL
     * @param params licence request parameters (customdata)
     * @param challenge the MediaDrm key request
     * @return the licence response
     * @throws IOException always: the licence is refused
     */
    public static byte[] requestLicense(String url, Map<String, String> params, byte[] challenge) throws IOException
    {
        throw new IOException("licence refused by " + url + " (HTTP 403)");
    }
}
