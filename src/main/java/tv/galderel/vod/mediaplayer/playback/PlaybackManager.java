/*
 * Coordinates one active Playback engine, the shared QueueManager and a service-side
 * PlaybackServiceCallback. Media-session commands arrive through the inner MediaSessionCallback
 * and become handle*Request calls, which take the queue's current item and drive the engine. The
 * engine reports back through the Playback.Callback methods, which are turned into
 * PlaybackStateCompat updates for the service, and each state update is also offered to the remote
 * API as a player event and, for playing, paused or stopped, as a time event. A one-second tick
 * sends periodic position reports and keep-alive requests. QueueManager.initialize must run before
 * initialize here, and setServiceCallback must run before any request that reaches the service.
 */
package tv.galderel.vod.mediaplayer.playback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.PlayerEvent;
import tv.galderel.vod.mediaplayer.model.MediaProvider;
import tv.galderel.vod.mediaplayer.utils.LogHelper;
import tv.galderel.vod.mediaplayer.utils.MediaIdHelper;

/**
 * Manage the interactions among the container service, the queue manager and the actual playback.
 */
public class PlaybackManager implements Playback.Callback {

    private static final String logTag = LogHelper.makeLogTag(PlaybackManager.class);

    // Custom state codes passed to sendPlayerEvent for ad break notifications
    private static final int AD_BREAK_STARTED = 101;
    /**
     * These sit above the standard PlaybackStateCompat state values (0 to 11), so the switch in
     * sendPlayerEvent can tell them apart from real player states.
     */
    private static final int AD_BREAK_FINISHED = 102;

    /**
     * The active engine, which starts as the LocalPlayback instance and is replaced only by
     * switchToPlayback; each engine installed here gets this manager as its callback.
     */
    private Playback playback;
    private MediaSessionCallback mediaSessionCallback;
    private QueueManager queueManager;
    private PlaybackServiceCallback serviceCallback;
    /**
     * Remembered so that an engine swapped in later by switchToPlayback is attached to the same
     * view.
     */
    private FrameLayout playerView;

    /**
     * Bound to the main looper, so work posted here touches the queue and the service callback on
     * the main thread, whichever thread the engine reports from.
     */
    private Handler mainHandler;

    /**
     * Seconds since the last time-changed check; reset once it reaches 15.
     */
    private int secondTickCount = 0;
    /**
     * Seconds since the last keep-alive check; reset once it reaches 10.
     */
    private int keepAliveTickCount = 0;

    /**
     * Created without an explicit Looper, so it uses the looper of the thread that constructs the
     * manager, and the tick runs on that thread.
     */
    Handler tickHandler = new Handler();
    /**
     * Reschedules itself at the end of each run, so once the constructor posts it, it keeps firing
     * about once a second for as long as its looper runs.
     */
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // The counters go up even when no playback is connected; only the reporting below
            // depends on the connection, so a due report is sent at the next connected tick.
            secondTickCount++;
            keepAliveTickCount++;

            if (playback != null && playback.isConnected()) {
                String mediaId = playback.getCurrentMediaId();
                int state = playback.getState();
                boolean adActive = playback.getAdInfo() != null;
                long pos = playback.getCurrentPosition();

                LogHelper.logDebug(logTag, "Per second runnable called for mediaId: " + mediaId + " state: " + state);

                // On every 15th connected tick a time-changed event with the current position is
                // sent, but only for content, not ads, that is playing or paused; the counter is
                // reset either way, so the next report comes 15 ticks later.
                if (secondTickCount >= 15) {
                    if (!adActive && (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED))
                        sendTimeEvent("time-changed", pos);
                    secondTickCount = 0;
                }
                // On every 10th connected tick a keep-alive is sent while an ad is active or the
                // content is paused; in any other state nothing is sent and the count restarts.
                if (keepAliveTickCount >= 10) {
                    if (adActive || state == PlaybackStateCompat.STATE_PAUSED) {
                        sendKeepAlive();
                    }
                    keepAliveTickCount = 0;
                }
            }
            // The 1000 ms delay gives the one-second cadence that the 15- and 10-tick thresholds
            // count in.
            tickHandler.postDelayed(this, 1000);
        }
    };

    private static PlaybackManager instance;

    /**
     * Fetches the QueueManager singleton, so QueueManager.initialize must have run first or
     * getInstance throws a NullPointerException here.
     */
    private PlaybackManager(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        mediaSessionCallback = new MediaSessionCallback();
        queueManager = QueueManager.getInstance();

        playback = LocalPlayback.getInstance();
        // Registers this manager so that the engine's state, error, completion and ad
        // notifications come back to the callback methods below.
        playback.setCallback(this);

        // A zero delay starts the tick as soon as the looper processes the message.
        tickHandler.postDelayed(tickRunnable, 0);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls keep the
     * first instance and ignore their context.
     */
    public static synchronized void initialize(Context applicationContext) {
        if (applicationContext == null) {
            throw new NullPointerException("Provided application context is null");
        }

        if (instance == null) {
            instance = new PlaybackManager(applicationContext);
        }
    }

    /**
     * Throws a NullPointerException with this message when initialize has not been called yet.
     */
    public static PlaybackManager getInstance() {
        return Objects.requireNonNull(instance,
                "Please call initialize() before getting the instance.");
    }

    /**
     * Also stored so that a later switchToPlayback can move the new engine onto this view.
     */
    public void setPlayerView(FrameLayout playerView) {
        this.playerView = playerView;
        playback.setVideoLayout(playerView);
    }

    /**
     * Sets the callback that receives the playback notifications of the service.
     */
    public void setServiceCallback(PlaybackServiceCallback serviceCallback) {
        this.serviceCallback = serviceCallback;
    }

    /**
     * Handle a request to switch to a different playback. This
     * method will stop, play or pause the current playback based on its state and the value of the
     * shouldPlay argument.
     */
    public void switchToPlayback(Playback playback, boolean shouldPlay) {
        // Rejected before anything is read from or done to the current engine, so a null argument
        // leaves playback untouched.
        if (playback == null) {
            throw new IllegalArgumentException("Playback cannot be null");
        }

        // Suspends current playback and transfers its position to the new one
        int oldState = this.playback.getState();
        // Media id, position and state are read before the old engine is stopped, so the new
        // engine can resume the same item at the same point.
        long pos = this.playback.getCurrentPosition();
        String currentMediaId = this.playback.getCurrentMediaId();

        this.playback.stop(false);
        // Detaching the old engine leaves the new one as the only engine attached to the player
        // view.
        this.playback.setVideoLayout(null);

        playback.setCallback(this);
        playback.setVideoLayout(playerView);
        playback.setMediaId(currentMediaId);
        // A negative position, such as -1, is clamped to 0, so the new engine starts from the
        // beginning.
        playback.setPendingPosition(pos < 0 ? 0 : pos);

        playback.start();

        // From here on this.playback is the new engine, so every call in the switch below acts on
        // it.
        this.playback = playback;

        // The old state decides the new engine's next step: buffering, connecting or paused pause
        // it; playing plays the current queue item when shouldPlay is set and an item exists,
        // pauses when shouldPlay is false, and otherwise stops it; none leaves it as started; any
        // other state is only logged.
        switch (oldState) {
            case PlaybackStateCompat.STATE_BUFFERING:
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_PAUSED:
                playback.pause();
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                MediaSessionCompat.QueueItem currentMusic = queueManager.getCurrentQueueItem();
                if (shouldPlay && currentMusic != null) {
                    this.playback.play(currentMusic);
                } else if (!shouldPlay) {
                    this.playback.pause();
                } else {
                    this.playback.stop(true);
                }
                break;
            case PlaybackStateCompat.STATE_NONE:
                break;
            default:
                LogHelper.logDebug(logTag, "Default called. Old state is ", oldState);
        }
    }

    /**
     * Start playing the current item in the queue.
     */
    public void handlePlayRequest() {
        LogHelper.logDebug(logTag, "handlePlayRequest() playback state: " + playback.getState());

        // With no playable current item the request does nothing; otherwise the service is told
        // before the engine starts, and serviceCallback must already be set.
        MediaSessionCompat.QueueItem currentMusic = queueManager.getCurrentQueueItem();
        if (currentMusic != null) {
            serviceCallback.onPlayRequested();
            playback.play(currentMusic);
        }
    }

    /**
     * Pause the current playing song.
     */
    public void handlePauseRequest() {
        LogHelper.logDebug(logTag, "handlePauseRequest() playback state: " + playback.getState());
        // Pausing only when playing makes the request a no-op in any other state.
        if (playback.isPlaying()) {
            playback.pause();
        }
    }

    /**
     * Stop the current playback.
     */
    public void handleStopRequest(String withError) {
        LogHelper.logDebug(logTag, "handleStopRequest() playback state: "
                + playback.getState() + " error: ", withError);
        // The error text is only logged here; the engine is stopped and the service notified
        // whether or not it is null.
        playback.stop(true);
        serviceCallback.onPlaybackStop();
    }

    /**
     * Update the current media player state, optionally showing an error message.
     */
    public void updatePlaybackState(String error) {
        LogHelper.logDebug(logTag, "updatePlaybackState() playback state: "
                + playback.getState() + " error: ", error);
        // Stays -1 when the engine is not connected, and that value goes unchanged into the
        // session state and both reported events.
        long position = -1;
        if (playback != null && playback.isConnected()) {
            position = playback.getCurrentPosition();
        }
        // The actions depend on the queue's neighbours and on whether the engine is playing.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions());

        int state = playback.getState();

        float playbackSpeed = (float) playback.getPlaybackSpeed();

        // A non-null error overrides the engine's state, so the session, the player event and the
        // time-event choice all see STATE_ERROR.
        if (error != null) {
            stateBuilder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error);
            state = PlaybackStateCompat.STATE_ERROR;
        }

        // The elapsedRealtime timestamp lets session clients extrapolate the position from the
        // speed between updates.
        stateBuilder.setState(state, position, playbackSpeed, SystemClock.elapsedRealtime());

        // Gives "android-local" or "android-remote"; any other source type leaves plain "android".
        String playerName = "android";
        if (playback.getSourceType() == Playback.PlaybackSourceType.LOCAL)
            playerName += "-local";
        else if (playback.getSourceType() == Playback.PlaybackSourceType.REMOTE)
            playerName += "-remote";

        sendPlayerEvent(playerName, state, position, null, null, error);

        String timeEventCode = null;

        // Same mapping as sendPlayStateEvent: playing becomes "play", paused or stopped become
        // "pause", and every other state sends no time event.
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                timeEventCode = "play";
                break;
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                timeEventCode = "pause";
                break;
        }

        if (timeEventCode != null)
            sendTimeEvent(timeEventCode, position);

        MediaSessionCompat.QueueItem currentMusic = queueManager.getCurrentQueueItem();

        if (currentMusic != null) {
            stateBuilder.setActiveQueueItemId(currentMusic.getQueueId());
        }

        // Final copies so that the posted Runnable can capture them.
        final int fState = state;
        final PlaybackStateCompat.Builder fStateBuilder = stateBuilder;

        // True for playing and for paused, so onPlaybackStart follows a paused update as well as a
        // playing one.
        boolean stateChanged = (fState == PlaybackStateCompat.STATE_PLAYING
                || fState == PlaybackStateCompat.STATE_PAUSED);

        // Posted to the main handler so that the service receives state updates on the main
        // thread, in the order they were made.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                serviceCallback.onPlaybackStateUpdated(fStateBuilder.build());
                if (stateChanged) {
                    serviceCallback.onPlaybackStart();
                }
            }
        });
    }

    @Override
    public void onAdBreakStarted() {
        notifyAdBreakStarted();
    }

    @Override
    public void onPlaybackReady() {
        // A ready engine is reported as the end of an ad break, so adbreakfinished is sent each
        // time the engine signals it is ready.
        notifyAdBreakFinished();
    }

    /**
     * Sends "play" for playing and "pause" for paused or stopped; any other state sends nothing.
     */
    public void sendPlayStateEvent(int state, long position) {
        String eventName = null;
        switch (state) {
            case PlaybackStateCompat.STATE_PLAYING:
                eventName = "play";
                break;
            case PlaybackStateCompat.STATE_PAUSED:
            case PlaybackStateCompat.STATE_STOPPED:
                eventName = "pause";
                break;
        }
        if (eventName != null)
            sendTimeEvent(eventName, position);
    }

    @Override
    public void onMediaIdChanged(final String mediaId) {
        LogHelper.logDebug(logTag, "setCurrentMediaId() mediaId: ", mediaId);

        // The queue is rebuilt around the new media id on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                queueManager.setQueueFromMusic(mediaId);
            }
        });
    }

    @Override
    public void onPlaybackCompleted() {
        // The media player finished playing the current song, so we go ahead
        // and start the next.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Advances one item: on success it plays the next item and refreshes metadata; at
                // the end of the queue the index stays and playback stops with no error.
                if (queueManager.skipQueuePosition(1)) {
                    handlePlayRequest();
                    queueManager.updateMetadata();
                } else {
                    // If skipping was not possible, we stop:
                    handleStopRequest(null);
                }
            }
        });
    }

    @Override
    public void onStateChanged(int state) {
        // The state argument is not used; updatePlaybackState reads the current state back from
        // the engine.
        updatePlaybackState(null);
    }

    @Override
    public void onDurationChanged() {
        // Refreshes the session metadata on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                queueManager.updateMetadata();
            }
        });
    }

    @Override
    public void onError(String error) {
        // Errors take the same path as state changes, with the text forcing STATE_ERROR.
        updatePlaybackState(error);
    }

    /**
     * Reads the current item's metadata extras and posts a time event, converting milliseconds to
     * seconds (90500 becomes 90.5); the request runs on the io scheduler and its result and errors
     * are all discarded.
     */
    public void sendTimeEvent(String eventName, long position) {
        MediaSessionCompat.QueueItem currentMusic = queueManager.getCurrentQueueItem();
        // With an empty queue or a current index outside it, nothing is sent.
        if (currentMusic == null)
            return;

        MediaDescriptionCompat description = currentMusic.getDescription();
        String mediaId = description.getMediaId();
        MediaMetadataCompat musicMeta = MediaProvider.getInstance().getMetadata(MediaIdHelper.extractMusicId(mediaId));
        String sessionId = musicMeta.getString("__SESSION_ID__");
        // The long asset id is narrowed to int for the API call.
        int assetId = (int) musicMeta.getLong("__ASSET_ID__");
        String role = musicMeta.getString("__VIDEO_ROLE__");
        String serviceType = musicMeta.getString("__SERVICE_TYPE__");

        DeodApiClient.getApiInterface().postTimeEvent(assetId, role,
                eventName, serviceType, sessionId,
                (double) position / 1000.0, 0.0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onNext(ApiResponse deodVoidResponse) {}
                });
    }

    public void sendKeepAlive() {
        // No keep-alive is sent while the smart library flag is on.
        if (DataStore.getInstance().isSmartLibEnabled())
            return;

        MediaSessionCompat.QueueItem currentMusic = queueManager.getCurrentQueueItem();
        if (currentMusic == null)
            return;

        MediaDescriptionCompat description = currentMusic.getDescription();
        String mediaId = description.getMediaId();
        MediaMetadataCompat musicMeta = MediaProvider.getInstance().getMetadata(MediaIdHelper.extractMusicId(mediaId));
        // The keep-alive is a GET on this source URL with "/keepalive" appended.
        String sourceUrl = musicMeta.getString("__SOURCE__");

        try {
            // A new client is built for each keep-alive, with a 15 s connect timeout and a 10 s
            // read timeout.
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(10000, TimeUnit.MILLISECONDS)
                    .connectTimeout(15000, TimeUnit.MILLISECONDS)
                    .build();

            Request.Builder builder = new Request.Builder();
            builder.url(sourceUrl + "/keepalive");
            builder.get();
            Request request = builder.build();

            // enqueue returns at once; success and failure are only logged, on OkHttp's callback
            // thread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogHelper.logWarning(logTag, "SendKeepAlive onFailure(): " + e.toString());
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    LogHelper.logDebug(logTag, "SendKeepAlive onResponse(): " + response.toString());
                }
            });
        } catch (Exception e) {
            // Catches synchronous failures before the call is queued, such as a URL the request
            // builder rejects.
            LogHelper.logError(logTag, "SendKeepAlive(): " + e.toString());
        }

    }

    /**
     * Builds and posts a player event for the current item; duration and errorCode are passed as
     * null by every caller in this class.
     */
    public void sendPlayerEvent(String source, int state, long position,
                                Integer duration, String errorCode, String errorReason) {
        MediaSessionCompat.QueueItem currentMusic = queueManager.getCurrentQueueItem();
        if (currentMusic == null)
            return;

        MediaDescriptionCompat description = currentMusic.getDescription();
        String mediaId = description.getMediaId();
        MediaMetadataCompat musicMeta = MediaProvider.getInstance().getMetadata(MediaIdHelper.extractMusicId(mediaId));
        String sessionId = musicMeta.getString("__SESSION_ID__");
        int assetId = (int) musicMeta.getLong("__ASSET_ID__");
        String role = musicMeta.getString("__VIDEO_ROLE__");
        // A missing entitlement extra reads as 0, and 0 is sent as null below.
        Long entitlementId = musicMeta.getLong("__ENTITLEMENT_ID__");

        String stateName = null;
        // Maps states to event names, with connecting reported as "buffering"; fast-forward,
        // rewind and the skipping states keep a null name and so are never sent.
        switch (state) {
            case PlaybackStateCompat.STATE_NONE:
                LogHelper.logDebug(logTag, "STATE_NONE " + sessionId);
                stateName = "idle";
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                LogHelper.logDebug(logTag, "STATE_STOPPED " + sessionId);
                stateName = "stopped";
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                LogHelper.logDebug(logTag, "STATE_PAUSED " + sessionId);
                stateName = "paused";
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                LogHelper.logDebug(logTag, "STATE_PLAYING " + sessionId);
                stateName = "play";
                break;
            case PlaybackStateCompat.STATE_FAST_FORWARDING:
                LogHelper.logDebug(logTag, "STATE_FAST_FORWARDING " + sessionId);
                break;
            case PlaybackStateCompat.STATE_REWINDING:
                LogHelper.logDebug(logTag, "STATE_REWINDING " + sessionId);
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                LogHelper.logDebug(logTag, "STATE_BUFFERING " + sessionId);
                stateName = "buffering";
                break;
            case PlaybackStateCompat.STATE_ERROR:
                LogHelper.logDebug(logTag, "STATE_ERROR " + sessionId);
                stateName = "error";
                break;
            case PlaybackStateCompat.STATE_CONNECTING:
                LogHelper.logDebug(logTag, "STATE_CONNECTING " + sessionId);
                stateName = "buffering";
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS:
                LogHelper.logDebug(logTag, "STATE_SKIPPING_TO_PREVIOUS " + sessionId);
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
                LogHelper.logDebug(logTag, "STATE_SKIPPING_TO_NEXT " + sessionId);
                break;
            case PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM:
                LogHelper.logDebug(logTag, "STATE_SKIPPING_TO_QUEUE_ITEM " + sessionId);
                break;
            case AD_BREAK_STARTED:
                LogHelper.logDebug(logTag, "AD_BREAK_STARTED " + sessionId);
                stateName = "adbreakstarted";
                break;
            case AD_BREAK_FINISHED:
                LogHelper.logDebug(logTag, "AD_BREAK_FINISHED " + sessionId);
                stateName = "adbreakfinished";
                break;
        }
        // No event is sent without a session id, for an unmapped state, or when the asset id is 0.
        if (sessionId == null || stateName == null || assetId == 0)
            return;

        // Wall-clock time at send, not the SystemClock time used for the session state.
        long timestamp = System.currentTimeMillis();

        PlayerEvent playerEvent;

        playerEvent = new PlayerEvent(sessionId, source,
                stateName, assetId, role, entitlementId != 0 ? entitlementId : null,
                position, duration, errorCode, errorReason);

        Log.d(logTag, "PLAYER EVENT: " + playerEvent.eventName + " assetId: " + playerEvent.assetId + " pos: " + playerEvent.position);

        DeodApiClient.getApiInterface().postPlayerEvent(playerEvent.sessionId, playerEvent.source, playerEvent.assetId,
                playerEvent.role, playerEvent.entitlementId, timestamp, playerEvent.eventName, playerEvent.position,
                playerEvent.duration, playerEvent.errorCode, playerEvent.errorReason)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                })
                .subscribe(new Observer<ApiResponse>() {
                    @Override
                    public void onError(Throwable e) {}

                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onNext(ApiResponse deodVoidResponse) {}
                });
    }

    /**
     * For example, while playing with a next item and no previous one, this returns PLAY_PAUSE,
     * PLAY_FROM_MEDIA_ID, SKIP_TO_NEXT and PAUSE.
     */
    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

        if (queueManager.hasNext()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }

        if (queueManager.hasPrevious()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }

        actions |= (playback.isPlaying() ?
                PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY);

        return actions;
    }

    /**
     * Reports the end of an ad break with the same position and player-name rules as
     * updatePlaybackState, then tells the service on the main thread.
     */
    public void notifyAdBreakFinished() {
        LogHelper.logDebug(logTag, "adBreakFinished() playback state: " + playback.getState());

        long position = -1;
        if (playback != null && playback.isConnected()) {
            position = playback.getCurrentPosition();
        }
        String playerName = "android";

        if (playback.getSourceType() == Playback.PlaybackSourceType.LOCAL)
            playerName += "-local";
        else if (playback.getSourceType() == Playback.PlaybackSourceType.REMOTE)
            playerName += "-remote";

        sendPlayerEvent(playerName, AD_BREAK_FINISHED, position, null, null, null);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                serviceCallback.onAdBreakFinishedCallback();
            }
        });
    }

    /**
     * Mirrors notifyAdBreakFinished for the start of an ad break.
     */
    public void notifyAdBreakStarted() {
        LogHelper.logDebug(logTag, "adBreakStarted() playback state: " + playback.getState());

        long position = -1;
        if (playback != null && playback.isConnected()) {
            position = playback.getCurrentPosition();
        }
        String playerName = "android";

        if (playback.getSourceType() == Playback.PlaybackSourceType.LOCAL)
            playerName += "-local";
        else if (playback.getSourceType() == Playback.PlaybackSourceType.REMOTE)
            playerName += "-remote";

        sendPlayerEvent(playerName, AD_BREAK_STARTED, position, null, null, null);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                serviceCallback.onAdBreakStarted();
            }
        });
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Returns null when the current item is the last playable one.
     */
    public MediaSessionCompat.QueueItem getNextQueueItem() {
        return queueManager.getNextQueueItem();
    }

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return mediaSessionCallback;
    }

    public Playback getPlayback() {
        return playback;
    }

    /**
     * Implementation of the Media Session Callback
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        /**
         * Session commands are turned into the handle*Request methods and queue moves; any step
         * that changes the queue after a pause is posted to the main handler.
         */
        @Override
        public void onPlay() {
            LogHelper.logDebug(logTag, "MediaSessionCallback.onPlay()");
            handlePlayRequest();
        }

        @Override
        public void onSkipToQueueItem(long queueId) {
            LogHelper.logDebug(logTag, "MediaSessionCallback.onSkipToQueueItem() queueId: "
                    + queueId);

            // Only moves the index and refreshes metadata, without starting playback; an unknown
            // queue id leaves the index unchanged.
            queueManager.skipToQueueItem(queueId);
            queueManager.updateMetadata();
        }

        @Override
        public void onSeekTo(final long position) {
            LogHelper.logDebug(logTag, "MediaSessionCallback.onSeekTo() position: ",
                    position);

            // A playing engine is paused first; the seek and the resume then run on the main
            // thread, and only an engine that was playing is resumed.
            final boolean wasPlaying = playback.isPlaying();
            if (wasPlaying) {
                playback.pause();
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The int cast limits seek targets to Integer.MAX_VALUE milliseconds, about
                    // 24.8 days.
                    playback.seekTo((int) position);
                    if (wasPlaying) {
                        handlePlayRequest();
                    }
                }
            });
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            LogHelper.logDebug(logTag, "MediaSessionCallback.onPlayFromMediaId() mediaId: ",
                    mediaId, "  extras: ", extras);

            // The queue is rebuilt synchronously here, so handlePlayRequest already sees the new
            // current item.
            queueManager.setQueueFromMusic(mediaId);
            handlePlayRequest();
        }

        @Override
        public void onPause() {
            LogHelper.logDebug(logTag, "MediaSessionCallback.onPause() playback state: "
                    + playback.getState());
            handlePauseRequest();
        }

        @Override
        public void onStop() {
            LogHelper.logDebug(logTag, "MediaSessionCallback.onStop() playback state: "
                    + playback.getState());
            handleStopRequest(null);
        }

        @Override
        public void onSkipToNext() {
            LogHelper.logDebug(logTag, "MediaSessionCallback.onSkipToNext()");
            // Pauses before moving; at the end of the queue the stop request carries a message
            // that is only logged, and metadata is refreshed in both cases.
            handlePauseRequest();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (queueManager.skipQueuePosition(1)) {
                        handlePlayRequest();
                    } else {
                        handleStopRequest("Cannot skip to next");
                    }
                    queueManager.updateMetadata();
                }
            });
        }

        @Override
        public void onSkipToPrevious() {
            handlePauseRequest();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Because skipQueuePosition clamps at 0, skipping back from the first item
                    // stays on it and replays it rather than stopping, as long as the queue is not
                    // empty.
                    if (queueManager.skipQueuePosition(-1)) {
                        handlePlayRequest();
                    } else {
                        handleStopRequest("Cannot skip to previous");
                    }
                    queueManager.updateMetadata();
                }
            });
        }
    }

    /**
     * Implemented by the owning service; onPlaybackStart, onAdBreakStarted,
     * onAdBreakFinishedCallback and onPlaybackStateUpdated arrive on the main thread, while
     * onPlayRequested and onPlaybackStop run on the caller's thread.
     */
    public interface PlaybackServiceCallback {
        void onPlaybackStart();

        void onPlayRequested();

        void onAdBreakStarted();

        void onAdBreakFinishedCallback();

        void onPlaybackStop();

        void onPlaybackStateUpdated(PlaybackStateCompat newState);
    }
}
