// Stand-in for the Google Cast SDK's Cast class (Play services and a Cast receiver can't be had
// here): the callback for messages that the receiver sends on a custom namespace.
package com.google.android.gms.cast;

public final class Cast {

    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
