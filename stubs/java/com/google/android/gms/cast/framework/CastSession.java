// Stand-in for the Cast framework's CastSession (no Cast receiver can be had here): a connection
// to a receiver of the stand-in CastContext, with its media client.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

public class CastSession extends Session {
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient;

    CastSession(String sessionId, CastDevice castDevice) {
        super(sessionId);
        this.castDevice = castDevice;
        this.remoteMediaClient = new RemoteMediaClient();
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return isConnected() ? remoteMediaClient : null;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) throws IOException {
        if (!isConnected()) {
            throw new IOException("Not connected to a Cast device");
        }
    }

    public void sendMessage(String namespace, String message) {
    }

    void end(boolean stopCasting) {
        setConnected(false);
        if (stopCasting) {
            remoteMediaClient.stop();
        }
    }
}
