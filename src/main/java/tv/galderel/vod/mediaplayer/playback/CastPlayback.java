/*
 * Drives playback on a connected Cast receiver through the Cast framework's RemoteMediaClient and
 * reports what happens to the app's Playback callback. play either resumes the item already loaded
 * on the receiver or calls loadMedia. loadMedia asks AuthMgr for session info, adds stream details
 * to the item's metadata in MediaProvider, and sends a load request with a start position and
 * custom data. Receiver updates come back through CastMediaClientCallback into
 * updatePlaybackStatus and refreshMetadata, which report duration once per load, state changes,
 * completion and media id changes. start or play registers the status callback, and stop
 * unregisters it. The caller-facing methods and the asynchronous callbacks share mediaId,
 * position, pendingPosition, durationReported and playbackState.
 */
package tv.galderel.vod.mediaplayer.playback;

import android.content.Context;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.Video;
import tv.galderel.vod.mediaplayer.model.MediaProvider;
import tv.galderel.vod.mediaplayer.model.MutableMediaMetadata;
import tv.galderel.vod.mediaplayer.utils.LogHelper;
import tv.galderel.vod.mediaplayer.utils.MediaIdHelper;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;

/**
 * An implementation of Playback that talks to Cast.
 */
public class CastPlayback implements Playback {

    private static final String TAG = LogHelper.makeLogTag(CastPlayback.class);

    /**
     * Shared instance; loadMedia and updatePlaybackStatus read item metadata from it and write
     * enriched copies back.
     */
    private final MediaProvider mediaProvider;
    private final RemoteMediaClient remoteMediaClient;
    /**
     * Taken once from the shared CastContext. The constructor calls getRemoteMediaClient on it, so
     * a Cast session must already be current when this object is created.
     */
    private final CastSession castSession;
    private final Context context;
    /**
     * A single instance, so every registerCallback and unregisterCallback call refers to the same
     * object.
     */
    private final RemoteMediaClient.Callback remoteCallback;

    /**
     * The full queue media id; metadata lookups pass it through MediaIdHelper.extractMediaId
     * first. refreshMetadata also replaces it with the itemId the receiver reports.
     */
    private String mediaId;
    private Callback callback;
    private PlaybackMediaType mediaType = PlaybackMediaType.UNKNOWN;
    /**
     * Last known stream position in milliseconds. getCurrentPosition returns it whenever no Cast
     * session is connected.
     */
    private long position;
    /**
     * When non-null, this overrides the server's seekTime on the next load. It is cleared after
     * that load and in stop, so it applies at most once.
     */
    private Long pendingPosition = null;
    /**
     * Reset by each loadMedia, so only the first positive duration the receiver reports for that
     * load is written to metadata.
     */
    private boolean durationReported;
    /**
     * Holds a PlaybackState constant. Idle receiver states leave it unchanged, so after an item
     * finishes it keeps its previous value.
     */
    private int playbackState;

    public CastPlayback(Context context) {
        mediaProvider = MediaProvider.getInstance();
        // Keeps the application context so this object does not hold onto a shorter-lived caller
        // context.
        this.context = context.getApplicationContext();
        CastContext castContext = CastContext.getSharedInstance(this.context);
        castSession = castContext.getSessionManager().getCurrentCastSession();
        remoteMediaClient = castSession.getRemoteMediaClient();
        remoteCallback = new CastMediaClientCallback();
    }

    @Override
    public void start() {
        // Without this registration no receiver updates reach updatePlaybackStatus or
        // refreshMetadata.
        remoteMediaClient.registerCallback(remoteCallback);
    }

    /**
     * Called when the playback object is stopped
     *
     * @param notifyListeners whether the callback is told about the new state
     */
    @Override
    public void stop(boolean notifyListeners) {
        // Only the local state changes here; no command is sent to the receiver, so media already
        // loaded there is not stopped by this method.
        playbackState = PlaybackState.STATE_STOPPED;
        if (notifyListeners && callback != null) {
            callback.onStateChanged(playbackState);
        }
        // Clearing this keeps a position set before the stop from applying to a later, unrelated
        // load.
        pendingPosition = null;
        remoteMediaClient.unregisterCallback(remoteCallback);
    }

    @Override
    public void syncPosition() {
        // Caches the receiver position so getCurrentPosition still has a value after the session
        // disconnects.
        this.position = getCurrentPosition();
    }

    /**
     * Pause the cast client playback, or load the current item if there is no media session.
     */
    @Override
    public void pause() {
        try {
            // With no media session there is nothing to pause, so the item is loaded with autoplay
            // off and arrives paused at its start position.
            if (remoteMediaClient.hasMediaSession()) {
                remoteMediaClient.pause();
                position = (int) remoteMediaClient.getApproximateStreamPosition();
            } else {
                loadMedia(mediaId, false);
            }
        } catch (JSONException e) {
            LogHelper.logException(TAG, e, "Exception pausing cast playback");
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    @Override
    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    @Override
    public long getCurrentPosition() {
        if (!isConnected()) {
            return position;
        }
        int pp = (int) remoteMediaClient.getApproximateStreamPosition();

        return pp;
    }

    @Override
    public void seekTo(long position) {
        // The receiver is only told to seek when an item is loaded. The stored value feeds
        // getCurrentPosition while disconnected, but it does not reach loadMedia, which replaces
        // position with the server seek time or pendingPosition.
        if (mediaId != null && remoteMediaClient.hasMediaSession()) {
            remoteMediaClient.seek(position);
        }
        this.position = position;
    }

    @Override
    public void play(MediaSessionCompat.QueueItem queueItem) {
        // stop() detaches the status callback, and this playback can stay current after a stop,
        // so playing again attaches it once more.
        remoteMediaClient.unregisterCallback(remoteCallback);
        remoteMediaClient.registerCallback(remoteCallback);
        try {
            String mediaId = queueItem.getDescription().getMediaId();
            // Resumes only when the receiver already has a session and the requested id matches
            // the current one; any other case goes through a full load.
            if (remoteMediaClient.hasMediaSession() && TextUtils.equals(mediaId, this.mediaId)) {
                // The item is already loaded on the receiver, so just resume it
                remoteMediaClient.play();
            } else {
                loadMedia(mediaId, true);
            }
            // Buffering is reported at once in both branches, before the receiver confirms
            // anything. A later status update then moves the state to playing or paused.
            playbackState = PlaybackState.STATE_BUFFERING;

            if (callback != null) {
                callback.onStateChanged(playbackState);
            }
        } catch (JSONException e) {
            // The load request itself is sent asynchronously, so failures that happen after
            // loadMedia returns do not arrive here.
            LogHelper.error(TAG, "Exception loading media ", e, null);
            if (callback != null) {
                callback.onError(e.getMessage());
            }
        }
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public String getCurrentMediaId() {
        return mediaId;
    }

    @Override
    public PlaybackMediaType getMediaType() {
        return mediaType;
    }

    @Override
    public boolean selectTrack(Track.TrackType type, int number) {
        // Track selection is not supported on the receiver, so this always reports failure.
        return false;
    }

    @Override
    public ArrayList<MarkerInfo> getMarkers() {
        // A new empty list on each call; no markers are available on the receiver.
        return new ArrayList<MarkerInfo>();
    }

    @Override
    public ArrayList<Track> getTracks() {
        return new ArrayList<Track>();
    }

    @Override
    public AdInfo getAdInfo() {
        // No ad information is available on the receiver, so callers must handle null.
        return null;
    }

    @Override
    public double getPlaybackSpeed() {
        // Speed is always reported as normal.
        return 1;
    }

    @Override
    public void setVideoLayout(FrameLayout videoLayout) {
    }

    /**
     * Load a resource to the cast device.
     */
    private void loadMedia(String mediaId, boolean autoPlay) throws JSONException {

        // Read synchronously to get the asset id, role and event id that the session request
        // needs.
        final MediaMetadataCompat metadata = mediaProvider.getMetadata(MediaIdHelper.extractMediaId(mediaId));
        // Resetting position only shows through getCurrentPosition while disconnected, until the
        // session info arrives and sets it again.
        if (!TextUtils.equals(mediaId, this.mediaId)) {
            // A new item starts from the beginning
            this.mediaId = mediaId;
            this.position = 0;
        }

        // Re-arms the one-time duration report for the item being loaded.
        durationReported = false;

        // Define the session callback variables
        final int assetId = (int) metadata.getLong("__ASSET_ID__");
        final String role = metadata.getString("__VIDEO_ROLE__");
        final int lEventId = (int) metadata.getLong("__EVENT_ID__");
        // An event id of 0 is sent as null. A missing key also reads as 0 from getLong, so it is
        // sent as null too.
        final Integer eventId = lEventId == 0 ? null : Integer.valueOf(lEventId);

        // Asynchronous: loadMedia returns right away, and the load, mediaType, metadata update and
        // position change only happen when AuthMgr calls back.
        AuthMgr.getInstance().getSessionInfoForProfile(assetId, role, eventId, new AuthMgr.OnTaskCompleted() {
            @Override
            public void onSessionInfo(final SessionInfo info) {
                // When the session is refused, the error reported is the translation of
                // info.reason.key.
                if(info.continuee) {
                    // Picks the video matching the role with the "stream" kind. When none matches,
                    // the translated not-found message is reported instead.
                    final Video video = Helper.selectVideo(info.videos, role, "stream", null);
                    if(video != null) {
                        JSONObject jsonRequest = null;
                            // The object exists before any put, so if a put fails the keys already
                            // added stay in place and the load still goes ahead with it.
                            try {
                                jsonRequest = new JSONObject();
                                // refreshMetadata reads this itemId back from the receiver to
                                // detect when the playing item changes.
                                jsonRequest.put("itemId", mediaId);
                                jsonRequest.put("description", "ExampleTV");

                                // The license server settings and encoded auth data travel to the
                                // receiver inside the custom data.
                                jsonRequest.put("licenseUrl", "https://wv-keyos.licensekeyserver.com");
                                jsonRequest.put("licenseCustomData", info.encodedAuthXml);
                                jsonRequest.put("heartbeatTimeout", DisplayMgr.getInstance().getHeartbeatTimeout());

                            } catch (
                                    JSONException e) {
                                Log.e(TAG, "Failed to add description to the json object", e);
                            }

                            // Set only once a stream has been selected; it stays unchanged when
                            // the session fails.
                            mediaType = video.isAudio ? Playback.PlaybackMediaType.AUDIO : Playback.PlaybackMediaType.VIDEO;

                            // Fetched again inside the callback, so the copy reflects the
                            // provider's metadata at the time the response arrives.
                            final MediaMetadataCompat metadata = mediaProvider.getMetadata(MediaIdHelper.extractMediaId(mediaId));
                            final MediaMetadataCompat newMetadata =  new MediaMetadataCompat.Builder(metadata)
                                    .putString("__SESSION_ID__", info.sessionId)
                                    .putString("__SERVICE_TYPE__", info.serviceType)
                                    .putString("__SOURCE__", video.url)
                                    .putLong("__IS_AUDIO__", video.isAudio ? 1 : 0)
                                    .putString("__MIME_TYPE__", video.mediaType)
                                    .putLong("__ENTITLEMENT_ID__", info.entitlementId != null ? info.entitlementId : 0)
                                    .build();

                            // Written back so updatePlaybackStatus and later loads see the session
                            // id, source, MIME type and audio flag.
                            mediaProvider.updateMetadata(new MutableMediaMetadata(mediaId, newMetadata));

                            // A pending position wins over the server's resume point. For example,
                            // seekTime 90 gives 90000 ms, but a pendingPosition of 5000 gives 5000
                            // ms.
                            if(pendingPosition == null) {
                                position = ((long) info.seekTime * 1000);
                            } else {
                                position = pendingPosition;
                            }
                            // Cleared so a pending position applies to exactly one load.
                            pendingPosition = null;

                            MediaLoadOptions.Builder loadOptions = new MediaLoadOptions.Builder()
                                    .setAutoplay(autoPlay);
                            // Live streams start at the receiver's default position
                            if (newMetadata.getLong("__IS_LIVE__") != 1) {
                                loadOptions.setPlayPosition(position);
                            }
                            // The same JSON goes both in the load options and in the MediaInfo
                            // built below.
                            loadOptions.setCustomData(jsonRequest);

                            remoteMediaClient.load(
                                    buildMediaInfo(newMetadata, jsonRequest),
                                    loadOptions.build());

                    } else {
                    if (callback != null) {
                            callback.onError(DataStore.getInstance().translate("_msg_video_not_found_"));
                    }
                }
                } else {
                    if (callback != null) {
                        callback.onError(DataStore.getInstance().translate(info.reason.key));
                        }
                }
            }
        });
    }

    /**
     * Receives status and metadata updates from the remote media client.
     */
    private class CastMediaClientCallback extends RemoteMediaClient.Callback {
        @Override
        public void onAdBreakStatusUpdated() {
        }

        @Override
        public void onMetadataUpdated() {
            LogHelper.debug(TAG, "RemoteMediaClient.onMetadataUpdated");
            // Receiver metadata changes go through refreshMetadata to pick up a different itemId.
            refreshMetadata();
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
        }

        @Override
        public void onStatusUpdated() {
            LogHelper.debug(TAG, "RemoteMediaClient.onStatusUpdated");
            // All player state and duration changes from the receiver go through this method.
            updatePlaybackStatus();
        }
    }

    private void refreshMetadata() {
        try {
            MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            // Nothing is loaded on the receiver, so there is no item id to compare.
            if (mediaInfo == null) {
                return;
            }
            JSONObject json = mediaInfo.getCustomData();
            String mediaId;
            // Media without an itemId in its custom data is ignored. A different id means the
            // receiver now plays another item, so it is adopted, reported and its position cached.
            if (json != null && json.has("itemId")) {
                mediaId = json.getString("itemId");
                if (!TextUtils.equals(this.mediaId, mediaId)) {
                    this.mediaId = mediaId;
                    if (callback != null) {
                        callback.onMediaIdChanged(mediaId);
                    }
                    syncPosition();
                }
            }
        } catch (JSONException e) {
            LogHelper.logException(TAG, e, "Exception processing update metadata");
        }
    }

    /**
     * Updated the playback status
     */
    private void updatePlaybackStatus() {
        int state = remoteMediaClient.getPlayerState();
        int reason = remoteMediaClient.getIdleReason();
        // For live streams the duration is the width of the seekable window. For example, a start
        // of 0 and an end of 3600000 gives 3600000.
        long duration = remoteMediaClient.isLiveStream() ? remoteMediaClient.getApproximateLiveSeekableRangeEnd() - remoteMediaClient.getApproximateLiveSeekableRangeStart() : remoteMediaClient.getStreamDuration();
        // Zero or negative durations are skipped, and the flag limits the metadata write and
        // onDurationChanged to once per load.
        if(duration > 0 && !durationReported) {
            final MediaMetadataCompat metadata = mediaProvider.getMetadata(MediaIdHelper.extractMediaId(mediaId));
            final MediaMetadataCompat newMetadata =  new MediaMetadataCompat.Builder(metadata)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .build();
            mediaProvider.updateMetadata(new MutableMediaMetadata(mediaId, newMetadata));

            if (callback != null) {
                callback.onDurationChanged();
            }

            durationReported = true;
        }
        switch (state) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                playbackState = PlaybackState.STATE_PLAYING;
                // Playing and paused updates also re-check the item id, so a receiver-side item
                // change is caught here too.
                refreshMetadata();
                if (callback != null) {
                    callback.onStateChanged(playbackState);
                }
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                playbackState = PlaybackState.STATE_PAUSED;
                refreshMetadata();
                if (callback != null) {
                    callback.onStateChanged(playbackState);
                }
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                // Only an idle state with the finished reason counts as completion. Other idle
                // reasons are ignored, and playbackState keeps its previous value.
                if(reason == MediaStatus.IDLE_REASON_FINISHED) {
                    if(callback != null) {
                        callback.onPlaybackCompleted();
                    }
                }
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                playbackState = PlaybackState.STATE_BUFFERING;
                if (callback != null) {
                    callback.onStateChanged(playbackState);
                }
                break;
            default:
                LogHelper.debug(TAG, "State default : ", state);
                break;
        }
    }

    /**
     * Helper method for constructing a MediaInfo object.
     */
    private static MediaInfo buildMediaInfo(MediaMetadataCompat metadata, JSONObject jsonData) {
        int mediaType;
        String assetType = metadata.getString("__ASSET_TYPE__");
        long isAudio = metadata.getLong("__IS_AUDIO__");
        // The audio flag takes priority, so audio is sent as a music track whatever the asset
        // type.
        if (isAudio == 1) {
            mediaType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
        } else {
            // "race" and "episode" both map to the TV show type; any other string falls back to
            // generic.
            switch (assetType) {
                case "movie":
                    mediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
                    break;
                case "race":
                case "episode":
                    mediaType = MediaMetadata.MEDIA_TYPE_TV_SHOW;
                    break;
                default:
                    mediaType = MediaMetadata.MEDIA_TYPE_GENERIC;
                    break;
            }
        }

        MediaMetadata movieMetadata = new MediaMetadata(mediaType);
        // A null title or subtitle is sent as an empty string.
        movieMetadata.putString(MediaMetadata.KEY_TITLE, metadata.getDescription().getTitle() == null ? "" : metadata.getDescription().getTitle().toString());
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, metadata.getDescription().getSubtitle() == null ? "" : metadata.getDescription().getSubtitle().toString());
        String val = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST);
        if (val != null) {
            movieMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, val);
        }
        val = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
        if (val != null) {
            movieMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, val);
        }
        val = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        if (val != null) {
            // The art URI string is used as an encoded path rather than parsed as a full URI.
            Uri iconUri = new Uri.Builder().encodedPath(val).build();
            WebImage webImage = new WebImage(iconUri);
            movieMetadata.addImage(webImage);
            movieMetadata.addImage(webImage);
        }

        final String source = metadata.getString("__SOURCE__");
        final String mimeType = metadata.getString("__MIME_TYPE__");
        // Only an __IS_LIVE__ value of exactly 1 marks the stream as live; anything else,
        // including a missing key, is buffered.
        final int streamType = metadata.getLong("__IS_LIVE__") == 1 ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;

        MediaInfo.Builder builder = new MediaInfo.Builder(source);
        builder.setContentType(mimeType);
        builder.setStreamType(streamType);
        builder.setMetadata(movieMetadata);
        builder.setCustomData(jsonData);

        return builder.build();
    }

    /**
     * @return whether there is a Cast device connected.
     */
    @Override
    public boolean isConnected() {
        // False when there is no session or it has disconnected; getCurrentPosition then uses the
        // cached position.
        return (castSession != null) && castSession.isConnected();
    }

    /**
     * @return true if there is a video playing on the Cast device.
     */
    @Override
    public boolean isPlaying() {
        // Requires a connected session before asking the remote client.
        return isConnected() && remoteMediaClient.isPlaying();
    }

    @Override
    public int getState() {
        return playbackState;
    }

    @Override
    public void setPendingPosition(long position) {
        // Used by the next loadMedia callback instead of the server seek time, then cleared.
        pendingPosition = position;
    }

    @Override
    public PlaybackSourceType getSourceType() {
        // Identifies this playback as the remote one to callers.
        return PlaybackSourceType.REMOTE;
    }


}
