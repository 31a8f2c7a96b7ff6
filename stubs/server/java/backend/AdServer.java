// Stand-in for the ad servers the app's ads SDK (com.cytevan.ads) talks to, which can't be had
// here. It serves, under /ads/ of the backend stand-in's HttpServer:
//   /ads/vmap.xml         VMAP 1.0: a preroll ("start", AdTagURI -> vast-inline.xml), a midroll at
//                         50% (inline VAST with an image ad) and an endroll ("end", AdTagURI ->
//                         vast-wrapper.xml)
//   /ads/vast-inline.xml  VAST 3.0 inline: a pod of a 5 s video ad (sequence 1) and a 5 s image ad
//                         (sequence 2), with impression, tracking, click and error beacons
//   /ads/vast-wrapper.xml VAST 3.0 wrapper of vast-inline.xml, with beacons of its own
//   /ads/mast.xml         MAST: preroll (OnItemStart), midroll (Position 00:00:10), postroll (OnItemEnd)
//   /ads/media/<file>     the media they name (data/ads/media: ad.mp4, a 5 s 160x90 video; ad.png)
//   /ads/track?...        beacons (impression, tracking events, clicks, errors): each hit's query
//                         string is recorded, in order, and readable through hits(); answers a 1x1 GIF
// Every URL in the documents is made from the base URL of the request (http://<Host header>/).
// The media files are read from the directory of the system property "backend.data" if set, else
// from stubs/server/data under the working directory.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers each document request with one fixed template whose only changing part is the {base}
 * address, whatever the query string or any header but Host, unlike a real ad server, which picks
 * ads per request. The VMAP and MAST documents always lead to the same two VAST documents, and
 * beacon hits are kept only in this process's memory, where hits() reads them.
 */
public final class AdServer {

    private static final List<String> HITS = Collections.synchronizedList(new ArrayList<String>());

    /** A transparent 1x1 GIF, the usual answer to a beacon. */
    private static final byte[] PIXEL = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'
    };

    private static final String VAST_INLINE =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<VAST version=\"3.0\">\n"
            + "  <Ad id=\"ad-video-1\" sequence=\"1\">\n"
            + "    <InLine>\n"
            + "      <AdSystem>AdServer stand-in</AdSystem>\n"
            + "      <AdTitle>Stand-in video ad</AdTitle>\n"
            + "      <Error>{base}ads/track?event=error&amp;ad=ad-video-1&amp;code=[ERRORCODE]</Error>\n"
            + "      <Impression id=\"imp-1\">{base}ads/track?event=impression&amp;ad=ad-video-1</Impression>\n"
            + "      <Creatives>\n"
            + "        <Creative id=\"creative-video-1\" sequence=\"1\">\n"
            + "          <Linear>\n"
            + "            <Duration>00:00:05</Duration>\n"
            + "            <TrackingEvents>\n"
            + trackingEvents("ad-video-1")
            + "            </TrackingEvents>\n"
            + "            <VideoClicks>\n"
            + "              <ClickThrough>{base}ads/track?event=clickthrough&amp;ad=ad-video-1</ClickThrough>\n"
            + "              <ClickTracking id=\"click-1\">{base}ads/track?event=click&amp;ad=ad-video-1</ClickTracking>\n"
            + "            </VideoClicks>\n"
            + "            <MediaFiles>\n"
            + "              <MediaFile id=\"media-video-1\" delivery=\"progressive\" type=\"video/mp4\" width=\"160\" height=\"90\" bitrate=\"20\">{base}ads/media/ad.mp4</MediaFile>\n"
            + "            </MediaFiles>\n"
            + "          </Linear>\n"
            + "        </Creative>\n"
            + "      </Creatives>\n"
            + "    </InLine>\n"
            + "  </Ad>\n"
            + "  <Ad id=\"ad-image-1\" sequence=\"2\">\n"
            + "    <InLine>\n"
            + "      <AdSystem>AdServer stand-in</AdSystem>\n"
            + "      <AdTitle>Stand-in image ad</AdTitle>\n"
            + "      <Impression>{base}ads/track?event=impression&amp;ad=ad-image-1</Impression>\n"
            + "      <Creatives>\n"
            + "        <Creative id=\"creative-image-1\">\n"
            + "          <Linear>\n"
            + "            <Duration>00:00:05</Duration>\n"
            + "            <TrackingEvents>\n"
            + trackingEvents("ad-image-1")
            + "            </TrackingEvents>\n"
            + "            <MediaFiles>\n"
            + "              <MediaFile delivery=\"progressive\" type=\"image/png\" width=\"320\" height=\"180\">{base}ads/media/ad.png</MediaFile>\n"
            + "            </MediaFiles>\n"
            + "          </Linear>\n"
            + "        </Creative>\n"
            + "      </Creatives>\n"
            + "    </InLine>\n"
            + "  </Ad>\n"
            + "</VAST>\n";

    private static final String VAST_WRAPPER =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<VAST version=\"3.0\">\n"
            + "  <Error>{base}ads/track?event=error&amp;doc=vast-wrapper&amp;code=[ERRORCODE]</Error>\n"
            + "  <Ad id=\"wrapper-1\">\n"
            + "    <Wrapper followAdditionalWrappers=\"true\" allowMultipleAds=\"true\" fallbackOnNoAd=\"true\">\n"
            + "      <AdSystem>AdServer stand-in</AdSystem>\n"
            + "      <VASTAdTagURI><![CDATA[{base}ads/vast-inline.xml]]></VASTAdTagURI>\n"
            + "      <Error>{base}ads/track?event=error&amp;ad=wrapper-1&amp;code=[ERRORCODE]</Error>\n"
            + "      <Impression>{base}ads/track?event=impression&amp;ad=wrapper-1</Impression>\n"
            + "      <Creatives>\n"
            + "        <Creative id=\"creative-wrapper-1\">\n"
            + "          <Linear>\n"
            + "            <TrackingEvents>\n"
            + "              <Tracking event=\"start\">{base}ads/track?event=start&amp;ad=wrapper-1</Tracking>\n"
            + "              <Tracking event=\"complete\">{base}ads/track?event=complete&amp;ad=wrapper-1</Tracking>\n"
            + "            </TrackingEvents>\n"
            + "            <VideoClicks>\n"
            + "              <ClickTracking>{base}ads/track?event=click&amp;ad=wrapper-1</ClickTracking>\n"
            + "            </VideoClicks>\n"
            + "          </Linear>\n"
            + "        </Creative>\n"
            + "      </Creatives>\n"
            + "    </Wrapper>\n"
            + "  </Ad>\n"
            + "</VAST>\n";

    private static final String VMAP =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n"
            + "  <vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"preroll\">\n"
            + "    <vmap:AdSource id=\"preroll-source\" allowMultipleAds=\"true\" followRedirects=\"true\">\n"
            + "      <vmap:AdTagURI templateType=\"vast3\"><![CDATA[{base}ads/vast-inline.xml]]></vmap:AdTagURI>\n"
            + "    </vmap:AdSource>\n"
            + "    <vmap:TrackingEvents>\n"
            + "      <vmap:Tracking event=\"breakStart\">{base}ads/track?event=breakStart&amp;break=preroll</vmap:Tracking>\n"
            + "      <vmap:Tracking event=\"error\">{base}ads/track?event=error&amp;break=preroll&amp;code=[ERRORCODE]</vmap:Tracking>\n"
            + "    </vmap:TrackingEvents>\n"
            + "  </vmap:AdBreak>\n"
            + "  <vmap:AdBreak timeOffset=\"50%\" breakType=\"linear\" breakId=\"midroll-1\">\n"
            + "    <vmap:AdSource id=\"midroll-source\" allowMultipleAds=\"false\" followRedirects=\"true\">\n"
            + "      <vmap:VASTAdData>\n"
            + "        <VAST version=\"3.0\">\n"
            + "          <Ad id=\"ad-midroll-image\">\n"
            + "            <InLine>\n"
            + "              <AdSystem>AdServer stand-in</AdSystem>\n"
            + "              <AdTitle>Stand-in midroll image ad</AdTitle>\n"
            + "              <Impression>{base}ads/track?event=impression&amp;ad=ad-midroll-image</Impression>\n"
            + "              <Creatives>\n"
            + "                <Creative>\n"
            + "                  <Linear>\n"
            + "                    <Duration>00:00:05</Duration>\n"
            + "                    <TrackingEvents>\n"
            + trackingEvents("ad-midroll-image")
            + "                    </TrackingEvents>\n"
            + "                    <MediaFiles>\n"
            + "                      <MediaFile delivery=\"progressive\" type=\"image/png\" width=\"320\" height=\"180\">{base}ads/media/ad.png</MediaFile>\n"
            + "                    </MediaFiles>\n"
            + "                  </Linear>\n"
            + "                </Creative>\n"
            + "              </Creatives>\n"
            + "            </InLine>\n"
            + "          </Ad>\n"
            + "        </VAST>\n"
            + "      </vmap:VASTAdData>\n"
            + "    </vmap:AdSource>\n"
            + "    <vmap:TrackingEvents>\n"
            + "      <vmap:Tracking event=\"error\">{base}ads/track?event=error&amp;break=midroll-1&amp;code=[ERRORCODE]</vmap:Tracking>\n"
            + "    </vmap:TrackingEvents>\n"
            + "  </vmap:AdBreak>\n"
            + "  <vmap:AdBreak timeOffset=\"end\" breakType=\"linear\" breakId=\"endroll\">\n"
            + "    <vmap:AdSource id=\"endroll-source\" allowMultipleAds=\"true\" followRedirects=\"true\">\n"
            + "      <vmap:AdTagURI templateType=\"vast3\"><![CDATA[{base}ads/vast-wrapper.xml]]></vmap:AdTagURI>\n"
            + "    </vmap:AdSource>\n"
            + "  </vmap:AdBreak>\n"
            + "</vmap:VMAP>\n";

    private static final String MAST =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<MAST xmlns=\"http://openvideoplayer.sf.net/mast\" version=\"1.0\">\n"
            + "  <triggers>\n"
            + "    <trigger id=\"preroll\" description=\"before the item\">\n"
            + "      <startConditions>\n"
            + "        <condition type=\"event\" name=\"OnItemStart\"/>\n"
            + "      </startConditions>\n"
            + "      <sources>\n"
            + "        <source uri=\"{base}ads/vast-inline.xml\" format=\"vast\">\n"
            + "          <targets>\n"
            + "            <target region=\"VideoArea\" type=\"linear\"/>\n"
            + "          </targets>\n"
            + "        </source>\n"
            + "      </sources>\n"
            + "    </trigger>\n"
            + "    <trigger id=\"midroll\" description=\"at 10 s\">\n"
            + "      <startConditions>\n"
            + "        <condition type=\"property\" name=\"Position\" operator=\"GEQ\" value=\"00:00:10\"/>\n"
            + "      </startConditions>\n"
            + "      <endConditions>\n"
            + "        <condition type=\"event\" name=\"OnItemEnd\"/>\n"
            + "      </endConditions>\n"
            + "      <sources>\n"
            + "        <source uri=\"{base}ads/vast-wrapper.xml\" format=\"vast\"/>\n"
            + "      </sources>\n"
            + "    </trigger>\n"
            + "    <trigger id=\"postroll\" description=\"after the item\">\n"
            + "      <startConditions>\n"
            + "        <condition type=\"event\" name=\"OnItemEnd\"/>\n"
            + "      </startConditions>\n"
            + "      <sources>\n"
            + "        <source uri=\"{base}ads/vast-inline.xml\" format=\"vast\"/>\n"
            + "      </sources>\n"
            + "    </trigger>\n"
            + "  </triggers>\n"
            + "</MAST>\n";

    private AdServer() {
    }

    private static String trackingEvents(String adId) {
        StringBuilder sb = new StringBuilder();
        for (String event : new String[] {"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
                "complete", "pause", "resume"}) {
            sb.append("              <Tracking event=\"").append(event).append("\">{base}ads/track?event=")
                    .append(event).append("&amp;ad=").append(adId).append("</Tracking>\n");
        }
        return sb.toString();
    }

    /** Serves the ad documents, media and beacons under /ads/ of server. */
    public static void install(HttpServer server) {
        server.createContext("/ads/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** The query strings of the beacon hits so far, in order (e.g. "event=start&ad=ad-video-1"). */
    public static List<String> hits() {
        synchronized (HITS) {
            return new ArrayList<String>(HITS);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring("/ads/".length());
        // Every beacon gets status 200 and the same image, whatever its parameters; a hit with no
        // query string is still recorded, as an empty string.
        if (name.equals("track")) {
            String query = exchange.getRequestURI().getRawQuery();
            HITS.add(query == null ? "" : query);
            send(exchange, 200, "image/gif", PIXEL);
        } else if (name.equals("vmap.xml")) {
            sendDocument(exchange, VMAP);
        } else if (name.equals("vast-inline.xml")) {
            sendDocument(exchange, VAST_INLINE);
        } else if (name.equals("vast-wrapper.xml")) {
            sendDocument(exchange, VAST_WRAPPER);
        } else if (name.equals("mast.xml")) {
            sendDocument(exchange, MAST);
        } else if (name.startsWith("media/") && name.indexOf("..") < 0) {
            File file = new File(new File(dataDir(), "ads/media"), name.substring("media/".length()));
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendDocument(HttpExchange exchange, String template) throws IOException {
        String document = template.replace("{base}", baseUrl(exchange));
        send(exchange, 200, "application/xml; charset=utf-8", document.getBytes(StandardCharsets.UTF_8));
    }

    /** http://<Host header>/, or http://localhost:<port>/ without one. */
    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host + "/";
    }

    private static File dataDir() {
        String dir = System.getProperty("backend.data");
        return new File(dir != null && !dir.isEmpty() ? dir : "stubs/server/data");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
