package com.cytavex.hss;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityChecksTest {

    @Test
    public void requestXmlPutsPlainParamsBeforeCdataParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", "d1");
        HashMap<String, String> cdata = new HashMap<>();
        cdata.put("payload", "<x/>");
        String xml = new String(new ActionRequestBuilder().buildRequestXml("register", params, cdata));
        assertTrue(xml.contains("<lgyrequest module=\"CM/HSS\">"));
        assertTrue(xml.contains("<action name=\"register\">"));
        assertTrue(xml.indexOf("<param name=\"device\" value=\"d1\"/>") < xml.indexOf("<![CDATA[<x/>]]>"));
        assertTrue(xml.endsWith("</action>\n</lgyrequest>"));
    }

    @Test
    public void unrootedDeviceIsNotReportedRooted() {
        assertFalse(RootDetector.isDeviceRooted(RuntimeEnvironment.getApplication()));
    }
}
