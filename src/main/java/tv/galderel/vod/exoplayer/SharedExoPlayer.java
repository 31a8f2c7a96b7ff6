package tv.galderel.vod.exoplayer;

import android.content.Context;
import android.content.Intent;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;

import tv.galderel.vod.data.models.api.SessionInfo;

/**
 * The one audio player of the app. It outlives the audio screen, so the stream keeps playing in
 * the background under AudioPlayerService's notification, and a screen opened again for the same
 * stream takes the running player over.
 */
public class SharedExoPlayer {

    private static SharedExoPlayer instance;

    private Context context;
    private SimpleExoPlayer player;
    private SessionInfo sessionInfo;

    public static synchronized SharedExoPlayer getInstance() {
        if (instance == null) {
            instance = new SharedExoPlayer();
        }
        return instance;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }

    /**
     * The session of the stream the player plays; null when there is no player.
     */
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Releases any running player, then plays the session's stream (assetVideo.streamUrl) in a new
     * one and starts AudioPlayerService for it.
     */
    public SimpleExoPlayer createPlayer(Context context, SessionInfo sessionInfo) {
        release();

        this.context = context.getApplicationContext();
        this.sessionInfo = sessionInfo;

        player = new SimpleExoPlayer.Builder(this.context).build();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(), true);
        player.setHandleAudioBecomingNoisy(true);
        player.setMediaItem(MediaItem.fromUri(sessionInfo.assetVideo.streamUrl));
        player.prepare();
        player.setPlayWhenReady(true);

        this.context.startService(new Intent(this.context, AudioPlayerService.class));

        return player;
    }

    /**
     * Stops the background service and releases the player; nothing to do when there is none.
     */
    public void release() {
        if (player != null) {
            context.stopService(new Intent(context, AudioPlayerService.class));
            player.release();
            player = null;
            sessionInfo = null;
        }
    }
}
