/*
 * Runs the app's player end to end under Robolectric. Each test starts the logged-in app, stores a
 * bookmark through the backend API, opens MediaPlayerActivity as the watch flow does, and then
 * drives its buttons while it polls the playback singletons and the activity's media session. The
 * current Playback is read from PlaybackManager at every check, because casting swaps it between
 * LocalPlayback and CastPlayback. Reports and notifications are checked through the backend store
 * and Robolectric's NotificationManager shadow. The playback and Cast singletons outlive each
 * test, so the @After step ends any cast session and stops playback before the next test starts
 * the app again.
 */
package tv.galderel.vod.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galderel.vod.AppTestSupport.backend;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tv.galderel.vod.MainActivity;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.mediaplayer.playback.CastPlayback;
import tv.galderel.vod.mediaplayer.playback.LocalPlayback;
import tv.galderel.vod.mediaplayer.playback.Playback;
import tv.galderel.vod.mediaplayer.playback.PlaybackManager;
import tv.galderel.vod.mediaplayer.playback.QueueManager;
import tv.galderel.vod.mediaplayer.ui.MediaPlayerActivity;
import tv.galderel.vod.mediaplayer.utils.AssetHelper;
import tv.galderel.vod.utilities.Helper;
import tv.telkomone.vod.R;

/**
 * The app's media player: an asset played in MediaPlayerActivity through LocalPlayback (the player
 * SDK's stand-in engine) with its controls, queue, reports to the backend replacement and
 * notification, and cast to the stand-in receiver and back. Playback starts behind the licence
 * check (which refuses, its server stand-in always refuses), where Helper.watchOnline takes over.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SessionShadows.Session.class, SessionShadows.Controller.class, SessionShadows.TransportControls.class})
public class MediaPlayerTest {

    // Asset id of the movie that the single-asset tests play; reported() also matches backend
    // events against it.
    private static final int MOVIE = 102;

    private MainActivity app;
    private MediaPlayerActivity player;

    private static Playback playback() {
        return PlaybackManager.getInstance().getPlayback();
    }

    // Checks the engine-side state, which can change before the session publishes it, so tests
    // about the on-screen controls wait on sessionState() separately.
    private static boolean state(int state) {
        return playback().getState() == state;
    }

    // The state as MainActivity's media controller sees it, that is what the session last
    // published, not the Playback's own state.
    private PlaybackStateCompat sessionState() {
        return MediaControllerCompat.getMediaController(app).getPlaybackState();
    }

    private static String current() {
        // The queue tests compare this with Playback.getCurrentMediaId() to show that the queue
        // and the engine point at the same item.
        return QueueManager.getInstance().getCurrentQueueItem().getDescription().getMediaId();
    }

    private static void bookmark(int assetId, double seconds) {
        // Blocks on the first emission so the bookmark is stored before the player asks for it;
        // for example, 600 s leads the transport test to expect a start between 600000 and 605000
        // ms.
        DeodApiClient.getApiInterface().setBookmark(null, assetId, "main", seconds, "pause").toBlocking().first();
    }

    /** Plays the movie from a bookmark (seconds). */
    private void watchMovie(double bookmark) throws Exception {
        // 6420000 ms is 6420 s, which the first test expects to see as "1:47:00" in the duration
        // view; the length is registered before watch() so it is in place when the player opens
        // the URL.
        String url = backend().baseUrl() + "media/" + MOVIE + "/main/clip.mp4";
        MediaTestSupport.mediaLength(url, 6420000);
        bookmark(MOVIE, bookmark);
        watch(MediaTestSupport.asset(MOVIE));
        assertTrue("playing", waitFor(() -> state(PlaybackStateCompat.STATE_PLAYING), 20000));
    }

    /** Plays the asset's main video as the watch button does once the licence check has passed. */
    private void watch(Asset asset) {
        AssetVideo video = ComponentFactory.getInstance().getStreamVideo(true, asset, "main");
        Helper.watchOnline(video, app);
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the shadow and the activity is built from it by hand; player must be set this way
        // before text() or click() are used.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        player = Robolectric.buildActivity(MediaPlayerActivity.class, started).setup().get();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        View view = player.findViewById(id);
        // performClick fires the listener even on a hidden view, so visibility is asserted first
        // to catch controls that the UI has hidden.
        assertEquals("button shown", View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    private static List<Notification> notifications() {
        // Only notifications still posted count, so a cancelled one drops out, which the queue
        // test relies on to see the media notification go.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Before
    public void startApp() throws Exception {
        app = MediaTestSupport.startApp();
    }

    @After
    public void stopPlayback() {
        // The Cast context and PlaybackManager are process-wide singletons, so an open cast
        // session or a running playback would otherwise carry into the next test; the true
        // argument also asks the receiver to stop.
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().endCurrentSession(true);
        PlaybackManager.getInstance().handleStopRequest(null);
    }

    @Test
    public void playsAssetInPlayerActivityWithReportsAndNotification() throws Exception {
        List<JsonObject> events = backend().store().playerEvents;
        // Events stored before this test are skipped by taking subList(reports, size) in the
        // checks below, since the store's list is shared.
        int reports = events.size();
        watchMovie(0);
        assertTrue(playback() instanceof LocalPlayback);
        assertEquals(Playback.PlaybackMediaType.VIDEO, playback().getMediaType());
        // the picture goes into the player screen's frame, its controls follow the session
        assertEquals(1, ((ViewGroup) player.findViewById(R.id.playerFrame)).getChildCount());
        assertTrue(waitFor(() -> sessionState().getState() == PlaybackStateCompat.STATE_PLAYING, 30000));
        assertEquals(View.VISIBLE, player.findViewById(R.id.playPauseButton).getVisibility());
        // A single movie has no next item, so the next button stays INVISIBLE rather than shown.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.nextButton).getVisibility());
        assertEquals("Iron Orchard", text(R.id.titleView));
        assertTrue(waitFor(() -> "1:47:00".equals(text(R.id.durationView)), 30000));
        assertEquals(View.VISIBLE, player.findViewById(R.id.forwardButton).getVisibility());

        // the session's reports reach the backend
        assertTrue("play reported", waitFor(() -> reported(events.subList(reports, events.size()), "android-local", "play"), 30000));

        List<Notification> shown = notifications();
        // One notification for the one playing session.
        assertEquals(1, shown.size());
        assertEquals("Iron Orchard", shadowOf(shown.get(0)).getContentTitle());

        click(R.id.playPauseButton);
        // The button reaches the session through transport controls, which SessionShadows posts to
        // the session's handler, so the pause is waited for rather than asserted at once.
        assertTrue("paused", waitFor(() -> state(PlaybackStateCompat.STATE_PAUSED), 30000));
        assertTrue("pause reported", waitFor(() -> reported(events.subList(reports, events.size()), "android-local", "paused"), 30000));
    }

    /** Whether the backend got a player event of the movie from this player in this state. */
    private static boolean reported(List<JsonObject> events, String source, String state) {
        // Every event is expected to carry source, eventName and assetId; the source tells local
        // playback ("android-local") from cast playback ("android-remote").
        return events.stream().anyMatch(e -> source.equals(e.get("source").getAsString())
                && state.equals(e.get("eventName").getAsString()) && e.get("assetId").getAsInt() == MOVIE);
    }

    /** Registers the season's episodes as a playlist, as the season screen does. */
    private static Asset season(int id) {
        Asset season = MediaTestSupport.asset(id);
        season.childs = MediaTestSupport.children(id);
        // Registering the season with its children lets the player build a queue from them when an
        // episode is watched.
        AssetHelper.addAssetTree(season);
        return season;
    }

    @Test
    public void queueSkipsBothWaysAndAdvancesToTheEnd() throws Exception {
        Asset season = season(211);
        for (Asset episode : season.childs) {
            // 8000 ms per episode keeps each one short enough to play to its end within the 30 s
            // waits below.
            MediaTestSupport.mediaLength(backend().baseUrl() + "media/" + episode.id + "/main/clip.mp4", 8000);
            bookmark(episode.id, 0);
        }
        watch(season.childs.get(0));
        // Media ids that the queue builds for the season's first two children.
        String first = "__BY_PLAYLIST__/season-211|main-2111", second = "__BY_PLAYLIST__/season-211|main-2112";
        assertTrue(waitFor(() -> state(PlaybackStateCompat.STATE_PLAYING), 20000));
        assertEquals(first, current());
        assertEquals(first, playback().getCurrentMediaId());
        long actions = sessionState().getActions();
        // At the first item the session offers skip-to-next but not skip-to-previous.
        assertTrue((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);
        assertEquals(0, actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

        click(R.id.nextButton);
        // 60 s, since a skip opens and prepares another source before it plays.
        assertTrue(waitFor(() -> second.equals(playback().getCurrentMediaId()) && state(PlaybackStateCompat.STATE_PLAYING), 60000));
        assertEquals(second, current());
        assertTrue(waitFor(() -> player.findViewById(R.id.previousButton).getVisibility() == View.VISIBLE, 30000));
        // The second item is the last, so the next button hides once it plays.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.nextButton).getVisibility());

        click(R.id.previousButton);
        // Back at the first episode, which the following wait lets run through its 8 s.
        assertTrue(waitFor(() -> first.equals(playback().getCurrentMediaId()) && state(PlaybackStateCompat.STATE_PLAYING), 60000));

        // played to its end, the first episode hands over to the second, whose end stops the queue
        assertTrue("advanced", waitFor(() -> second.equals(playback().getCurrentMediaId()) && state(PlaybackStateCompat.STATE_PLAYING), 30000));
        // After the second episode's 8 s nothing is left in the queue, so playback stops while the
        // queue still points at the second item.
        assertTrue("stopped at the end", waitFor(() -> state(PlaybackStateCompat.STATE_STOPPED), 30000));
        assertEquals(second, current());
        // Stopping at the end removes the media notification.
        assertTrue("notification gone", waitFor(() -> notifications().isEmpty(), 30000));
    }

    @Test
    public void skipNextOverlayShowsInTheEpisodesNextWindowAndSkips() throws Exception {
        Asset season = season(211);
        for (Asset episode : season.childs) {
            // episode.duration is in seconds and engine lengths are in ms, hence the factor of
            // 1000.
            MediaTestSupport.mediaLength(backend().baseUrl() + "media/" + episode.id + "/main/clip.mp4", episode.duration * 1000);
        }
        bookmark(2111, 1482); // the catalogue's next window of the first episode: 1480-1500 s
        bookmark(2112, 0);
        watch(season.childs.get(0));
        // Resuming at 1482 s starts playback inside the 1480-1500 s window, so the overlay is
        // expected without playing through to it.
        assertTrue("overlay shown", waitFor(() -> player.findViewById(R.id.skipNextContainer).getVisibility() == View.VISIBLE, 20000));
        assertEquals("Low Water", text(R.id.skipNextButton));
        click(R.id.skipNextButton);
        assertTrue(waitFor(() -> "__BY_PLAYLIST__/season-211|main-2112".equals(playback().getCurrentMediaId()) && state(PlaybackStateCompat.STATE_PLAYING), 20000));
    }

    @Test
    public void transportResumesSeeksPausesAndPlays() throws Exception {
        watchMovie(600);
        long start = playback().getCurrentPosition();
        // The 5 s margin allows for playing time between the resume and this read.
        assertTrue("resumed at the bookmark: " + start, start >= 600000 && start < 605000);

        // +30 s while playing: paused for the seek, then played on
        click(R.id.forwardButton);
        // The check is >= because playback goes on running after the seek.
        assertTrue(waitFor(() -> playback().getCurrentPosition() >= start + 30000, 30000));
        assertTrue(waitFor(() -> state(PlaybackStateCompat.STATE_PLAYING), 30000));
        // the button pauses or plays as the session's state says, which follows the player's
        assertTrue(waitFor(() -> sessionState().getState() == PlaybackStateCompat.STATE_PLAYING, 30000));

        click(R.id.playPauseButton);
        assertTrue(waitFor(() -> state(PlaybackStateCompat.STATE_PAUSED), 30000));
        // While paused, the session offers play but not pause.
        assertTrue(waitFor(() -> (sessionState().getActions() & PlaybackStateCompat.ACTION_PLAY) != 0, 30000));
        assertEquals(0, sessionState().getActions() & PlaybackStateCompat.ACTION_PAUSE);
        long paused = playback().getCurrentPosition();

        // seeks while paused stay paused: -30 s, the seek bar let go at 10 s, -30 s stops at 0
        click(R.id.rewindButton);
        // Exact equality holds because a paused player does not advance; the position is at least
        // 630 s here (600 + 30), so -30 s stays above zero.
        assertTrue(waitFor(() -> playback().getCurrentPosition() == paused - 30000, 30000));
        SeekBar bar = player.findViewById(R.id.positionSlider);
        bar.setProgress(10000);
        // setProgress alone only moves the bar; the activity seeks when the touch ends, so
        // onStopTrackingTouch is called as a finger lift would call it.
        player.onStopTrackingTouch(bar);
        assertTrue(waitFor(() -> playback().getCurrentPosition() == 10000, 30000));
        click(R.id.rewindButton);
        // 10000 - 30000 = -20000 ms, and the expected result is 0, not a negative position.
        assertTrue(waitFor(() -> playback().getCurrentPosition() == 0, 30000));
        // The condition never holds, so this only lets 500 ms pass (its result is ignored) before
        // the state is checked to be still paused.
        waitFor(() -> false, 500);
        assertTrue(state(PlaybackStateCompat.STATE_PAUSED));
        assertEquals(0, playback().getCurrentPosition());

        click(R.id.playPauseButton);
        // A position above 0 shows playback moving again from the start.
        assertTrue(waitFor(() -> state(PlaybackStateCompat.STATE_PLAYING) && playback().getCurrentPosition() > 0, 30000));
        assertTrue(waitFor(() -> (sessionState().getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0, 30000));
    }

    @Test
    public void captionsOffRemovesTheShownSubtitle() throws Exception {
        // the engine shows a caption 1 s into the movie
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // A 60000 ms movie in which the event at 1000 ms calls the timed-text listener that the
        // engine set on the MediaPlayer, read from MediaPlayer's own field by reflection, as a
        // real caption would arrive.
        media.scheduleEventAtOffset(1000, (mp, shadow) -> ReflectionHelpers.<MediaPlayer.OnTimedTextListener>getField(mp, "mOnTimedTextListener")
                .onTimedText(mp, new TimedText("Who goes there?", null)));
        // The info is registered under the same data source the player will open, instead of
        // through mediaLength, so the scheduled event comes with it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend().baseUrl() + "media/" + MOVIE + "/main/clip.mp4"), media);
        bookmark(MOVIE, 0);
        watch(MediaTestSupport.asset(MOVIE));
        View frame = player.findViewById(R.id.playerFrame);
        assertTrue("caption shown", waitFor(() -> texts(frame).contains("Who goes there?"), 20000));

        // "Off", first in the captions sheet of the "more" menu
        click(R.id.moreButton);
        // Called directly, as the sheet's selection would call it.
        player.onItemSelected("captions", 0);
        // Checked with no wait, so the caption must be removed within onItemSelected itself.
        assertFalse("caption gone", texts(frame).contains("Who goes there?"));
    }

    @Test
    public void castsToReceiverAndBack() throws Exception {
        watchMovie(0);
        // More than 3 s of playback gives a nonzero position to hand over to the receiver.
        assertTrue(waitFor(() -> playback().getCurrentPosition() > 3000, 30000));

        // the Cast button shows for a cast-enabled item; its chooser selects the receiver's route
        assertTrue(waitFor(() -> player.findViewById(R.id.castButton).getVisibility() == View.VISIBLE, 30000));
        CastContext cast = CastContext.getSharedInstance(player);
        MediaRouter router = MediaRouter.getInstance(player);
        MediaRouter.RouteInfo receiver = null;
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            // If several routes match the Cast selector, the last one found is selected.
            if (route.matchesSelector(cast.getMergedSelector())) {
                receiver = route;
            }
        }
        assertNotNull(receiver);
        long localPosition = playback().getCurrentPosition();
        receiver.select();
        // Asserted at once: selecting the route swaps the Playback synchronously.
        assertTrue(playback() instanceof CastPlayback);
        RemoteMediaClient remote = cast.getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        assertTrue("loaded on the receiver", waitFor(() -> remote.getMediaInfo() != null, 30000));
        // The cast playback starts no earlier than where the local one was.
        assertTrue("resumed at " + localPosition, playback().getCurrentPosition() >= localPosition);
        assertTrue(waitFor(() -> state(PlaybackStateCompat.STATE_PLAYING) && playback().getCurrentPosition() > localPosition + 3000, 30000));
        // No subList here; the "android-remote" source tells these reports apart from the local
        // ones sent earlier in this test.
        List<JsonObject> events = backend().store().playerEvents;
        assertTrue("remote play reported", waitFor(() -> reported(events, "android-remote", "play"), 30000));

        assertTrue(waitFor(() -> "Casting to Stand-in Cast receiver".equals(text(R.id.castTitleView)), 30000));

        // "Stop casting" in the notification: back to the local player, paused where the receiver was
        Notification notification = notifications().get(0);
        assertEquals("Casting to Stand-in Cast receiver", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        Notification.Action stop = null;
        for (Notification.Action action : notification.actions) {
            if ("Stop casting".contentEquals(action.title)) {
                stop = action;
            }
        }
        assertNotNull(stop);
        long castPosition = playback().getCurrentPosition();
        // Robolectric does not deliver a notification action's PendingIntent, so the intent it
        // wraps is handed to the bound MediaService's onStartCommand directly.
        MediaTestSupport.service.onStartCommand(shadowOf(stop.actionIntent).getSavedIntent(), 0, 1);
        assertTrue(playback() instanceof LocalPlayback);
        // Local again within 1 s of where the receiver was.
        assertTrue("local again, paused at " + castPosition, waitFor(() -> state(PlaybackStateCompat.STATE_PAUSED)
                && Math.abs(playback().getCurrentPosition() - castPosition) < 1000, 20000));
        // After 500 ms the state is checked again to show that the local player does not start by
        // itself.
        waitFor(() -> false, 500);
        assertTrue(state(PlaybackStateCompat.STATE_PAUSED));
    }
}
