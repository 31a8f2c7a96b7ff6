/*
 * Tests the ad pipeline against an in-memory request manager. VastAdResolver turns parsed VAST
 * documents, including wrapper chains, into ordered ad lists with merged beacons and error codes.
 * AdsManager.open loads a VMAP and its breaks into tunnels and starts playback. AdPlaybackTracker
 * picks the current tunnel as the stream position moves. Each test instance gets its own
 * FakeServer and tracker, and the tracker's events land in the events list for the assertions.
 * Document requests wait until flush() is called, so each test decides when answers arrive, while
 * tracking beacons are recorded as soon as they are sent.
 */
package com.cytevan.ads;

import static com.cytevan.ads.AdsParsingTest.inline;
import static com.cytevan.ads.AdsParsingTest.mp4;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytevan.ads.event.AdsEvent;
import com.cytevan.ads.event.EventCode;
import com.cytevan.ads.event.EventType;
import com.cytevan.ads.model.IAd;
import com.cytevan.ads.model.IAdTunnel;
import com.cytevan.ads.vast.Vast;
import com.cytevan.ads.vast.Wrapper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How ads documents become ad breaks (resolution, wrappers, tunnels) and how breaks follow the stream. */
@RunWith(RobolectricTestRunner.class)
public class AdsSchedulingTest {

    /** Serves documents from memory when flushed; beacons are recorded. */
    static class FakeServer implements AdsRequestManager {
        /**
         * Keyed by the full request URL; a URL with no entry makes flush report the request as
         * failed.
         */
        final Map<String, String> docs = new HashMap<>();
        /**
         * Pending document requests in send order; cancelRequest removes from here, so a cancelled
         * request is never answered.
         */
        final List<AdsRequest> queue = new ArrayList<>();
        /**
         * Tracking URLs in send order with duplicates kept, so tests can compare exact lists.
         */
        final List<String> beacons = new ArrayList<>();
        final List<AdsRequestListener> listeners = new ArrayList<>();
        int nextId = 1;

        @Override public void addListener(AdsRequestListener listener) { listeners.add(listener); }
        @Override public void removeListener(AdsRequestListener listener) { listeners.remove(listener); }
        /**
         * The cache and now flags are ignored; the result is true only if the request was still
         * waiting.
         */
        @Override public boolean cancelRequest(AdsRequest request, boolean cache, boolean now) { return queue.remove(request); }
        @Override public void release() { }

        /**
         * Every request is accepted and the encrypted flag is ignored. Ids count up from 1.
         * Tracking requests are recorded and never answered; all others wait for flush.
         */
        @Override public boolean sendRequest(AdsRequest request, boolean encrypted) {
            request.setRequestId(nextId++);
            if (request.getType() == AdsRequest.RequestType.ADS_TRACKING) {
                beacons.add(request.getUrl());
            } else {
                queue.add(request);
            }
            return true;
        }

        /**
         * Answers in send order. The loop checks the queue again after each answer, so requests
         * sent from a listener callback, such as the document behind a wrapper, are answered in
         * the same flush.
         */
        void flush() {
            while (!queue.isEmpty()) {
                AdsRequest request = queue.remove(0);
                String doc = docs.get(request.getUrl());
                // Iterates over a copy so a listener that removes itself during its callback
                // cannot break the loop; each listener gets the same request object.
                for (AdsRequestListener l : new ArrayList<>(listeners)) {
                    if (doc != null) {
                        request.setData(doc.getBytes(StandardCharsets.UTF_8));
                        l.onRequestCompleted(request);
                    } else {
                        l.onRequestFailed(request);
                    }
                }
            }
        }
    }

    final FakeServer server = new FakeServer();
    final AdPlaybackTracker tracker = new AdPlaybackTracker(server);
    final List<AdsEvent> events = new ArrayList<>();

    {
        // Instance initializer, so the tracker created for each test reports into that test's own
        // events list.
        tracker.setListener(events::add);
    }

    /**
     * Uses the shared parser with default options; the cast throws if the document is not a VAST.
     */
    static Vast vast(String xml) throws Exception {
        return (Vast) AdsParsingTest.parse(xml, new AdsOptions());
    }

    /**
     * A one-ad wrapper pointing at next.xml. Its error, impression and start URLs end in the id,
     * so a test can tell which wrapper a beacon came from. The extra text becomes attributes of
     * the Wrapper element, e.g. allowMultipleAds.
     */
    static String wrapper(String id, String extra) {
        return "<VAST version=\"3.0\"><Ad id=\"" + id + "\"><Wrapper" + extra + "><AdSystem>s</AdSystem><VASTAdTagURI>next.xml</VASTAdTagURI>"
                + "<Error>http://e.test/" + id + "</Error><Impression>http://i.test/" + id + "</Impression><Creatives><Creative><Linear>"
                + "<TrackingEvents><Tracking event=\"start\">http://t.test/start/" + id + "</Tracking></TrackingEvents>"
                + "</Linear></Creative></Creatives></Wrapper></Ad></VAST>";
    }

    static List<String> ids(List<Ad> ads) {
        List<String> ids = new ArrayList<>();
        for (Ad ad : ads) {
            ids.add(ad.getId());
        }
        return ids;
    }

    /**
     * A fresh resolver for a 0 to 60000 ms session that shares the tracker, so its error events
     * reach events and its error beacons reach server.beacons.
     */
    VastAdResolver resolver() {
        return new VastAdResolver(new AdsSession(0, 60000, new AdsOptions()), tracker);
    }

    @Test
    public void resolverOrdersPodsPicksMediaAndMergesWrapperBeacons() throws Exception {
        String png = "<MediaFile delivery=\"progressive\" type=\"image/png\" width=\"1\" height=\"1\">a.png</MediaFile>";
        String webm = "<MediaFile delivery=\"progressive\" type=\"video/webm\" width=\"1\" height=\"1\">a.webm</MediaFile>";
        // c, a and b carry sequences 3, 1 and 2; free has none.
        List<Ad> ads = resolver().resolve(vast("<VAST version=\"3.0\">" + inline("c", " sequence=\"3\"", mp4("c.mp4"))
                + inline("free", "", mp4("f.mp4")) + inline("a", " sequence=\"1\"", webm + png + mp4("a.mp4"))
                + inline("b", " sequence=\"2\"", webm) + "</VAST>"));
        // A pod plays in sequence order and leaves out the ads without a sequence.
        assertEquals(Arrays.asList("a", "b", "c"), ids(ads));
        assertEquals("http://ads.test/docs/a.png", ads.get(0).getMediaUrl());
        assertEquals(IAd.AdType.IMAGE, ads.get(0).getAdType());
        // No supported type: the first file is taken.
        assertEquals("http://ads.test/docs/a.webm", ads.get(1).getMediaUrl());
        assertEquals(IAd.AdType.VIDEO, ads.get(1).getAdType());
        assertEquals(5000, ads.get(2).getDuration());
        // With no sequenced ads there is no pod to order, so the ads keep document order: free,
        // then c.
        assertEquals(Arrays.asList("free", "c"), ids(resolver().resolve(vast("<VAST version=\"3.0\">" + inline("free", "", mp4("f.mp4"))
                + inline("c", "", mp4("c.mp4")) + "</VAST>"))));

        // Through a wrapper the inline ad carries the wrapper's beacons first, then its own.
        Vast root = vast(wrapper("w", ""));
        ((Wrapper) root.getAds().get(0)).setVast(vast("<VAST version=\"3.0\">" + inline("in", "", mp4("in.mp4")) + "</VAST>"));
        // The chain is linked by hand with setVast, so no request goes to the server here.
        Ad ad = resolver().resolve(root).get(0);
        assertEquals("in", ad.getId());
        assertEquals(Arrays.asList("http://i.test/w", "http://ads.test/docs/imp/in"), ad.getImpressionUrls());
        assertEquals(Arrays.asList("http://t.test/start/w", "http://t.test/start/in"), ad.getTrackingUrls(AdTrackingEventType.Start));
        // Only the wrapper's error URL is expected on the resolved ad.
        assertEquals(Arrays.asList("http://e.test/w"), ad.getErrorUrls());
        // A wrapper that allows no multiple ads takes only the first one.
        root = vast(wrapper("w", " allowMultipleAds=\"false\""));
        ((Wrapper) root.getAds().get(0)).setVast(vast("<VAST version=\"3.0\">" + inline("x", "", mp4("x.mp4"))
                + inline("y", "", mp4("y.mp4")) + "</VAST>"));
        // allowMultipleAds is false, so y is dropped and only x is returned.
        assertEquals(Arrays.asList("x"), ids(resolver().resolve(root)));
    }

    @Test
    public void resolverReportsWrapperFaultsToTheRightBeacons() throws Exception {
        // Too many wrappers: 302 to every wrapper's error beacon.
        Vast root = vast(wrapper("w0", ""));
        // Links w0 to w6, seven wrappers in all; w6 has no document set behind it.
        Vast last = root;
        for (int i = 1; i <= 6; i++) {
            Vast next = vast(wrapper("w" + i, ""));
            ((Wrapper) last.getAds().get(0)).setVast(next);
            last = next;
        }
        assertTrue(resolver().resolve(root).isEmpty());
        assertEquals(EventCode.VAST_ERROR_302, events.get(0).getCode());
        // containsAll only checks the first and sixth wrappers; other beacons may also be present.
        assertTrue(server.beacons.containsAll(Arrays.asList("http://e.test/w0", "http://e.test/w5")));

        // An empty answer behind a wrapper: 303 to the empty document's own error beacon only.
        events.clear();
        // Cleared so the exact-list assertions below see only this case's beacons.
        server.beacons.clear();
        root = vast(wrapper("w", ""));
        ((Wrapper) root.getAds().get(0)).setVast(vast("<VAST version=\"3.0\"><Error>http://e.test/empty</Error></VAST>"));
        assertTrue(resolver().resolve(root).isEmpty());
        assertEquals(EventCode.VAST_ERROR_303, events.get(0).getCode());
        // An exact list: the wrapper's own error URL must not be sent for 303.
        assertEquals(Arrays.asList("http://e.test/empty"), server.beacons);

        // A broken answer in a VMAP break: its code goes to the wrapper's and the break's error beacons.
        events.clear();
        server.beacons.clear();
        root = vast(wrapper("w", ""));
        ((Wrapper) root.getAds().get(0)).setVast(vast("<VAST version=\"3.0\"><Ad id=\"z\"/></VAST>"));
        VastAdResolver resolver = resolver();
        // With the VMAP container type and break error URLs set, code 101 goes to the wrapper's
        // beacon first, then the break's.
        resolver.setContainerType(Ad.ContainerType.VMAP);
        resolver.setErrorUrls(Arrays.asList("http://e.test/break"));
        assertTrue(resolver.resolve(root).isEmpty());
        assertEquals(EventCode.VAST_ERROR_101, events.get(0).getCode());
        assertEquals(Arrays.asList("http://e.test/w", "http://e.test/break"), server.beacons);
    }

    @Test
    public void vmapBreaksLoadInStartOrderAndBadBreaksAreDropped() throws Exception {
        String base = "http://ads.test/";
        // p2 comes before p1 in the document; the sequence attributes reverse them.
        server.docs.put(base + "inline.xml", "<VAST version=\"3.0\">" + inline("p2", " sequence=\"2\"", mp4("2.mp4"))
                + inline("p1", " sequence=\"1\"", mp4("1.mp4")) + "</VAST>");
        server.docs.put(base + "short.xml", "<VAST version=\"3.0\">" + inline("s", "", mp4("s.mp4")) + "</VAST>");
        server.docs.put(base + "wrapper.xml", wrapper("w", " allowMultipleAds=\"true\"").replace("next.xml", "inline.xml"));
        String mid = "<vmap:AdBreak timeOffset=\"00:00:10\"><vmap:AdSource><vmap:VASTAdData><VAST version=\"3.0\">"
                + inline("m", "", mp4("m.mp4")) + "</VAST></vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>";
        // Breaks are listed out of start order: end, 12 s, 10 s inline, start, 20 s missing, 5
        // min.
        server.docs.put(base + "vmap.xml", "<vmap:VMAP " + AdsParsingTest.NS + " version=\"1.0\">"
                + tag("end", "wrapper.xml") + tag("00:00:12", "short.xml") + mid + tag("start", "inline.xml")
                + tag("00:00:20", "missing.xml") + tag("00:05:00", "short.xml") + "</vmap:VMAP>");
        // Shares the fake server and the tracker, so the ADS_LOADED and error events land in
        // events.
        AdsManager manager = new AdsManager(null, server, tracker);
        int[] starts = {0};
        manager.setListener(() -> starts[0]++);

        // An empty URL and a zero-length session are each refused with false; only the third call
        // opens.
        assertFalse(manager.open("", 0, 60000, new AdsOptions()));
        assertFalse(manager.open(base + "vmap.xml", 0, 0, new AdsOptions()));
        assertTrue(manager.open(base + "vmap.xml", 0, 60000, new AdsOptions()));
        // A single flush answers vmap.xml, then the break documents it requests, including
        // wrapper.xml followed by inline.xml.
        server.flush();

        // Playback starts once, with the first break in.
        assertEquals(1, starts[0]);
        // Keeps the data of the last ADS_LOADED event; if none was sent, the next line throws a
        // NullPointerException.
        Map<String, Object> loaded = null;
        for (AdsEvent e : events) {
            if (e.getType() == EventType.ADS_LOADED) {
                loaded = e.getData();
            }
        }
        AdTunnel preroll = (AdTunnel) loaded.get("preroll");
        assertEquals(Arrays.asList("p1", "p2"), ids(all(preroll)));
        assertEquals(Long.valueOf(0), preroll.getLoadPosition());
        // The midroll at 12 s overlaps the one at 10 s, missing.xml fails, 5 min is past the end.
        List<?> midrolls = (List<?>) loaded.get("midrolls");
        assertEquals(1, midrolls.size());
        AdTunnel midroll = (AdTunnel) midrolls.get(0);
        // Each break is expected to load 5000 ms before it plays: the midroll loads at 10000 -
        // 5000 = 5000, and the endroll at the 60000 ms end minus 5000 = 55000.
        assertEquals(10000, midroll.getStartPosition());
        assertEquals(Long.valueOf(5000), midroll.getLoadPosition());
        AdTunnel endroll = (AdTunnel) loaded.get("endroll");
        assertEquals(IAdTunnel.TunnelType.ENDROLL, endroll.getType());
        assertEquals(Long.valueOf(55000), endroll.getLoadPosition());
        // The endroll went through wrapper.xml to inline.xml.
        Ad first = all(endroll).get(0);
        assertEquals("p1", first.getId());
        assertEquals("http://i.test/w", first.getImpressionUrls().get(0));
        // Accumulates with |= over all events, so one matching error for missing.xml is enough.
        boolean couldNotLoad = false;
        for (AdsEvent e : events) {
            couldNotLoad |= e.getType() == EventType.COULD_NOT_LOAD_FILE_ERROR && (base + "missing.xml").equals(e.getUrl());
        }
        assertTrue(couldNotLoad);
        // Once loading is done, the tracker's current tunnel is the preroll.
        assertSame(preroll, tracker.getCurrentTunnel());
    }

    /**
     * A VMAP break that points at doc by tag URI; offset is used as given, e.g. start, end or
     * 00:00:12.
     */
    private static String tag(String offset, String doc) {
        return "<vmap:AdBreak timeOffset=\"" + offset + "\"><vmap:AdSource><vmap:AdTagURI>" + doc
                + "</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>";
    }

    /**
     * Walks from the first ad until goToNextAd returns null. It rewinds before and after, so the
     * tunnel's cursor is back on its first ad for later assertions.
     */
    private static List<Ad> all(AdTunnel tunnel) {
        List<Ad> ads = new ArrayList<>();
        tunnel.rewind();
        for (Ad ad = tunnel.currentAd(); ad != null; ad = tunnel.goToNextAd()) {
            ads.add(ad);
        }
        tunnel.rewind();
        return ads;
    }

    @Test
    public void openStartsPlaybackWhenTheDocumentFailsOrTimesOut() {
        AdsManager manager = new AdsManager(null, server, tracker);
        int[] starts = {0};
        manager.setListener(() -> starts[0]++);
        // missing.xml still opens the session; the failed request starts playback once.
        assertTrue(manager.open("http://ads.test/missing.xml", 0, 60000, new AdsOptions()));
        server.flush();
        assertEquals(1, starts[0]);

        // No answer: the stream starts when the open timeout (5 s by default) is over.
        AdsOptions options = new AdsOptions();
        options.setOpenSessionTimeout(2000);
        // slow.xml has no document and is never flushed, so only the main looper's clock can start
        // playback.
        assertTrue(manager.open("http://ads.test/slow.xml", 0, 60000, options));
        // 1900 ms is short of the 2000 ms timeout; 200 ms more, 2100 in total, passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(1, starts[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, starts[0]);
    }

    /**
     * A one-ad tunnel whose end is start plus that ad's duration.
     */
    static AdTunnel tunnel(IAdTunnel.TunnelType type, long start, long load, long duration) {
        AdTunnel tunnel = new AdTunnel();
        tunnel.setType(type);
        tunnel.setStartPosition(start);
        tunnel.setLoadPosition(load);
        Ad ad = new Ad();
        ad.setDuration(duration);
        tunnel.setAdList(new ArrayList<>(Arrays.asList(ad)));
        return tunnel;
    }

    @Test
    public void trackerFollowsTheStreamPositionAcrossBreaks() {
        // The preroll's start of Long.MIN_VALUE and the endroll's start of Long.MAX_VALUE put them
        // before and after every stream position.
        AdTunnel pre = tunnel(IAdTunnel.TunnelType.PREROLL, Long.MIN_VALUE, 0, 5000);
        AdTunnel mid1 = tunnel(IAdTunnel.TunnelType.MIDROLL, 30000, 25000, 10000);
        AdTunnel mid2 = tunnel(IAdTunnel.TunnelType.MIDROLL, 60000, 55000, 5000);
        AdTunnel end = tunnel(IAdTunnel.TunnelType.ENDROLL, Long.MAX_VALUE, 115000, 5000);
        // Only the preroll is added with the true flag.
        tracker.addTunnel(pre, true, 0);
        for (AdTunnel t : new AdTunnel[] {mid1, mid2, end}) {
            tracker.addTunnel(t, false, 0);
        }
        assertSame(pre, tracker.getCurrentTunnel());
        assertTrue(tracker.hasLoadedBy(0));
        assertFalse(tracker.hasReachedMidroll(0));

        // After the preroll, the next break is the first midroll.
        tracker.seek(0);
        assertSame(mid1, tracker.getCurrentTunnel());
        assertFalse(tracker.hasLoadedBy(24999));
        assertTrue(tracker.hasLoadedBy(25000));
        assertFalse(tracker.hasReachedMidroll(29999));
        assertTrue(tracker.hasReachedMidroll(30000));
        // 30000 start plus the single 10000 ms ad gives 40000.
        assertEquals(40000, tracker.getEndPosition());

        // Seeking past a midroll not played yet lands on it; past one already played, on the next.
        tracker.seek(45000);
        assertSame(mid1, tracker.getCurrentTunnel());
        // mid1 was already landed on by the seek to 45000, so the seek to 50000 moves to mid2.
        tracker.seek(50000);
        assertSame(mid2, tracker.getCurrentTunnel());
        // Back before a midroll: it plays again.
        tracker.seek(20000);
        assertSame(mid1, tracker.getCurrentTunnel());
        // Progress inside a break keeps it.
        tracker.updatePosition(35000);
        assertSame(mid1, tracker.getCurrentTunnel());

        tracker.advanceTunnel();
        assertSame(mid2, tracker.getCurrentTunnel());
        tracker.advanceTunnel();
        assertSame(end, tracker.getCurrentTunnel());
        // An endroll never counts as a reached midroll, even at Long.MAX_VALUE - 1.
        assertFalse(tracker.hasReachedMidroll(Long.MAX_VALUE - 1));
        assertTrue(tracker.hasLoadedBy(115000));
        tracker.advanceTunnel();
        // After the endroll no tunnel is left, and hasLoadedBy is false even at Long.MAX_VALUE.
        assertNull(tracker.getCurrentTunnel());
        assertFalse(tracker.hasLoadedBy(Long.MAX_VALUE));
    }
}
