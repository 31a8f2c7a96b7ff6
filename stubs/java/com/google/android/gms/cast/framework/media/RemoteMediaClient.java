// Stand-in for the Cast framework's RemoteMediaClient (no Cast receiver can be had here). It plays
// the receiver's part itself: it accepts a load, plays, pauses and seeks, keeps the position
// running with the clock while playing, and reports each change to its callbacks on the main
// thread, as the receiver's status messages would. A receiver can't know a stream's length
// without playing it: getStreamDuration reports it unknown (-1).
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();

    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    // Position at positionTime (elapsed realtime); it runs on from there while PLAYING.
    private long position;
    private long positionTime;
    private long loadTime;

    public RemoteMediaClient() {
    }

    public void registerCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Unlike the library, which returns a PendingResult completed by the receiver's answer and
     * throws IllegalStateException when called off the main thread, this stub returns nothing,
     * checks no thread and applies the load at once.
     */
    public void load(MediaInfo mediaInfo, MediaLoadOptions loadOptions) {
        sendingRequest();
        this.mediaInfo = mediaInfo;
        loadTime = SystemClock.elapsedRealtime();
        setPosition(isLiveStream() ? 0 : Math.max(0, loadOptions.getPlayPosition()));
        playerState = loadOptions.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onMetadataUpdated();
                }
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onStatusUpdated();
                }
            }
        });
    }

    /**
     * As with load, play, pause, seek and stop here return no PendingResult and make no
     * main-thread check, unlike the library's versions.
     */
    public void play() {
        if (hasMediaSession()) {
            sendingRequest();
            setPosition(getApproximateStreamPosition());
            playerState = MediaStatus.PLAYER_STATE_PLAYING;
            notifyStatus();
        }
    }

    public void pause() {
        if (hasMediaSession()) {
            sendingRequest();
            setPosition(getApproximateStreamPosition());
            playerState = MediaStatus.PLAYER_STATE_PAUSED;
            notifyStatus();
        }
    }

    public void seek(long position) {
        if (hasMediaSession()) {
            sendingRequest();
            setPosition(Math.max(0, position));
            notifyStatus();
        }
    }

    /**
     * Ends the item on the receiver (also when the receiver application stops).
     */
    public void stop() {
        if (hasMediaSession()) {
            sendingRequest();
            setPosition(getApproximateStreamPosition());
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_CANCELED;
            notifyStatus();
        }
    }

    public boolean hasMediaSession() {
        return mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaInfo == null ? null
                : new MediaStatus(mediaInfo, playerState, idleReason, getApproximateStreamPosition());
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean isLiveStream() {
        return mediaInfo != null && mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    public long getStreamDuration() {
        return -1;
    }

    public long getApproximateStreamPosition() {
        long pos = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            pos += SystemClock.elapsedRealtime() - positionTime;
        }
        return pos;
    }

    /**
     * A live item can be sought from its start on the receiver up to now.
     */
    public long getApproximateLiveSeekableRangeStart() {
        return 0;
    }

    public long getApproximateLiveSeekableRangeEnd() {
        return isLiveStream() ? SystemClock.elapsedRealtime() - loadTime : 0;
    }

    private void setPosition(long position) {
        this.position = position;
        this.positionTime = SystemClock.elapsedRealtime();
    }

    private void sendingRequest() {
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onSendingRemoteMediaRequest();
        }
    }

    private void notifyStatus() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Callback callback : new ArrayList<>(callbacks)) {
                    callback.onStatusUpdated();
                }
            }
        });
    }

    public static abstract class Callback {
        public void onStatusUpdated() {
        }

        public void onMetadataUpdated() {
        }

        public void onQueueStatusUpdated() {
        }

        public void onPreloadStatusUpdated() {
        }

        public void onSendingRemoteMediaRequest() {
        }

        public void onAdBreakStatusUpdated() {
        }
    }
}
