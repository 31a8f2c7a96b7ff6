/*
 * Keeps the shared player running in the background as a foreground service, with a media
 * notification and a media session as its controls. onCreate takes the player and the current
 * session info from the SharedExoPlayer singleton, so both must already be set there before the
 * service starts. When the notification is posted, the notification listener promotes the service
 * to the foreground, and when the notification is cancelled, it stops the service. The media
 * session connector sends session commands to the same player. Teardown detaches both from the
 * player, and removing the task also releases the shared player.
 */
package tv.galderel.vod.exoplayer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import tv.telkomone.vod.R;

public class AudioPlayerService extends Service {

    private static final String TAG = AudioPlayerService.class.getSimpleName();
    private SimpleExoPlayer player;
    private PlayerNotificationManager notificationManager;
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;

    @Override
    public void onCreate() {
        super.onCreate();

        // The player belongs to SharedExoPlayer; this service attaches to it but never creates it.
        player = SharedExoPlayer.getInstance().getPlayer();
        // Kept so the anonymous queue navigator below can load resources through the service.
        Service service = this;

        // Requires getSessionInfo() and its assetVideo to be non-null. The id and title are
        // captured once as final locals, so later changes to the shared session do not reach the
        // notification or the session until the service is created again.
        final String mediaId = new Integer(SharedExoPlayer.getInstance().getSessionInfo().assetVideo.id).toString();
        final String title = SharedExoPlayer.getInstance().getSessionInfo().assetVideo.asset.title;

        // Uses notification id 1 on channel "playback_channel", and the channel takes its name
        // from the app-name string. The adapter supplies only a title: a null content intent means
        // tapping the notification launches nothing, and it gives no large icon or content text.
        PlayerNotificationManager.Builder builder =
                new PlayerNotificationManager.Builder(
                        this,
                        1,
                        "playback_channel").setChannelNameResourceId(
                        R.string.app_name).setMediaDescriptionAdapter(
                        new PlayerNotificationManager.MediaDescriptionAdapter() {

                            @Override
                            public String getCurrentContentTitle(Player player) {
                                return title;
                            }

                            @Override
                            @Nullable
                            public PendingIntent createCurrentContentIntent(Player player) {
                                return null;
                            }

                            @Override
                            @Nullable
                            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                                return null;
                            }

                            @Override
                            @Nullable
                            public String getCurrentContentText(Player player) {
                                return null;
                            }
                        });

        builder.setNotificationListener(new PlayerNotificationManager.NotificationListener() {

            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                Log.d(TAG, "Player Notification Started");
                // This runs on every post, including updates, so the service stays in the
                // foreground while the notification exists.
                startForeground(notificationId, notification);
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                Log.d(TAG, "Player Notification Stopped");
                // Removing the notification ends the service, which leads to onDestroy.
                stopSelf();
            }
        });
        notificationManager = builder.build();

        // Of the actions configured here, only play/pause is enabled.
        notificationManager.setUseNextAction(false);
        notificationManager.setUsePreviousAction(false);
        notificationManager.setUsePlayPauseActions(true);
        notificationManager.setUseFastForwardAction(false);
        notificationManager.setUseRewindAction(false);
        notificationManager.setUseStopAction(false);
        // Attaching the player makes the manager post or cancel the notification as the player
        // state changes, which drives the listener above.
        notificationManager.setPlayer(player);

        mediaSession = new MediaSessionCompat(this, "audio_demo");
        mediaSession.setActive(true);
        // Links the notification to the session, so media controls from the notification go
        // through the session.
        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // The navigator calls this for each timeline window. The index is ignored, so every item
        // gets the same id, title and logo.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int i) {
                Bundle extras = new Bundle();
                // Throws ClassCastException if the drawable is not a BitmapDrawable.
                Bitmap icon = ((BitmapDrawable) service.getResources().getDrawable(R.drawable.exo_splash_logo)).getBitmap();

                extras.putParcelable(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, icon);
                extras.putParcelable(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, icon);

                MediaDescriptionCompat descriptionCompat = new MediaDescriptionCompat.Builder()
                        .setMediaId(mediaId)
                        .setIconBitmap(icon)
                        .setTitle(title)
                        .setDescription(null)
                        .setExtras(extras)
                        .build();

                return descriptionCompat;
            }
        });

        // The player is attached last, after the queue navigator is in place, so the navigator
        // supplies the session's queue descriptions.
        mediaSessionConnector.setPlayer(player);
    }

    @Override
    public void onDestroy() {
        // Releases the service's own session and listeners only; the shared player stays alive in
        // SharedExoPlayer.
        mediaSession.release();
        mediaSessionConnector.setPlayer(null);

        notificationManager.setPlayer(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it. Recreating it would require
        // SharedExoPlayer to hold session info again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Tears down the same things as onDestroy, and also releases the shared player so playback
        // ends along with the task.
        mediaSession.release();
        mediaSessionConnector.setPlayer(null);
        notificationManager.setPlayer(null);
        SharedExoPlayer.getInstance().release();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
