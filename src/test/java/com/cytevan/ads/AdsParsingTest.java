/*
 * Tests how the ads SDK parses VAST, VMAP and MAST documents given as bytes. Each document goes
 * through the factory, which picks a parser from the root element, together with a session and
 * BASE as the document's URL. Relative URLs in the expected values therefore resolve against
 * BASE's folder. String helpers build an inline ad and an MP4 media file, and code asserts that a
 * document is invalid and returns its event code. The last test calls the value parser directly
 * for durations, percents and URL resolution.
 */
package com.cytevan.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cytevan.ads.event.EventCode;
import com.cytevan.ads.mast.Mast;
import com.cytevan.ads.mast.Trigger;
import com.cytevan.ads.vast.InLine;
import com.cytevan.ads.vast.Linear;
import com.cytevan.ads.vast.MediaFile;
import com.cytevan.ads.vast.Vast;
import com.cytevan.ads.vast.Wrapper;
import com.cytevan.ads.vmap.AdBreak;
import com.cytevan.ads.vmap.Vmap;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/** The ads documents as the SDK reads them: VAST (inline, wrapper), VMAP, MAST, their error codes and values. */
public class AdsParsingTest {

    static final String BASE = "http://ads.test/docs/root.xml";
    static final String NS = "xmlns:vmap=\"http://www.iab.net/videosuite/vmap\"";

    static AdsSession session(AdsOptions options) {
        // A session from 0 to 60000 ms; percent offsets are taken of this length, e.g. 25% gives
        // 15000 and 50% gives 30000.
        return new AdsSession(0, 60000, options);
    }

    static AdsDocument parse(String xml, AdsOptions options) throws Exception {
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        // The bytes are given twice: once to choose the parser from the root element and once to
        // parse.
        return new AdsDocumentBuilderFactory(new AdsValueParser()).createParser(session(options), BASE, data).parse(data);
    }

    static Vast vast(String body) throws Exception {
        return (Vast) parse("<VAST version=\"3.0\">" + body + "</VAST>", new AdsOptions());
    }

    /**
     * A complete inline ad lasting 5 s, with one impression, one start tracking URL and the given
     * media files; extra is inserted as attributes of the Ad tag.
     */
    static String inline(String id, String extra, String mediaFiles) {
        return "<Ad id=\"" + id + "\"" + extra + "><InLine><AdSystem>s</AdSystem><AdTitle>T " + id + "</AdTitle>"
                + "<Impression>imp/" + id + "</Impression><Creatives><Creative><Linear><Duration>00:00:05</Duration>"
                + "<TrackingEvents><Tracking event=\"start\">http://t.test/start/" + id + "</Tracking></TrackingEvents>"
                + "<MediaFiles>" + mediaFiles + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad>";
    }

    static String mp4(String url) {
        return "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\">" + url + "</MediaFile>";
    }

    static EventCode code(AdsDocument doc) {
        assertFalse("invalid", doc.isValid());
        return doc.getError().getCode();
    }

    @Test
    public void vastInlineGivesAdsWithLinearMediaTrackingAndClicks() throws Exception {
        Vast vast = vast("<Ad id=\"a1\" sequence=\"2\"><InLine><AdSystem>s</AdSystem><AdTitle>Title</AdTitle>"
                + "<Error>err?c=[ERRORCODE]</Error><Impression id=\"i\">imp</Impression><Extensions><x:Foo xmlns:x=\"urn:x\">y</x:Foo></Extensions>"
                + "<Creatives><Creative id=\"c1\" sequence=\"1\"><Linear><Duration>00:01:02.5</Duration>"
                + "<TrackingEvents><Tracking event=\"firstQuartile\">q1</Tracking><Tracking event=\"complete\"></Tracking></TrackingEvents>"
                + "<VideoClicks><ClickThrough>http://click.test/</ClickThrough><ClickTracking>ct</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"Progressive\" type=\"Video/MP4\" width=\"640\" height=\"360\" bitrate=\"800\">"
                + "<![CDATA[ media/a.mp4 ]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>");
        assertTrue(vast.isValid());
        InLine ad = (InLine) vast.getAds().get(0);
        assertEquals("a1", ad.getId());
        assertEquals(Integer.valueOf(2), ad.getSequence());
        assertEquals("Title", ad.getAdTitle());
        // Relative urls are resolved against the document's url.
        assertEquals("http://ads.test/docs/imp", ad.getTrackingUrls().get(0).getUrl());
        assertEquals("http://ads.test/docs/err?c=[ERRORCODE]", ad.getErrorUrls().get(0));
        Linear linear = (Linear) ad.getCreatives().get(0);
        // 00:01:02.5 is 62 s plus 500 ms, which is 62500 ms.
        assertEquals(Long.valueOf(62500), linear.getDuration());
        // An empty tracking url drops its event only.
        assertEquals(1, linear.getTrackingEvents().size());
        assertEquals("http://ads.test/docs/q1", linear.getTrackingEvents().get(0).getUrl());
        assertEquals("http://click.test/", linear.getVideoClicks().getClickThrough().getUrl());
        MediaFile file = linear.getMediaFiles().get(0);
        // Delivery and MIME type come back lower-cased, from "Progressive" and "Video/MP4".
        assertEquals("progressive", file.getDeliveryType());
        assertEquals("video/mp4", file.getMimeType());
        assertEquals(Integer.valueOf(640), file.getWidth());
        assertEquals(Long.valueOf(800), file.getBitrate());
        // The spaces around the CDATA text are trimmed before the URL is resolved.
        assertEquals("http://ads.test/docs/media/a.mp4", file.getMediaUrl());
    }

    @Test
    public void vastWrapperKeepsItsTagUriFlagsAndRootErrorUrl() throws Exception {
        Vast vast = vast("<Error>http://e.test/root</Error><Ad id=\"w\"><Wrapper followAdditionalWrappers=\"false\" allowMultipleAds=\"1\">"
                + "<AdSystem>s</AdSystem><VASTAdTagURI><![CDATA[next.xml]]></VASTAdTagURI><Impression>wimp</Impression></Wrapper></Ad>");
        assertTrue(vast.isValid());
        Wrapper wrapper = (Wrapper) vast.getAds().get(0);
        // The CDATA tag URI resolves against BASE like any other URL.
        assertEquals("http://ads.test/docs/next.xml", wrapper.getVastAdTagUri());
        // followAdditionalWrappers "false" reads as isFollowRedirects false, and allowMultipleAds
        // accepts "1" as true.
        assertFalse(wrapper.isFollowRedirects());
        assertTrue(wrapper.allowsMultipleAds());
        // An Error element outside any Ad belongs to the VAST root.
        assertEquals("http://e.test/root", vast.getErrorUrl());
    }

    @Test
    public void vastFaultsGiveTheirErrorCodes() throws Exception {
        // XML that is not closed gives 100.
        assertEquals(EventCode.VAST_ERROR_100, code(parse("<VAST version=\"3.0\"><Ad>", new AdsOptions())));
        // Version 4.0 is refused with 102 even though its ad would otherwise pass.
        assertEquals(EventCode.VAST_ERROR_102, code(vast4()));
        String noCreatives = "<Ad><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle><Creatives/></InLine></Ad>";
        // Each of these gives 101: no creatives, an empty Ad, download delivery, an empty media
        // URL, a duration that is not a time, and an empty wrapper tag URI.
        assertEquals(EventCode.VAST_ERROR_101, code(vast(noCreatives)));
        assertEquals(EventCode.VAST_ERROR_101, code(vast("<Ad id=\"x\"/>")));
        assertEquals(EventCode.VAST_ERROR_101, code(vast(inline("a", "", "<MediaFile delivery=\"download\" type=\"video/mp4\">m.mp4</MediaFile>"))));
        assertEquals(EventCode.VAST_ERROR_101, code(vast(inline("a", "", "<MediaFile delivery=\"progressive\" type=\"video/mp4\"></MediaFile>"))));
        assertEquals(EventCode.VAST_ERROR_101, code(vast(inline("a", "", mp4("m.mp4")).replace("00:00:05", "soon"))));
        assertEquals(EventCode.VAST_ERROR_101, code(vast("<Ad><Wrapper><AdSystem>s</AdSystem><VASTAdTagURI/></Wrapper></Ad>")));
        // The error names the failing document.
        assertEquals(BASE, vast(noCreatives).getError().getUrl());
        // Media sizes are only required when the option asks for them.
        String sizeless = "<VAST version=\"2.0\">" + inline("a", "", "<MediaFile delivery=\"progressive\" type=\"video/mp4\">m.mp4</MediaFile>") + "</VAST>";
        assertTrue(parse(sizeless, new AdsOptions()).isValid());
        AdsOptions strict = new AdsOptions();
        strict.setMediaFileValidationEnabled(true);
        assertEquals(EventCode.VAST_ERROR_101, code(parse(sizeless, strict)));
        // A width and height of 1 satisfy the strict check.
        assertTrue(parse(sizeless.replace("<MediaFile ", "<MediaFile width=\"1\" height=\"1\" "), strict).isValid());
    }

    private static AdsDocument vast4() throws Exception {
        return parse("<VAST version=\"4.0\">" + inline("a", "", mp4("m.mp4")) + "</VAST>", new AdsOptions());
    }

    @Test
    public void vmapGivesBreaksWithOffsetsSourcesAndTracking() throws Exception {
        Vmap vmap = (Vmap) parse("<vmap:VMAP " + NS + " version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\"><vmap:AdSource followRedirects=\"false\"><vmap:AdTagURI>pre.xml</vmap:AdTagURI></vmap:AdSource>"
                + "<vmap:TrackingEvents><vmap:Tracking event=\"error\">err</vmap:Tracking></vmap:TrackingEvents></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"25%\"><vmap:AdSource><vmap:VASTAdData><VAST version=\"3.0\">" + inline("m1", "", mp4("m.mp4"))
                + inline("m2", "", mp4("n.mp4")) + "</VAST></vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"00:00:40.5\"><vmap:AdSource><vmap:AdTagURI>http://o.test/mid.xml</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"150%\"><vmap:AdSource><vmap:AdTagURI>x.xml</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"END\"><vmap:AdSource><vmap:AdTagURI>end.xml</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>"
                + "</vmap:VMAP>", new AdsOptions());
        assertTrue(vmap.isValid());
        List<AdBreak> breaks = vmap.getAdBreaks();
        assertEquals(5, breaks.size());
        // start maps to Long.MIN_VALUE and END (of any case) to Long.MAX_VALUE; 25% of the 60000
        // ms session gives 15000, 00:00:40.5 gives 40500, and 150%, past the end, gives null.
        assertEquals(Long.valueOf(Long.MIN_VALUE), breaks.get(0).getTimeOffset());
        assertEquals(Long.valueOf(15000), breaks.get(1).getTimeOffset());
        assertEquals(Long.valueOf(40500), breaks.get(2).getTimeOffset());
        assertNull(breaks.get(3).getTimeOffset());
        assertEquals(Long.valueOf(Long.MAX_VALUE), breaks.get(4).getTimeOffset());
        // A tag URI source's title is its resolved URL, and followRedirects "false" makes the
        // source disabled.
        assertEquals("http://ads.test/docs/pre.xml", breaks.get(0).getAdSource().getTitle());
        assertFalse(breaks.get(0).getAdSource().isEnabled());
        assertEquals("http://ads.test/docs/err", breaks.get(0).getTrackingEvents().get(0).getUrl());
        // Inline VAST data is parsed with the break's own VAST parser.
        Vast inlineVast = breaks.get(1).getAdSource().getVast();
        assertTrue(inlineVast.isValid());
        assertEquals("m2", inlineVast.getAds().get(1).getId());
        // A break with only a tag URI carries no parsed VAST.
        assertNull(breaks.get(2).getAdSource().getVast());
    }

    @Test
    public void vmapFaultsGiveTheirErrorCodes() throws Exception {
        String brk = "<vmap:AdBreak timeOffset=\"start\"><vmap:AdSource><vmap:AdTagURI>a.xml</vmap:AdTagURI></vmap:AdSource></vmap:AdBreak>";
        // VMAP version 2.0 gives 1001.
        assertEquals(EventCode.VMAP_ERROR_1001, code(parse("<vmap:VMAP " + NS + " version=\"2.0\">" + brk + "</vmap:VMAP>", new AdsOptions())));
        // Each of these gives 1000: an empty source, two sources in one break, two tag URIs in one
        // source, an unreadable offset, and XML that is not closed.
        assertEquals(EventCode.VMAP_ERROR_1000, code(parse("<vmap:VMAP " + NS + " version=\"1.0\"><vmap:AdBreak timeOffset=\"start\">"
                + "<vmap:AdSource/></vmap:AdBreak></vmap:VMAP>", new AdsOptions())));
        assertEquals(EventCode.VMAP_ERROR_1000, code(parse("<vmap:VMAP " + NS + " version=\"1.0\">" + brk.replace("</vmap:AdSource>",
                "</vmap:AdSource><vmap:AdSource><vmap:AdTagURI>b.xml</vmap:AdTagURI></vmap:AdSource>") + "</vmap:VMAP>", new AdsOptions())));
        assertEquals(EventCode.VMAP_ERROR_1000, code(parse("<vmap:VMAP " + NS + " version=\"1.0\">" + brk.replace("a.xml</vmap:AdTagURI>",
                "a.xml</vmap:AdTagURI><vmap:AdTagURI>b.xml</vmap:AdTagURI>") + "</vmap:VMAP>", new AdsOptions())));
        assertEquals(EventCode.VMAP_ERROR_1000, code(parse("<vmap:VMAP " + NS + " version=\"1.0\">" + brk.replace("start", "soon") + "</vmap:VMAP>", new AdsOptions())));
        assertEquals(EventCode.VMAP_ERROR_1000, code(parse("<vmap:VMAP " + NS + " version=\"1.0\">" + brk, new AdsOptions())));
    }

    @Test
    public void mastTriggersGetOffsetsFromTheirStartConditions() throws Exception {
        Mast mast = (Mast) parse("<MAST xmlns=\"http://openvideoplayer.sf.net/mast\" version=\"1.0\"><triggers>"
                + trigger("pre", "<condition type=\"event\" name=\"OnItemStart\"/>", "", "pre.xml")
                + trigger("at", "<condition type=\"property\" name=\"Position\" operator=\"GEQ\" value=\"00:00:10\"/>",
                        "<condition type=\"event\" name=\"OnItemEnd\"/>", "http://o.test/at.xml")
                + trigger("half", "<condition type=\"property\" name=\"Position\" value=\"50%\"/>", "", "half.xml")
                + trigger("post", "<condition type=\"event\" name=\"OnItemEnd\"/>", "", "post.xml")
                + trigger("never", "<condition type=\"property\" name=\"Duration\" value=\"1\"/>", "", "never.xml")
                + "</triggers></MAST>", new AdsOptions());
        assertTrue(mast.isValid());
        List<Trigger> triggers = mast.getTriggers();
        // OnItemStart gives Long.MIN_VALUE, Position GEQ 00:00:10 gives 10000 with its end
        // condition not changing it, 50% gives 30000, OnItemEnd gives Long.MAX_VALUE, and a
        // Duration condition gives null.
        assertEquals(Long.valueOf(Long.MIN_VALUE), triggers.get(0).getOffset());
        assertEquals(Long.valueOf(10000), triggers.get(1).getOffset());
        assertEquals(Long.valueOf(30000), triggers.get(2).getOffset());
        assertEquals(Long.valueOf(Long.MAX_VALUE), triggers.get(3).getOffset());
        assertNull(triggers.get(4).getOffset());
        // A source's id is its uri, resolved against BASE when relative.
        assertEquals("http://ads.test/docs/pre.xml", triggers.get(0).getSources().get(0).getId());
        assertEquals("http://o.test/at.xml", triggers.get(1).getSources().get(0).getId());
        // A source without a uri fails the document.
        AdsDocument bad = parse("<MAST xmlns=\"http://openvideoplayer.sf.net/mast\"><triggers><trigger id=\"x\"><sources><source format=\"vast\"/>"
                + "</sources></trigger></triggers></MAST>", new AdsOptions());
        assertEquals(EventCode.FILE_ERROR, code(bad));
    }

    private static String trigger(String id, String start, String end, String uri) {
        // One trigger with the given start and end condition XML and a single VAST source.
        return "<trigger id=\"" + id + "\"><startConditions>" + start + "</startConditions><endConditions>" + end
                + "</endConditions><sources><source uri=\"" + uri
                + "\" format=\"vast\"/></sources></trigger>";
    }

    @Test
    public void documentTypeComesFromTheRootElement() throws Exception {
        AdsDocumentBuilderFactory factory = new AdsDocumentBuilderFactory(new AdsValueParser());
        AdsSession session = session(new AdsOptions());
        // Root names match regardless of case and namespace prefix, and after an XML declaration:
        // vast, v:VMAP and MAST.
        assertTrue(factory.createParser(session, BASE, "<vast/>".getBytes()) instanceof VastDocumentLoader);
        assertTrue(factory.createParser(session, BASE, ("<v:VMAP xmlns:v=\"urn:v\"/>").getBytes()) instanceof VmapParser);
        assertTrue(factory.createParser(session, BASE, "<?xml version=\"1.0\"?><MAST/>".getBytes()) instanceof MastDocumentRequest);
        try {
            // A well-formed but unknown root gives a schema exception, while text that is not XML
            // gives an XML exception.
            factory.createParser(session, BASE, "<html><body/></html>".getBytes());
            fail("html accepted");
        } catch (AdsDocumentSchemaException expected) {
        }
        try {
            factory.createParser(session, BASE, "not xml".getBytes());
            fail("text accepted");
        } catch (AdsDocumentXmlException expected) {
        }
    }

    @Test
    public void valuesParseDurationsPercentsAndUrls() {
        AdsValueParser p = new AdsValueParser();
        // A bare number counts seconds (90 gives 90000 ms), two fields are minutes and seconds,
        // and 01:02:03.5 is 3600+120+3 s plus 500 ms, which is 3723500.
        assertEquals(90000, p.parseDuration("90"));
        assertEquals(90000, p.parseDuration("1:30"));
        assertEquals(3723500, p.parseDuration("01:02:03.5"));
        // Fractions of a second keep their milliseconds: 0.25 gives 250.
        assertEquals(250, p.parseDuration("0.25"));
        // Null, empty text, four fields, negatives, units and a leading space all throw
        // NumberFormatException.
        for (String bad : new String[] {null, "", "1:2:3:4", "-5", "1h", " 5"}) {
            try {
                p.parseDuration(bad);
                fail("duration " + bad);
            } catch (NumberFormatException expected) {
            }
        }
        // Only a whole, non-negative number directly followed by % counts as a percent.
        assertEquals(25, p.parsePercent("25%"));
        for (String bad : new String[] {null, "25", "-5%", "2.5%", "25 %"}) {
            try {
                p.parsePercent(bad);
                fail("percent " + bad);
            } catch (NumberFormatException expected) {
            }
        }
        // Relative, root-relative and absolute references resolve as URLs do, and a null base or
        // one that is not a URL leaves the reference unchanged.
        assertEquals("http://a.test/x/b.xml", p.resolveUrl("http://a.test/x/a.xml", "b.xml"));
        assertEquals("http://a.test/b.xml", p.resolveUrl("http://a.test/x/a.xml", "/b.xml"));
        assertEquals("https://o.test/b.xml", p.resolveUrl("http://a.test/x/a.xml", "https://o.test/b.xml"));
        assertEquals("b.xml", p.resolveUrl(null, "b.xml"));
        assertEquals("b.xml", p.resolveUrl("no base", "b.xml"));
    }
}
