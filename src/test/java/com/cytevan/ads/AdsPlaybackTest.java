package com.cytevan.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.AdServer;
import backend.BackendServer;
import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Token;
import tv.galderel.vod.mediaplayer.model.MediaProvider;
import tv.galderel.vod.mediaplayer.model.MutableMediaMetadata;
import tv.galderel.vod.mediaplayer.playback.LocalPlayback;
import tv.galderel.vod.mediaplayer.playback.Playback;

/**
 * The whole ads job: LocalPlayback plays an asset whose session has an ad zone (the backend's VMAP,
 * VAST wrapper or MAST document, by asset) and runs its breaks, whose beacons reach AdServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsPlaybackTest {

    private static final long CONTENT_MS = 20000;

    private final List<String> ads = new CopyOnWriteArrayList<>(), errors = new CopyOnWriteArrayList<>();
    private final List<Long> adPositions = new CopyOnWriteArrayList<>();
    private List<String> hits;

    /** Runs what is due on the main looper without moving the clock (the ads load in real time). */
    private static boolean waitRealTime(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void assetWithAdZonePlaysPrerollMidrollAndEndrollWithBeacons() throws Exception {
        play(101);
        // Preroll: the pod of vast-inline.xml in sequence order; midroll: the VMAP's inline VAST at
        // 50%; endroll: vast-inline.xml again, reached through vast-wrapper.xml.
        assertEquals(Arrays.asList("ad-video-1", "ad-image-1", "ad-midroll-image", "ad-video-1", "ad-image-1"), ads);
        assertTrue("preroll before the content " + adPositions, adPositions.get(0) < 1000);
        long mid = adPositions.get(2);
        assertTrue("midroll at 50% " + adPositions, mid >= CONTENT_MS / 2 - 500 && mid < CONTENT_MS / 2 + 1000);
        assertTrue("endroll at the end " + adPositions, adPositions.get(3) >= CONTENT_MS - 1000);

        for (String ad : new String[] {"ad-video-1", "ad-image-1", "ad-midroll-image", "wrapper-1"}) {
            for (String event : new String[] {"impression", "start", "complete"}) {
                assertTrue(event + " of " + ad + " in " + hits, hits.contains("event=" + event + "&ad=" + ad));
            }
        }
        for (String event : new String[] {"creativeView", "firstQuartile", "midpoint", "thirdQuartile"}) {
            assertTrue(event + " in " + hits, hits.contains("event=" + event + "&ad=ad-midroll-image"));
        }
        // The wrapper's beacons go out once per ad of the endroll pod, the inline ad's each time it plays.
        assertEquals(2, count(hits, "event=impression&ad=wrapper-1"));
        assertEquals(2, count(hits, "event=complete&ad=ad-video-1"));
    }

    @Test
    public void vastWrapperAssetPlaysTheWrappedPodAsPreroll() throws Exception {
        play(104);
        assertEquals(Arrays.asList("ad-video-1", "ad-image-1"), ads);
        assertTrue("preroll before the content " + adPositions, adPositions.get(0) < 1000);
        assertEquals(2, count(hits, "event=impression&ad=wrapper-1"));
    }

    @Test
    public void mastAssetPlaysItsTriggers() throws Exception {
        play(103);
        // OnItemStart and OnItemEnd: vast-inline.xml; Position 00:00:10: vast-wrapper.xml
        assertEquals(Arrays.asList("ad-video-1", "ad-image-1", "ad-video-1", "ad-image-1", "ad-video-1", "ad-image-1"), ads);
        assertTrue("midroll at 10 s " + adPositions, adPositions.get(2) >= 10000 && adPositions.get(2) < 11000);
        assertEquals(2, count(hits, "event=impression&ad=wrapper-1"));
    }

    /** Plays the asset's main video to its end, with a backend of its own (any free port). */
    private void play(int assetId) throws Exception {
        BackendServer backend = BackendServer.start(0);
        try {
            play(RuntimeEnvironment.getApplication(), backend.baseUrl(), assetId);
        } finally {
            LocalPlayback.getInstance().stop(false);
            LocalPlayback.getInstance().setCallback(null);
            AuthMgr.replaceToken(null);
            backend.stop();
        }
    }

    private void play(Application app, String base, int assetId) throws Exception {
        // The host's MediaPlayer plays nothing: tell Robolectric's how long each file is.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "media/" + assetId + "/main/clip.mp4"),
                new ShadowMediaPlayer.MediaInfo((int) CONTENT_MS, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "ads/media/ad.mp4"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));

        DeodApiClient.setApiBaseUri(base + "api/");
        ApiResponse<Token> login = DeodApiClient.getApiInterface().login("tester@demo.example", "test1234").toBlocking().first();
        AuthMgr.replaceToken(login.result);

        // The asset (entitled through tester's packages) has ads; the keys LocalPlayback reads.
        MediaProvider.getInstance().putMetadata(new MutableMediaMetadata("main-" + assetId, new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "main-" + assetId)
                .putLong("__ASSET_ID__", assetId)
                .putString("__VIDEO_ROLE__", "main")
                .putLong("__IS_AUDIO__", 0)
                .putLong("__IS_LIVE__", 0)
                .putLong("__DOWNLOAD_ID__", -1)
                .build()));

        final boolean[] completed = {false};
        final LocalPlayback playback = LocalPlayback.getInstance();
        playback.setCallback(new Playback.Callback() {
            @Override public void onPlaybackReady() { }
            @Override public void onPlaybackCompleted() { completed[0] = true; }
            @Override public void onStateChanged(int state) { }
            @Override public void onMediaIdChanged(String mediaId) { }
            @Override public void onDurationChanged() { }
            @Override public void onError(String error) { errors.add(error); }
            @Override public void onAdBreakStarted() {
                ads.add(playback.getAdInfo().id);
                adPositions.add(playback.getCurrentPosition());
            }
        });
        playback.setVideoLayout(new FrameLayout(app));
        int hitsBefore = AdServer.hits().size();

        playback.play(new MediaSessionCompat.QueueItem(new MediaDescriptionCompat.Builder()
                .setMediaId("__BY_PLAYLIST__/main-" + assetId + "|main-" + assetId).build(), 1));
        // The stream opens, the VMAP and the preroll's VAST load; the preroll starts before the
        // open timeout (clock time) could start the stream without ads.
        assertTrue("preroll started " + errors, waitRealTime(() -> !ads.isEmpty(), 20000));
        assertTrue("playback completed " + ads + errors, AppTestSupport.waitFor(() -> completed[0], 120000));
        assertEquals(new ArrayList<String>(), errors);
        hits = AdServer.hits().subList(hitsBefore, AdServer.hits().size());
        assertTrue("no error beacon " + hits, hits.stream().noneMatch(h -> h.startsWith("event=error")));
    }

    private static int count(List<String> list, String item) {
        int n = 0;
        for (String s : list) {
            if (s.equals(item)) {
                n++;
            }
        }
        return n;
    }
}
