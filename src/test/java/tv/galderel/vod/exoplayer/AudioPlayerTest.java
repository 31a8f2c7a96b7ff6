/*
 * Plays audio assets from a local backend in ExoPlayerAudioActivity and checks the shared player,
 * its foreground notification and the title line. The session helper fetches session info through
 * AuthMgr and attaches the asset's stream video. The open helper then starts the activity with
 * that session as an intent extra. The started and stopped helpers drain Robolectric's queues of
 * service intents, looking for one class. The player lives in the SharedExoPlayer singleton across
 * activity instances, so it is released after each test. The second test serves now-playing JSON
 * from a local server and advances the main looper a minute at a time to drive the title refresh.
 */
package tv.galderel.vod.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galderel.vod.AppTestSupport.waitFor;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.mediaplayer.MediaTestSupport;
import tv.telkomone.vod.R;

/**
 * The audio player: an audio asset's stream from the backend replacement plays in
 * ExoPlayerAudioActivity on the shared player with AudioPlayerService's notification; the screen
 * opened again takes the running player over; its title follows the now-playing metadata.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPlayerTest {

    /** The session of the asset's main stream as the app fetches it, with the asset's video set on it. */
    private static SessionInfo session(int assetId) {
        // The one-element array lets the callback hand back the session; continuee must be true
        // for the stream to be allowed.
        SessionInfo[] info = new SessionInfo[1];
        AuthMgr.getInstance().getSessionInfo(assetId, "main", s -> info[0] = s);
        assertTrue("session info", waitFor(() -> info[0] != null, 10000));
        assertTrue(info[0].continuee);
        // The player's current media item is later compared with this video's stream URL.
        info[0].assetVideo = ComponentFactory.getInstance().getStreamVideo(true, MediaTestSupport.asset(assetId), "main");
        return info[0];
    }

    private static ActivityController<ExoPlayerAudioActivity> open(SessionInfo info) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerAudioActivity.class).putExtra("SessionInfo", info);
        return Robolectric.buildActivity(ExoPlayerAudioActivity.class, intent).setup();
    }

    private static String title(ActivityController<ExoPlayerAudioActivity> screen) {
        return ((TextView) screen.get().findViewById(R.id.exo_custom_title)).getText().toString();
    }

    private static boolean started(Class<?> service) {
        // Each call removes an intent from the queue, so intents of other services, and those
        // before a match, are consumed too.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean stopped(Class<?> service) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @After
    public void releasePlayer() {
        // Releasing the singleton's player keeps one test's playback out of the next.
        SharedExoPlayer.getInstance().release();
    }

    @Test
    public void playsStreamWithNotificationAndReusesSharedPlayer() throws Exception {
        MediaTestSupport.startApp();
        SessionInfo info = session(301);
        ActivityController<ExoPlayerAudioActivity> screen = open(info);
        SimpleExoPlayer player = SharedExoPlayer.getInstance().getPlayer();
        assertNotNull(player);
        assertTrue("plays the backend's stream", waitFor(player::isPlaying, 20000));
        assertEquals(info.assetVideo.streamUrl, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("Blue Hour Sessions", title(screen));

        // the player starts AudioPlayerService, which shows it in a foreground notification
        assertTrue("service started", started(AudioPlayerService.class));
        // Robolectric does not run a started service by itself, so it is built and started here to
        // read its foreground notification.
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().startCommand(0, 1).get();
        assertTrue(waitFor(() -> shadowOf(service).getLastForegroundNotification() != null, 5000));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Blue Hour Sessions", shadowOf(notification).getContentTitle());

        // the screen opened again for the same stream takes the running player over
        screen.pause().stop().destroy();
        ActivityController<ExoPlayerAudioActivity> again = open(info);
        assertSame(player, SharedExoPlayer.getInstance().getPlayer());
        assertSame(player, ((PlayerView) again.get().findViewById(R.id.exo_player_view)).getPlayer());
        // Either state is accepted because playback may have reached the end in the meantime.
        assertTrue(player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);
        again.pause().stop().destroy();

        // another stream gets a new player, the old one is released with its service
        ActivityController<ExoPlayerAudioActivity> radio = open(session(404));
        assertNotSame(player, SharedExoPlayer.getInstance().getPlayer());
        // The replaced player is released, which leaves it IDLE.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertTrue("service stopped", stopped(AudioPlayerService.class));
        assertEquals("Galderel Radio", title(radio));
    }

    @Test
    public void titleFollowsNowPlayingSongs() throws Exception {
        // The handler reads the first element on every request, so the test can change the body
        // between refreshes.
        String[] meta = {"{\"event\":\"song\",\"artist\":\"Nora Bell Trio\",\"title\":\"Blue Hour\"}"};
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/meta", exchange -> {
            byte[] body = meta[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MediaTestSupport.startApp();
            SessionInfo info = session(301);
            info.metaUrl = "http://localhost:" + server.getAddress().getPort() + "/meta";
            ActivityController<ExoPlayerAudioActivity> screen = open(info);
            // A song event with both fields shows as "artist - title".
            assertTrue(waitFor(() -> "Nora Bell Trio - Blue Hour".equals(title(screen)), 10000));

            // refreshed every minute: a song without artist, or anything but a song, shows the asset
            String[] next = {
                    "{\"event\":\"song\",\"artist\":\"\",\"title\":\"Jingle\"}", "Blue Hour Sessions",
                    "{\"event\":\"song\",\"artist\":\"Nora Bell Trio\"}", "Nora Bell Trio",
                    "{\"event\":\"talk\",\"artist\":\"Host\",\"title\":\"News\"}", "Blue Hour Sessions",
            };
            for (int i = 0; i < next.length; i += 2) {
                meta[0] = next[i];
                // idleFor moves the main looper's clock 60 seconds ahead, so the timed title
                // refresh runs. An empty artist, or an event other than a song, shows the asset
                // title; a song without a title shows the artist alone.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
                String expected = next[i + 1];
                assertTrue(expected, waitFor(() -> expected.equals(title(screen)), 10000));
            }
        } finally {
            server.stop(0);
        }
    }
}
