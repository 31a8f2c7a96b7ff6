// Stand-in for Broadpeak SmartLib's session result (a proprietary SDK that can't be had).
package tv.broadpeak.smartlib.session.streaming;

public class StreamingSessionResult {
    private final String url;

    public StreamingSessionResult(String url) {
        this.url = url;
    }

    public boolean isError() {
        return url == null;
    }

    public String getURL() {
        return url;
    }
}
