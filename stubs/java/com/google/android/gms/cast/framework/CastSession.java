// Stand-in for the Cast framework's CastSession (no Cast receiver can be had here): a connection
// to a receiver of the stand-in CastContext, with its media client and its custom message
// channels. Messages sent to the receiver are kept (getSentMessages); receiveMessage plays a
// message from the receiver.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastSession extends Session {
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient;
    private final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<>();
    private final List<String[]> sentMessages = new ArrayList<>();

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
        messageCallbacks.put(namespace, callback);
    }

    public void sendMessage(String namespace, String message) {
        if (isConnected()) {
            sentMessages.add(new String[]{namespace, message});
        }
    }

    /**
     * Stand-in only: the messages sent to the receiver, each as {namespace, message}.
     */
    public List<String[]> getSentMessages() {
        return sentMessages;
    }

    /**
     * Stand-in only: the receiver sends a message on a namespace.
     */
    public void receiveMessage(String namespace, String message) {
        Cast.MessageReceivedCallback callback = messageCallbacks.get(namespace);
        if (isConnected() && callback != null) {
            callback.onMessageReceived(castDevice, namespace, message);
        }
    }

    void end(boolean stopCasting) {
        setConnected(false);
        messageCallbacks.clear();
        if (stopCasting) {
            remoteMediaClient.stop();
        }
    }
}
