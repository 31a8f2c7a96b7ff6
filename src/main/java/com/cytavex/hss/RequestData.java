/*
 * Holds one request's parameters: type code, action name, URL, an optional prebuilt body, plain
 * and CDATA parameter maps, session id and timeout. The constructor stores each argument as given,
 * without copying or checks. The maps and byte array are therefore shared with the caller, and any
 * of them may be null. There are only getters, no setters.
 */
package com.cytavex.hss;

import java.util.HashMap;

class RequestData
{
    private String      action          = null;
    private int         type            = 0;
    private String      url             = null;
    private byte[]      data            = null;
    private HashMap<String, String>
                        params          = null;
    private HashMap<String, String>
                        cdataParams     = null;
    private String      sessionId       = null;
    private int timeout         = 0;

    /**
     * Argument order differs from field order: the CDATA map comes after sessionId, so callers
     * must pass it second to last.
     */
    RequestData(int type, String action, String url, byte[] xml, HashMap<String,
                String> params, String sessionId, HashMap<String, String>
                cdata, int timeout)
    {
        this.type = type;
        this.action = action;
        this.url = url;
        this.data = xml;
        this.params = params;
        this.sessionId = sessionId;
        this.cdataParams = cdata;
        this.timeout = timeout;
    }    

    /**
     * Returns the stored array itself, so changes made through it are visible to every holder.
     */
    public byte[] getData()
    {
        return data;
    }

    public HashMap<String, String> getCdataParams()
    {
        return cdataParams;
    }

    public int getType()
    {
        return type;
    }

    public HashMap<String, String> getParams()
    {
        return params;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public String getAction()
    {
        return action;
    }

    public String getUrl()
    {
        return url;
    }

    public String getSessionId()
    {
        return sessionId;
    }
}
