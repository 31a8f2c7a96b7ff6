// Stand-in for the Cast framework's CastOptions (Play services can't be had here).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

public class CastOptions {
    private String receiverApplicationId;
    private CastMediaOptions castMediaOptions;
    private boolean resumeSavedSession;
    private boolean enableReconnectionService;

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public CastMediaOptions getCastMediaOptions() {
        return castMediaOptions;
    }

    public boolean getResumeSavedSession() {
        return resumeSavedSession;
    }

    public boolean getEnableReconnectionService() {
        return enableReconnectionService;
    }

    public static class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            options.castMediaOptions = castMediaOptions;
            return this;
        }

        public Builder setResumeSavedSession(boolean resumeSavedSession) {
            options.resumeSavedSession = resumeSavedSession;
            return this;
        }

        public Builder setEnableReconnectionService(boolean enableReconnectionService) {
            options.enableReconnectionService = enableReconnectionService;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
