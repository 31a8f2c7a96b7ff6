// Stand-in for Broadpeak SmartLib's streaming session (a proprietary SDK that can't be had): the
// URL it resolves is the one it is given; a stopped session resolves nothing.
package tv.broadpeak.smartlib.session.streaming;

public class StreamingSession {
    private boolean stopped;

    public void attachPlayer(Object player, Object listener) {
    }

    public StreamingSessionResult getURL(String url) {
        if (stopped || url == null || url.isEmpty()) {
            return new StreamingSessionResult(null);
        }
        return new StreamingSessionResult(url);
    }

    public void stopStreamingSession() {
        stopped = true;
    }
}
