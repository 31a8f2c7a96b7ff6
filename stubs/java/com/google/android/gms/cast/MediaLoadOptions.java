// Stand-in for the Google Cast SDK's MediaLoadOptions (Play services can't be had here): how the
// receiver starts a loaded item.
package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * Keeps only autoplay, start position and custom data; the real class also holds playback rate,
 * active tracks and credentials.
 */
public class MediaLoadOptions {
    private boolean autoplay = true;
    private long playPosition = 0;
    private JSONObject customData;

    public boolean getAutoplay() {
        return autoplay;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {
        private final MediaLoadOptions options = new MediaLoadOptions();

        public Builder setAutoplay(boolean autoplay) {
            options.autoplay = autoplay;
            return this;
        }

        public Builder setPlayPosition(long playPosition) {
            options.playPosition = playPosition;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            options.customData = customData;
            return this;
        }

        public MediaLoadOptions build() {
            return options;
        }
    }
}
