package tv.galderel.vod.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galderel.vod.AppTestSupport.backend;
import static tv.galderel.vod.AppTestSupport.waitFor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.galderel.vod.MainActivity;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.mediaplayer.playback.LocalPlayback;
import tv.galderel.vod.mediaplayer.playback.PlaybackManager;
import tv.galderel.vod.mediaplayer.ui.MediaPlayerActivity;
import tv.galderel.vod.utilities.Helper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaPlayerTest {

    @Test
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity activity = MediaTestSupport.startApp();
        String base = backend().baseUrl();
        MediaTestSupport.mediaLength(base + "media/102/main/clip.mp4", 6420000);
        AssetVideo video = ComponentFactory.getInstance().getStreamVideo(true, MediaTestSupport.asset(102), "main");
        System.out.println("XX video " + video.streamUrl);
        Helper.watchOnline(video, activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("XX started " + started);
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, started).setup().get();
        PlaybackManager manager = PlaybackManager.getInstance();
        boolean ok = waitFor(() -> manager.getPlayback().getState() == PlaybackStateCompat.STATE_PLAYING, 20000);
        System.out.println("XX playing " + ok + " state " + manager.getPlayback().getState() + " pos " + manager.getPlayback().getCurrentPosition());
        waitFor(() -> false, 3000);
        System.out.println("XX pos " + manager.getPlayback().getCurrentPosition());
        System.out.println("XX playerEvents " + backend().store().playerEvents);
        System.out.println("XX timeEvents " + backend().store().timeEvents);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("XX notifs " + shadowOf(nm).getAllNotifications());
        System.out.println("XX fg " + shadowOf(MediaTestSupport.service).getLastForegroundNotification());
        System.out.println("XX texts " + tv.galderel.vod.AppTestSupport.texts(player.getWindow().getDecorView()));
        System.out.println("XX playPause vis " + player.findViewById(tv.telkomone.vod.R.id.playPauseButton).getVisibility());
        System.out.println("XX frame children " + ((android.view.ViewGroup) player.findViewById(tv.telkomone.vod.R.id.playerFrame)).getChildCount());
        // pause via activity button
        player.findViewById(tv.telkomone.vod.R.id.playPauseButton).performClick();
        waitFor(() -> false, 500);
        System.out.println("XX after click state " + manager.getPlayback().getState());
        player.findViewById(tv.telkomone.vod.R.id.forwardButton).performClick();
        waitFor(() -> false, 500);
        System.out.println("XX after fwd pos " + manager.getPlayback().getCurrentPosition());
    }
}
