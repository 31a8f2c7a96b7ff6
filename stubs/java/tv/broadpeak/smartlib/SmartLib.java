// Stand-in for Broadpeak SmartLib (a proprietary session SDK that can't be had): keeps its
// analytics address from init and creates streaming sessions that resolve a URL to itself.
package tv.broadpeak.smartlib;

import android.content.Context;

import tv.broadpeak.smartlib.session.streaming.StreamingSession;

public class SmartLib {
    private static final SmartLib INSTANCE = new SmartLib();

    private String analyticsAddress;

    public static SmartLib getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String analyticsAddress, String nanoCDNHost, String broadpeakDomainNames) {
        this.analyticsAddress = analyticsAddress;
    }

    public boolean isInitialized() {
        return analyticsAddress != null;
    }

    public StreamingSession createStreamingSession() {
        return new StreamingSession();
    }
}
