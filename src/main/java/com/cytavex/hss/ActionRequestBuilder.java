/*
 * Builds an XML request from an action name and two optional string maps, and returns it as bytes.
 * Plain params become self-closing param elements whose values pass through escapeAttribute. CDATA
 * params become param elements with the value wrapped in a CDATA section. All plain params come
 * before all CDATA params, and each group follows its HashMap's iteration order.
 */
package com.cytavex.hss;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ActionRequestBuilder
{
    public ActionRequestBuilder()
    {
    }

    /**
     * Either map may be null, and its group of param elements is then left out. For example,
     * action "login" with params {user=a&b} yields one param with value a&amp;b.
     */
    protected byte[] buildRequestXml(String action, HashMap<String, String> params, HashMap<String, String> cdataParams)
    {
        StringBuffer request = new StringBuffer();

        request.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lgyrequest module=\"CM/HSS\">");
        request.append(String.format("\n\t<action name=\"%1$s\">", action));

        if(params != null)
        {
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();

            while(it.hasNext())
            {
                Map.Entry<String, String> entry = it.next();

                request.append(String.format("\n\t\t<param name=\"%1$s\" value=\"%2$s\"/>", entry.getKey(), escapeAttribute(entry.getValue())));
            }
        }

        if(cdataParams != null)
        {
            Iterator<Map.Entry<String, String>> it = cdataParams.entrySet().iterator();

            while(it.hasNext())
            {
                Map.Entry<String, String> entry = it.next();

                request.append(String.format("\n\t\t<param name=\"%1$s\"><![CDATA[%2$s]]></param>", entry.getKey(), entry.getValue()));
            }
        }

        request.append("\n\t</action>").append("\n</lgyrequest>");

        return request.toString().getBytes();
    }

    private static String escapeAttribute(String value)
    {
        if(value == null)
        {
            return null;
        }

        // The ampersand is replaced first so that entities added by the later replacements are not
        // escaped again; a"b becomes a&quot;b, not a&amp;quot;b.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
