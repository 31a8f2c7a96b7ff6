/*
 * Runs the media browser service that owns the media session and connects it to the shared
 * PlaybackManager. Transport controls on the session go to the manager's callback, and the manager
 * reports back through the PlaybackServiceCallback methods here, which activate the session, push
 * playback state and start or stop the notification. A QueueManager listener set in onCreate
 * copies the queue, queue title and metadata into the session and asks for playback whenever the
 * current index moves. Where Cast is set up, a session listener switches between local and Cast
 * playback and publishes the receiver's name in the session extras.
 */
package tv.galderel.vod.mediaplayer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastStatusCodes;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

import tv.galderel.vod.MainActivity;
import tv.galderel.vod.mediaplayer.model.MediaProvider;
import tv.galderel.vod.mediaplayer.playback.CastPlayback;
import tv.galderel.vod.mediaplayer.playback.LocalPlayback;
import tv.galderel.vod.mediaplayer.playback.PlaybackManager;
import tv.galderel.vod.mediaplayer.playback.QueueManager;
import tv.galderel.vod.mediaplayer.utils.LogHelper;
import tv.galderel.vod.mediaplayer.utils.TvHelper;
import tv.telkomone.vod.R;

public class MediaService extends MediaBrowserServiceCompat implements PlaybackManager.PlaybackServiceCallback {
    private static final String TAG = LogHelper.makeLogTag(MediaService.class);

    private MediaSessionCompat mediaSession;
    private MediaProvider mediaProvider;
    private PlaybackManager playbackManager;
    private MediaRouter mediaRouter;

    private MediaNotificationManager notificationManager;

    private SessionManager sessionManager;
    private SessionManagerListener<CastSession> sessionListener;

    /**
     * Extras bundle sent to the session; it holds the Cast device name under the CAST_NAME key,
     * and after each change the whole bundle is passed to setExtras again.
     */
    private Bundle extras;

    /**
     * Registered only from onCreate, and only when Cast is set up there; most callbacks just log,
     * while started and ended switch the active playback.
     */
    private class CastSessionManagerListener implements SessionManagerListener<CastSession> {

        @Override
        public void onSessionEnded(CastSession session, int error) {
            LogHelper.debug(TAG, "CastSessionManagerListener.onSessionEnded() error: " + error);

            // The device name is removed before switching back, so session clients no longer see a
            // Cast device.
            extras.remove("tv.galderel.vod.mediaplayer.CAST_NAME");
            mediaSession.setExtras(extras);

            LocalPlayback playback = LocalPlayback.getInstance();
            // The router drops its link to the session while playback is local; onSessionStarted
            // attaches it again.
            mediaRouter.setMediaSessionCompat(null);
            playbackManager.switchToPlayback(playback, false);
        }

        @Override
        public void onSessionEnding(CastSession session) {
            LogHelper.debug(TAG, "CastSessionManagerListener.onSessionEnding()");

            // Runs while the Cast session is still ending, so the current playback syncs its
            // position before onSessionEnded switches to local playback.
            playbackManager.getPlayback().syncPosition();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            LogHelper.debug(TAG, "CastSessionManagerListener.onSessionResumeFailed() error: " + error);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            LogHelper.debug(TAG, "CastSessionManagerListener.onSessionResumed() wasSuspended: " + wasSuspended);
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            LogHelper.debug(TAG, "CastSessionManagerListener.onSessionResuming()");
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            LogHelper.debug(TAG, "CastSessionManagerListener.onSessionStartFailed() error: " + error + " :" + CastStatusCodes.getStatusCodeString(error));
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            LogHelper.debug(TAG, "CastSessionManagerListener.onSessionStarted()");

            // Publishes the receiver's friendly name so session clients can show which device is
            // casting.
            extras.putString("tv.galderel.vod.mediaplayer.CAST_NAME", session.getCastDevice().getFriendlyName());
            mediaSession.setExtras(extras);

            // A new CastPlayback is made for each started session, whereas the local side reuses
            // the LocalPlayback singleton.
            CastPlayback playback = new CastPlayback(MediaService.this);
            mediaRouter.setMediaSessionCompat(mediaSession);
            playbackManager.switchToPlayback(playback, true);
        }

        @Override
        public void onSessionStarting(CastSession session) {
            LogHelper.debug(TAG, "CastSessionManagerListener.onSessionStarting()");
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            LogHelper.debug(TAG, "CastSessionManagerListener.onSessionSuspended() reason: " + reason);
        }
    }

    @Override
    public void onAdBreakFinishedCallback() {
        // Forwards the ad break end to session clients as a named session event; the name must
        // match what listeners check for.
        mediaSession.sendSessionEvent("EVENT_AD_BREAK_FINISHED", null);
    }

    @Override
    public void onPlayRequested() {
        LogHelper.debug(TAG, "onNotificationRequired()");

        notificationManager.startNotification();
    }

    @Override
    public void onPlaybackStop() {
        LogHelper.debug(TAG, "onPlaybackStop()");

        mediaSession.setActive(false);
        // Passing false leaves the notification in place here; notificationManager removes it on
        // the next line.
        stopForeground(false);
        notificationManager.stopNotification();
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        mediaSession.setPlaybackState(state);
    }

    @Override
    public void onPlaybackStart() {
        LogHelper.debug(TAG, "onPlaybackStart()");

        mediaSession.setActive(true);

        // Starts the service on itself so it stays in the started state, not only bound, while
        // playback runs; onStartCommand then returns START_STICKY.
        startService(new Intent(getApplicationContext(), MediaService.class));
    }

    @Override
    public void onAdBreakStarted() {
        mediaSession.sendSessionEvent("EVENT_AD_BREAK_STARTED", null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogHelper.debug(TAG, "onCreate()");

        mediaProvider = MediaProvider.getInstance();
        // These callbacks use mediaSession and playbackManager, which are both assigned later in
        // this method.
        QueueManager.getInstance().setMetadataListener(new QueueManager.MetadataUpdateListener() {
            @Override
            public void onQueueEmpty() {
                LogHelper.debug(TAG, "QueueManager.onMetadataRetrieveError()");

                // An empty queue is reported as an error playback state carrying the no-metadata
                // message.
                playbackManager.updatePlaybackState(getString(R.string.error_no_metadata));
            }

            @Override
            public void onQueueIndexChanged(int queueIndex) {
                LogHelper.debug(TAG, "QueueManager.onCurrentQueueIndexUpdated() index: " + queueIndex);

                // A change of the current queue index starts playback of the newly current item.
                playbackManager.handlePlayRequest();
            }

            @Override
            public void onQueueChanged(String queueTitle, List<MediaSessionCompat.QueueItem> newQueue) {
                LogHelper.debug(TAG, "QueueManager.onQueueUpdated()");

                mediaSession.setQueue(newQueue);
                mediaSession.setQueueTitle(queueTitle);
            }

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                LogHelper.debug(TAG, "QueueManager.onMetadataChanged()");

                mediaSession.setMetadata(metadata);
            }
        });

        playbackManager = PlaybackManager.getInstance();
        // The manager is a process-wide singleton; this points its callbacks at this service
        // instance.
        playbackManager.setServiceCallback(this);

        // Create a new media session
        mediaSession = new MediaSessionCompat(this, "MediaService");
        // Publishing the token lets browser clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(playbackManager.getMediaSessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Context context = getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the session UI opens MainActivity; FLAG_UPDATE_CURRENT reuses a pending intent
        // with request code 99 and replaces its extras.
        PendingIntent pi = PendingIntent.getActivity(context, 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(pi);

        extras = new Bundle();

        // Publishes a starting playback state with no error message before any playback begins.
        playbackManager.updatePlaybackState(null);

        try {
            notificationManager = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            // A failure to build the notification manager fails service creation instead of
            // leaving notificationManager null.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        int playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        // Cast is only set up off TV devices and when Google Play services are available
        if (!TvHelper.isTvDevice(this) && playServicesAvailable == ConnectionResult.SUCCESS) {
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            // The listener is kept in a field so onDestroy can unregister the same object.
            sessionManager.addSessionManagerListener(sessionListener = new CastSessionManagerListener(), CastSession.class);
        }

        // The router is fetched even when Cast is not set up, because both Cast callbacks call it.
        mediaRouter = MediaRouter.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        LogHelper.debug(TAG, "onDestroy()");

        // Service is being killed, so make sure we release our resources
        playbackManager.handleStopRequest(null);
        notificationManager.stopNotification();

        if (sessionManager != null) {
            sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
            // Passing true also stops the receiver app, so casting does not outlive the service.
            sessionManager.endCurrentSession(true);
        }

        // The session is released last because the steps above still update it.
        mediaSession.release();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        LogHelper.debug(TAG, "onGetRoot() clientPackageName: " + clientPackageName, " clientUid: " + clientUid +
                " rootHints: " , rootHints);

        // Every client gets the same "__ROOT__" root; the package and uid are only logged.
        return new BrowserRoot("__ROOT__", null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentMediaId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        LogHelper.debug(TAG, "onLoadChildren: parentMediaId: ", parentMediaId);

        // "__EMPTY_ROOT__" yields an empty list; any other id is resolved by
        // MediaProvider.getChildren.
        if ("__EMPTY_ROOT__".equals(parentMediaId))
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
        else
            result.sendResult(mediaProvider.getChildren(parentMediaId, getResources()));
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            String intentAction = startIntent.getAction();
            String command = startIntent.getStringExtra("CMD_NAME");

            // Command intents carry their command in the CMD_NAME extra; unknown commands are
            // ignored, and intents with any other action are treated as media button events.
            if ("tv.galderel.vod.mediaplayer.ACTION_CMD".equals(intentAction)) {
                if ("CMD_PAUSE".equals(command)) {
                    playbackManager.handlePauseRequest();
                } else if ("CMD_STOP_CASTING".equals(command)) {
                    // Reaches the session manager through CastContext directly rather than through
                    // the sessionManager field.
                    CastContext.getSharedInstance(this).getSessionManager().endCurrentSession(true);
                }
            } else {
                // Dispatches the media button key event in the intent to the session's callback.
                MediaButtonReceiver.handleIntent(mediaSession, startIntent);
            }
        }

        // START_STICKY lets the system restart the service with a null intent, which the null
        // check above accepts.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogHelper.debug(TAG, "onTaskRemoved()");

        super.onTaskRemoved(rootIntent);
        // Stops the service when the app's task is removed; onDestroy then releases playback, Cast
        // and the session.
        stopSelf();
    }
}
