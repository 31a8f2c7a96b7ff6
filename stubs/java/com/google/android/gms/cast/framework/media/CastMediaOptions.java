// Stand-in for the Cast framework's CastMediaOptions (Play services can't be had here).
package com.google.android.gms.cast.framework.media;

public class CastMediaOptions {
    public static class Builder {
        private final CastMediaOptions options = new CastMediaOptions();

        /**
         * null: the framework shows no media notification (the app shows its own).
         */
        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            return this;
        }

        public CastMediaOptions build() {
            return options;
        }
    }
}
