// Stand-in for the Google Cast SDK's MediaInfo (Play services can't be had here): the item that a
// load request asks the receiver to play.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final int STREAM_TYPE_LIVE = 2;

    private int streamType = STREAM_TYPE_NONE;
    private JSONObject customData;

    public int getStreamType() {
        return streamType;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static class Builder {
        private final MediaInfo mediaInfo;

        /**
         * The content id is dropped; the real builder keeps it.
         */
        public Builder(String contentId) {
            mediaInfo = new MediaInfo();
        }

        /**
         * Ignored, as is setMetadata; the real MediaInfo keeps both.
         */
        public Builder setContentType(String contentType) {
            return this;
        }

        public Builder setStreamType(int streamType) {
            mediaInfo.streamType = streamType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mediaInfo.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
