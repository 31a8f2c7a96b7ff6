/*
 * Robolectric tests of HSSPlayerActivity, started the way the app starts it: an intent carrying a
 * SessionInfo from AuthMgr and a downloadId. Static helpers log in the demo user, fetch a session
 * with its stream video attached, register a length for the stream URL with ShadowMediaPlayer,
 * launch the activity through an ActivityController and read its HSSPlayer from the player view.
 * mediaLength is called before play for each stream that should play; the asset 105 test launches
 * without it and expects the player to close. The tests then check position, bookmarks,
 * keep-alives and player events recorded by the test backend, and that the player closes at the
 * end, on a stream error or on roaming.
 */
package tv.galderel.vod.hssPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.views.HSSPlayerView;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.DeodApplication;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.auth.SecurityMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * HSSPlayerActivity on the SDK's player and its stand-in engine (MediaPlayer, which Robolectric
 * only emulates: each URL gets a length), started with a session of the backend replacement as
 * the app's player screen would start it.
 */
@RunWith(RobolectricTestRunner.class)
public class HSSPlayerActivityTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Calling backend() once before any test makes the test backend exist before any app
        // start.
        AppTestSupport.backend();
    }

    /**
     * Starts the app and logs in the demo account, waiting up to 15 s for the login and 30 s for
     * HOME, so callers get an activity already on the home screen.
     */
    public static MainActivity startLoggedIn() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        AuthMgr.getInstance().login(null, "demo@demo.example", "demo1234");
        assertTrue("logged in", waitFor(AuthMgr::isLoggedIn, 15000));
        assertTrue("home after login", waitFor(() -> ScreenMgr.getCurrentScreen() != null
                && ScreenMgr.getCurrentScreen().type == ScreenMgr.Type.HOME, 30000));
        return activity;
    }

    /** The app's session for the main video of an asset, with the asset video it plays. */
    public static SessionInfo session(int assetId) {
        SessionInfo[] got = new SessionInfo[1];
        // The session arrives through a callback, so a one-element array carries it out of the
        // lambda and is polled for up to 15 s.
        AuthMgr.getInstance().getSessionInfo(assetId, "main", s -> got[0] = s);
        assertTrue("session", waitFor(() -> got[0] != null, 15000));
        Asset asset = DeodApiClient.getApiInterface().getAsset(assetId, null, null, null, null).toBlocking().first().result;
        // The asset is fetched with a blocking call, and its main stream video is set on the
        // session, so the tests can read streamUrl and the asset name.
        got[0].assetVideo = ComponentFactory.getInstance().getStreamVideo(true, asset, "main");
        return got[0];
    }

    /** The host's MediaPlayer plays nothing: Robolectric's needs the length of each source. */
    public static void mediaLength(String url, long ms) {
        // The length is in milliseconds and cast to int; the second MediaInfo argument is the
        // preparation delay, 0 here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
    }

    public static ActivityController<HSSPlayerActivity> play(Context context, SessionInfo session, long downloadId) {
        // The session extra is added only when one is given, and the tests here always pass -1 as
        // downloadId; setup() runs the activity through create, start and resume.
        Intent intent = new Intent(context, HSSPlayerActivity.class).putExtra("downloadId", downloadId);
        if (session != null) {
            intent.putExtra("SessionInfo", session);
        }
        return Robolectric.buildActivity(HSSPlayerActivity.class, intent).setup();
    }

    public static HSSPlayer player(HSSPlayerActivity activity) {
        return ((HSSPlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    @Test
    public void sdkLicenceRefusalIsRecordedAndPlayShowsTheLicenceError() throws Exception {
        MainActivity activity = AppTestSupport.startApp();
        DeodApplication app = (DeodApplication) activity.getApplication();
        // At app start the SDK licence check records a non-zero error code, checked to be 2, and
        // leaves hssReady false.
        assertTrue("licence checked", waitFor(() -> app.hssErrorCode != 0, 10000));
        assertFalse(app.hssReady);
        assertEquals(2, app.hssErrorCode);

        Asset asset = DeodApiClient.getApiInterface().getAsset(105, null, null, null, null).toBlocking().first().result;
        Helper.checkLicenseAndPlay(activity, ComponentFactory.getInstance().getStreamVideo(false, asset, "main"));
        // A short idle lets the dialog appear; checkLicenseAndPlay must show the licence error and
        // start no player activity.
        waitFor(() -> false, 300);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("No valid license was found. You won't be able to use HSS features"));
        assertNull("no player started", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void streamStartsAtItsBookmarkReportsPositionsAndClosesAtTheEnd() throws Exception {
        MainActivity app = startLoggedIn();
        SessionInfo session = session(101);
        // seekTime is in seconds and start is its value in milliseconds. The stream is made 40 s
        // longer than the bookmark: a bookmark at 100 s gives a length of 140 000 ms.
        long start = (long) session.seekTime * 1000;
        assertTrue("a bookmark to resume", start > 0);
        mediaLength(session.assetVideo.streamUrl, start + 40000);

        ActivityController<HSSPlayerActivity> controller = play(app, session, -1);
        HSSPlayerActivity activity = controller.get();
        try {
            assertTrue("playing", waitFor(() -> player(activity) != null && player(activity).isPlaying(), 5000));
            // Playback resumes from the bookmark, so the position is never below start.
            assertTrue("from the bookmark", player(activity).getPosition() >= start);
            assertEquals(session.assetVideo.asset.name, texts(activity.findViewById(R.id.txtAssetTitle)).get(0));

            // a "play" bookmark goes out every ~31 s of playing
            waitFor(() -> false, 32000);
            // After 32 s of play, the bookmark on the backend must be at least 29 s past start,
            // which leaves slack for start-up.
            assertTrue("play bookmark", session(101).seekTime >= start / 1000 + 29);

            // the end closes the player (no next asset for a film); leaving it sends "pause"
            assertTrue("closed at the end", waitFor(activity::isFinishing, 12000));
            // Pausing the controller sends a pause bookmark near the end of the 40 s stream, at
            // least 39 s past start.
            controller.pause();
            waitFor(() -> false, 1500);
            assertTrue("pause bookmark", session(101).seekTime >= start / 1000 + 39);
        } finally {
            // The bookmark is reset to start, so later calls of session(101) see the same resume
            // point.
            DeodApiClient.getApiInterface().setBookmark(null, 101, "main", start / 1000, "pause").toBlocking().first();
        }
    }

    @Test
    public void nearTheEndTheNextEpisodeCountsDownAndOpens() throws Exception {
        MainActivity app = startLoggedIn();
        SessionInfo session = session(2111);
        long start = (long) session.seekTime * 1000;
        // Asset 2111 is an episode with a next one, and its 20 s stream brings the end close
        // enough for the up-next bar to show.
        mediaLength(session.assetVideo.streamUrl, start + 20000);

        HSSPlayerActivity activity = play(app, session, -1).get();
        assertTrue("next bar", waitFor(() -> activity.findViewById(R.id.lblSubtitle).isShown(), 10000));
        assertEquals("Low Water", texts(activity.findViewById(R.id.lblSubtitle)).get(0));
        String countdown = texts(activity.findViewById(R.id.lblTitle)).get(0);
        // The countdown must read between 10 and 15 s.
        assertTrue(countdown, countdown.matches("Up next in 1[0-5] s"));

        // at the end of the countdown the app's player screen opens the next episode (and, the SDK
        // being unlicensed, shows the licence error) in place of this player
        assertTrue("next opened", waitFor(activity::isFinishing, 16000));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("No valid license was found. You won't be able to use HSS features"));
    }

    @Test
    public void remoteKeysSeekAMinuteWithinTheVideo() throws Exception {
        MainActivity app = startLoggedIn();
        SessionInfo session = session(101);
        long start = (long) session.seekTime * 1000;
        // The stream ends 30 s after the bookmark.
        mediaLength(session.assetVideo.streamUrl, start + 30000);
        HSSPlayerActivity activity = play(app, session, -1).get();
        assertTrue("playing", waitFor(() -> player(activity).isPlaying(), 5000));
        HSSPlayer player = player(activity);

        long before = player.getPosition();
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        // Left seeks 60 s back, within 500 ms; this holds only when the starting position is at
        // least 60 000 ms.
        assertTrue("a minute back", Math.abs(player.getPosition() - (before - 60000)) < 500);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue("a minute on", Math.abs(player.getPosition() - before) < 500);
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        // After the first right returns to before, a second one would go past the end, so the
        // position is held at the stream length, start + 30000.
        assertEquals("not past the end", start + 30000, player.getPosition());
    }

    /** Plays the asset's stream, a minute long from its bookmark, and returns its session. */
    static ActivityController<HSSPlayerActivity> playAMinute(MainActivity app, SessionInfo session) throws Exception {
        // The stream is made one minute longer than the bookmark before launching, and the
        // controller is returned so callers can drive pause and resume.
        mediaLength(session.assetVideo.streamUrl, (long) session.seekTime * 1000 + 60000);
        return play(app, session, -1);
    }

    @Test
    public void playingStreamIsKeptAliveAtTheBackend() throws Exception {
        MainActivity app = startLoggedIn();
        List<String> keepAlives = AppTestSupport.backend().store().keepAlives;
        int before = keepAlives.size();
        ActivityController<HSSPlayerActivity> player = playAMinute(app, session(102));
        // one about every 11 s, for the stream's path
        assertTrue("kept alive", waitFor(() -> keepAlives.subList(before, keepAlives.size()).contains("102/main/clip.mp4"), 20000));
        // and again once the player comes back from a pause
        player.pause().resume();
        int resumed = keepAlives.size();
        // Again only entries added after the resume count.
        assertTrue("kept alive after resume", waitFor(() -> keepAlives.subList(resumed, keepAlives.size()).contains("102/main/clip.mp4"), 20000));
    }

    @Test
    public void playerEventsReachTheBackend() throws Exception {
        MainActivity app = startLoggedIn();
        List<JsonObject> events = AppTestSupport.backend().store().playerEvents;
        int before = events.size();
        SessionInfo session = session(102);
        playAMinute(app, session);
        // The play event must carry asset 102 and the sessionId of the session this test fetched.
        assertTrue("play reported", waitFor(() -> events.subList(before, events.size()).stream().anyMatch(e -> "play".equals(e.get("eventName").getAsString())
                && e.get("assetId").getAsInt() == 102 && session.sessionId.equals(e.get("sessionId").getAsString())), 10000));
    }

    static void key(HSSPlayerActivity activity, int code) {
        // The key goes straight to onKeyUp as an up event, and the main looper is then advanced
        // 100 ms so the seek is applied before positions are read.
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void streamTheEngineCannotOpenClosesThePlayer() throws Exception {
        MainActivity app = startLoggedIn();
        // No length is registered for asset 105's stream, so the engine cannot open it and the
        // activity must finish within 5 s.
        HSSPlayerActivity activity = play(app, session(105), -1).get();
        assertTrue("closed", waitFor(activity::isFinishing, 5000));
    }

    @Test
    public void roamingClosesThePlayer() throws Exception {
        MainActivity app = startLoggedIn();
        SessionInfo session = session(101);
        mediaLength(session.assetVideo.streamUrl, (long) session.seekTime * 1000 + 60000);
        HSSPlayerActivity activity = play(app, session, -1).get();
        assertTrue("playing", waitFor(() -> player(activity).isPlaying(), 5000));
        try {
            ServiceState roaming = new ServiceState();
            roaming.setRoaming(true);
            // A roaming ServiceState on the shadow TelephonyManager must close the player within 2
            // s and set SecurityMgr to roaming.
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(roaming);
            assertTrue("closed", waitFor(activity::isFinishing, 2000));
            assertTrue(SecurityMgr.getInstance().isRoaming());
        } finally {
            // The roaming flag is cleared even on failure, so it does not carry into later tests.
            SecurityMgr.getInstance().setRoaming(false);
        }
    }
}
