// Stand-in for the Cast framework's RemoteMediaClient (no Cast receiver can be had here). It plays
// the receiver's part itself: it accepts a load, plays, pauses and seeks, keeps the position
// running with the clock while playing, and reports each change to its callbacks on the main
// thread, as the receiver's status messages would. A receiver can't know a stream's length
// without playing it: setStreamDuration tells it (stand-in only); once known, an item that plays
// to its end goes IDLE with reason FINISHED.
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
    private MediaLoadOptions loadOptions;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long streamDuration = -1;
    // Position at positionTime (elapsed realtime); it runs on from there while PLAYING.
    private long position;
    private long positionTime;
    private long loadTime;

    private final Runnable endOfStream = new Runnable() {
        @Override
        public void run() {
            if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                position = streamDuration;
                positionTime = SystemClock.elapsedRealtime();
                playerState = MediaStatus.PLAYER_STATE_IDLE;
                idleReason = MediaStatus.IDLE_REASON_FINISHED;
                notifyStatus();
            }
        }
    };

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

    public void load(MediaInfo mediaInfo, MediaLoadOptions loadOptions) {
        sendingRequest();
        this.mediaInfo = mediaInfo;
        this.loadOptions = loadOptions;
        streamDuration = -1;
        loadTime = SystemClock.elapsedRealtime();
        setPosition(isLiveStream() ? 0 : Math.max(0, loadOptions.getPlayPosition()));
        playerState = loadOptions.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        scheduleEnd();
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

    public void play() {
        if (hasMediaSession()) {
            sendingRequest();
            setPosition(getApproximateStreamPosition());
            playerState = MediaStatus.PLAYER_STATE_PLAYING;
            scheduleEnd();
            notifyStatus();
        }
    }

    public void pause() {
        if (hasMediaSession()) {
            sendingRequest();
            setPosition(getApproximateStreamPosition());
            playerState = MediaStatus.PLAYER_STATE_PAUSED;
            scheduleEnd();
            notifyStatus();
        }
    }

    public void seek(long position) {
        if (hasMediaSession()) {
            sendingRequest();
            setPosition(streamDuration > 0 ? Math.min(Math.max(0, position), streamDuration) : Math.max(0, position));
            scheduleEnd();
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
            scheduleEnd();
            notifyStatus();
        }
    }

    /**
     * Stand-in only: the receiver learned the length of the loaded item (ms).
     */
    public void setStreamDuration(long durationMs) {
        streamDuration = durationMs;
        scheduleEnd();
        notifyStatus();
    }

    /**
     * Stand-in only: the options of the last load request.
     */
    public MediaLoadOptions getLoadOptions() {
        return loadOptions;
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
        return streamDuration;
    }

    public long getApproximateStreamPosition() {
        long pos = position;
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            pos += SystemClock.elapsedRealtime() - positionTime;
        }
        return streamDuration > 0 ? Math.min(pos, streamDuration) : pos;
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

    private void scheduleEnd() {
        mainHandler.removeCallbacks(endOfStream);
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING && streamDuration > 0 && !isLiveStream()) {
            mainHandler.postDelayed(endOfStream, Math.max(0, streamDuration - getApproximateStreamPosition()));
        }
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
