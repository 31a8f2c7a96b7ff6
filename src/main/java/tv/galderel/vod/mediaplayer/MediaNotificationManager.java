/*
 * Builds and updates the media-style notification of MediaService's session and uses it to keep
 * the service in the foreground. The constructor makes a MediaControllerCompat from the service's
 * session token, prepares the action PendingIntents and, on Android O and later, creates the
 * channel. startNotification reads the current metadata and playback state and registers
 * controllerCallback; each later session change stores the new value and calls updateNotification,
 * which rebuilds the notification with createNotification. The first built notification goes to
 * startForeground and later ones to notify, until stopNotification unregisters, cancels the
 * notification and leaves the foreground. Pause and stop casting are sent to the service as
 * ACTION_CMD commands, while play, previous, next and stop are sent as media button key events.
 */
package tv.galderel.vod.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

import tv.galderel.vod.mediaplayer.model.MediaProvider;
import tv.galderel.vod.mediaplayer.playback.QueueManager;
import tv.galderel.vod.mediaplayer.utils.LogHelper;
import tv.galderel.vod.mediaplayer.utils.MediaIdHelper;
import tv.telkomone.vod.R;

/**
 * Keeps a media notification for MediaService's session while it plays: title, subtitle and art of
 * the current item, previous/play-pause/next as the session allows, and while casting the
 * receiver's name with a "stop casting" action. The notification makes the service a foreground
 * service until playback stops.
 */
public class MediaNotificationManager {
    private static final String TAG = LogHelper.makeLogTag(MediaNotificationManager.class);

    /**
     * One id serves startForeground, notify and cancel, so each update replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 412;
    private static final String CHANNEL_ID = "tv.galderel.vod.mediaplayer.MEDIA_PLAYBACK";

    private static final String ACTION_CMD = "tv.galderel.vod.mediaplayer.ACTION_CMD";
    private static final String CMD_NAME = "CMD_NAME";
    /**
     * Key of the receiver's name in the session extras. A non-null value switches the notification
     * to its casting form.
     */
    private static final String CAST_NAME = "tv.galderel.vod.mediaplayer.CAST_NAME";

    private final MediaService service;
    private final NotificationManagerCompat notificationManager;

    /**
     * The token and its controller are always replaced together by updateSessionToken.
     */
    private MediaSessionCompat.Token sessionToken;
    private MediaControllerCompat controller;

    private MediaMetadataCompat metadata;
    private PlaybackStateCompat playbackState;

    private final PendingIntent pauseIntent;
    private final PendingIntent playIntent;
    private final PendingIntent previousIntent;
    private final PendingIntent nextIntent;
    private final PendingIntent stopIntent;
    private final PendingIntent stopCastIntent;

    /**
     * started is true between startNotification and stopNotification. foreground records whether
     * startForeground has run, so that later updates go through notify instead.
     */
    private boolean started = false;
    private boolean foreground = false;

    public MediaNotificationManager(MediaService service) throws RemoteException {
        this.service = service;
        // On the first call sessionToken is null, so the controller is always created. No callback
        // is registered yet because started is false.
        updateSessionToken();

        notificationManager = NotificationManagerCompat.from(service);

        // Request codes 1 and 2 keep the two command intents apart. The intents differ only in
        // extras, which PendingIntent matching ignores, so with one code FLAG_UPDATE_CURRENT would
        // overwrite the first command with the second.
        pauseIntent = commandIntent("CMD_PAUSE", 1);
        stopCastIntent = commandIntent("CMD_STOP_CASTING", 2);
        playIntent = mediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PLAY);
        previousIntent = mediaButtonIntent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        nextIntent = mediaButtonIntent(KeyEvent.KEYCODE_MEDIA_NEXT);
        stopIntent = mediaButtonIntent(KeyEvent.KEYCODE_MEDIA_STOP);

        // Android O and later post nothing without a channel. IMPORTANCE_LOW keeps playback
        // updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.media_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(service.getString(R.string.media_notification_channel_description));
            ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * Shows the notification (or waits for the session's metadata to show it) and follows the
     * session from then on. Does nothing when already started.
     */
    public void startNotification() {
        if (!started) {
            started = true;
            // The current values are read before registering, so a notification can be shown at
            // once instead of after the next change.
            metadata = controller.getMetadata();
            playbackState = controller.getPlaybackState();
            controller.registerCallback(controllerCallback);
            updateNotification();
        }
    }

    /**
     * Removes the notification and leaves the foreground state.
     */
    public void stopNotification() {
        if (started) {
            started = false;
            // Unregisters first so a late callback cannot post the notification again after it is
            // cancelled.
            controller.unregisterCallback(controllerCallback);
            notificationManager.cancel(NOTIFICATION_ID);
            service.stopForeground(true);
            foreground = false;
        }
    }

    private PendingIntent commandIntent(String command, int requestCode) {
        Intent intent = new Intent(service, MediaService.class)
                .setAction(ACTION_CMD)
                .putExtra(CMD_NAME, command);
        return PendingIntent.getService(service, requestCode, intent, pendingIntentFlags());
    }

    /**
     * A media button press sent to MediaService, which hands it to its session.
     */
    private PendingIntent mediaButtonIntent(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(service, MediaService.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Each key gets its own request code, e.g. KEYCODE_MEDIA_NEXT (87) uses 187 and
        // KEYCODE_MEDIA_PLAY (126) uses 226. These never clash with the command codes 1 and 2.
        return PendingIntent.getService(service, 100 + keyCode, intent, pendingIntentFlags());
    }

    private static int pendingIntentFlags() {
        // Android 12 and later require a mutability flag on PendingIntents; FLAG_IMMUTABLE exists
        // from API 23, hence the version check.
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * The session token changes when the service's session is recreated.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = service.getSessionToken();
        // The controller is replaced only when the token differs. The callback is moved from the
        // old controller to the new one only while started.
        if (sessionToken == null || !sessionToken.equals(freshToken)) {
            if (controller != null) {
                controller.unregisterCallback(controllerCallback);
            }
            sessionToken = freshToken;
            controller = new MediaControllerCompat(service, sessionToken);
            if (started) {
                controller.registerCallback(controllerCallback);
            }
        }
    }

    private void updateNotification() {
        Notification notification = createNotification();
        // Without metadata or playback state nothing is posted, and the foreground state stays as
        // it was.
        if (notification == null) {
            return;
        }
        // The first notification that is built must go through startForeground; later ones only
        // replace it.
        if (!foreground) {
            service.startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        } else {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            playbackState = state;
            LogHelper.debug(TAG, "Received new playback state ", state);
            // Playback ends through MediaService.onPlaybackStop, which stops the notification. NONE
            // and STOPPED also pass while an item loads (the player is replaced), so they only
            // update it.
            updateNotification();
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat newMetadata) {
            metadata = newMetadata;
            LogHelper.debug(TAG, "Received new metadata ", newMetadata);
            updateNotification();
        }

        @Override
        public void onExtrasChanged(Bundle extras) {
            // The extras carry the cast receiver's name, so a change can add or remove the casting
            // subtext and action.
            updateNotification();
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            LogHelper.debug(TAG, "Session was destroyed, resetting to the new session token");
            try {
                updateSessionToken();
            } catch (RemoteException e) {
                LogHelper.error(TAG, e, "could not connect media controller");
            }
        }
    };

    /**
     * The metadata of the queue's current item, which the service also puts on the session.
     */
    private static MediaMetadataCompat currentItemMetadata() {
        MediaSessionCompat.QueueItem item = QueueManager.getInstance().getCurrentQueueItem();
        return item == null ? null : MediaProvider.getInstance().getMetadata(
                MediaIdHelper.extractMusicId(item.getDescription().getMediaId()));
    }

    private Notification createNotification() {
        if (metadata == null) {
            // Before the session has sent metadata, the queue's current item is used. If that is
            // missing too, no notification is built.
            metadata = currentItemMetadata();
        }
        if (metadata == null || playbackState == null) {
            return null;
        }
        MediaDescriptionCompat description = metadata.getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);
        // Collects the indexes of the actions shown in the compact view. Previous, play/pause and
        // next give [0, 1, 2]; with only next allowed, play is 0 and next is 1, giving [0, 1]. The
        // stop-casting action is added after these and never joins the list.
        List<Integer> compactActions = new ArrayList<>();
        int actionCount = 0;

        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white, service.getString(R.string.label_previous), previousIntent);
            compactActions.add(actionCount++);
        }

        // Any state other than PLAYING, such as paused or buffering, shows the play button.
        boolean playing = playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
        if (playing) {
            builder.addAction(R.drawable.ic_pause_white, service.getString(R.string.label_pause), pauseIntent);
        } else {
            builder.addAction(R.drawable.ic_play_arrow_white, service.getString(R.string.label_play), playIntent);
        }
        compactActions.add(actionCount++);

        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white, service.getString(R.string.label_next), nextIntent);
            compactActions.add(actionCount++);
        }

        Bundle extras = controller.getExtras();
        String castName = extras == null ? null : extras.getString(CAST_NAME);
        if (castName != null) {
            builder.setSubText(service.getString(R.string.casting_to_device, castName));
            builder.addAction(R.drawable.ic_media_stop_casting, service.getString(R.string.label_stop_casting), stopCastIntent);
        }

        int[] compactView = new int[compactActions.size()];
        for (int i = 0; i < compactView.length; i++) {
            compactView[i] = compactActions.get(i);
        }

        // The cancel button and swiping the notification away both send a media STOP.
        // setOngoing(playing) lets the user dismiss the notification only while it is not playing.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(compactView)
                        .setMediaSession(sessionToken)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(stopIntent))
                .setDeleteIntent(stopIntent)
                .setSmallIcon(R.drawable.ic_media_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(playing)
                .setShowWhen(false)
                .setContentIntent(controller.getSessionActivity())
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle());

        // Art is taken from the description's bitmap first, then from the cached icon for its URI.
        // Otherwise a download starts and the notification is posted without art for now.
        Bitmap art = description.getIconBitmap();
        if (art == null && description.getIconUri() != null) {
            final String artUrl = description.getIconUri().toString();
            art = AlbumArtCache.getInstance().getIconImage(artUrl);
            if (art == null) {
                AlbumArtCache.getInstance().fetch(artUrl, new AlbumArtCache.FetchListener() {
                    @Override
                    public void onFetched(String url, Bitmap bitmap, Bitmap icon) {
                        // Still the same item: show its art now that it is here.
                        MediaDescriptionCompat current = metadata == null ? null : metadata.getDescription();
                        // The art is applied only while the notification is started and the
                        // current metadata still points to the same URL. A result for an earlier
                        // item is dropped here but stays in the cache.
                        if (started && current != null && current.getIconUri() != null
                                && artUrl.equals(current.getIconUri().toString())) {
                            updateNotification();
                        }
                    }
                });
            }
        }
        if (art != null) {
            builder.setLargeIcon(art);
        }

        return builder.build();
    }
}
