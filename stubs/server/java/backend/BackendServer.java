/*
 * Stand-in backend for local runs and tests: a small working replacement of the VOD backend
 * (tenants, config, catalogue, accounts, playback sessions, media files) on the JDK's HTTP server
 * and Gson. Data comes from stubs/server/data (or -Dbackend.data=DIR); changes stay in memory.
 * Every URL it hands out is built from its own base URL. Run: java backend.BackendServer [port]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern API = Pattern.compile("^/(?:(t\\d+)/)?api/(.*)$");

    final Path data;
    final Catalogue catalogue;
    final Store store;
    final HssServer hss;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Object[]> routes = new ArrayList<>(); // {method, Pattern, Handler}
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** Starts a server on the port (0 picks a free one); stop() ends it. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8311);
        System.out.println("[backend] serving " + s.data.toAbsolutePath() + " at " + s.baseUrl() + " (tenants: " + s.baseUrl() + "tenants.json)");
    }

    private BackendServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        // The app's HTTP client keeps idle connections 5 minutes and does not retry a call on one the
        // server has closed: the JDK server's 30 s would fail the first call after a pause.
        System.setProperty("sun.net.httpserver.idleInterval", "600");
        data = Paths.get(System.getProperty("backend.data", "stubs/server/data"));
        catalogue = new Catalogue(data);
        store = new Store(data, catalogue);
        catalogue.routes(this);
        store.routes(this);
        hss = new HssServer(data);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        try { // the ad server (ADS area) serves /ads/ when its class is there
            Class.forName("backend.AdServer").getMethod("install", HttpServer.class).invoke(null, http);
        } catch (ClassNotFoundException e) {
            System.out.println("[backend] no AdServer: /ads/ is not served");
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        http.setExecutor(executor);
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public Store store() {
        return store;
    }

    public HssServer hss() {
        return hss;
    }

    // ---- routing

    interface Handler {
        Object handle(Req r);
    }

    /** Registers an API route; the path is relative to api/ and may hold {name} parts. */
    void on(String method, String path, Handler h) {
        routes.add(new Object[]{method, Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)")), h});
    }

    /** For handlers that only change state: the value is dropped, the result is null. */
    static Object done(Object ignored) {
        return null;
    }

    /** An API error: the HTTP status and the translation key sent as error.key. */
    static class Err extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String key;

        Err(int status, String key) {
            super(key);
            this.status = status;
            this.key = key;
        }
    }

    /** One API request: path arguments, merged query/form/JSON parameters, the caller's session. */
    static class Req {
        String method, base, apiBase;
        final List<String> args = new ArrayList<>();
        final Map<String, Object> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // String or List<String>
        Headers headers;
        Store.Session session;
        final JsonObject meta = new JsonObject();

        /** The first of these parameters that is set. */
        String s(String... names) {
            for (String n : names) {
                Object v = params.get(n);
                v = v instanceof List ? (((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0)) : v;
                if (v != null && !"null".equals(v)) return v.toString();
            }
            return null;
        }

        Integer i(String name) {
            return s(name) == null || !s(name).matches("-?\\d+(\\.\\d*)?") ? null : (int) Double.parseDouble(s(name));
        }

        double d(String name) {
            return s(name) == null || !s(name).matches("-?\\d+(\\.\\d*)?([eE]-?\\d+)?") ? 0 : Double.parseDouble(s(name));
        }

        boolean b(String name) {
            return "true".equalsIgnoreCase(s(name)) || "1".equals(s(name));
        }

        /** A list parameter (repeated field, JSON array or comma list) as ints. */
        List<Integer> ints(String name) {
            List<Integer> res = new ArrayList<>();
            Object v = params.get(name);
            for (Object o : v instanceof List ? (List<?>) v : v == null ? new ArrayList<>() : java.util.Collections.singletonList(v)) {
                for (String p : o.toString().replaceAll("[\\[\\]\\s]", "").split(",")) if (p.matches("\\d+(\\.0)?")) res.add((int) Double.parseDouble(p));
            }
            return res;
        }

        int arg(int index) {
            if (!args.get(index).matches("\\d{1,9}")) throw new Err(400, "_msg_bad_request_");
            return Integer.parseInt(args.get(index));
        }

        JsonObject json() {
            return GSON.toJsonTree(params).getAsJsonObject();
        }
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath(), host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port()) + "/";
            Matcher m = API.matcher(path);
            if (m.matches()) api(ex, base, m.group(1), m.group(2));
            else if (path.equals("/tenants.json")) send(ex, 200, "application/json", catalogue.tenants(base).getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/media/")) media(ex, path.substring(7));
            else if (path.startsWith("/hss-lite/")) hss.handle(ex, path.substring(10));
            else if (path.startsWith("/pay/")) send(ex, 200, "text/html", store.paymentPage(path.substring(5)).getBytes(StandardCharsets.UTF_8));
            else if (path.matches("/[a-z]{2}(/.*)?")) send(ex, 200, "text/html", catalogue.webPage(path.substring(Math.min(4, path.length()))).getBytes(StandardCharsets.UTF_8));
            else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json", "{\"status\":500,\"error\":{\"key\":\"_Error_\"}}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String base, String tenant, String rest) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.base = base;
        r.apiBase = base + (tenant != null ? tenant + "/" : "") + "api/";
        r.headers = ex.getRequestHeaders();
        parse(ex.getRequestURI().getRawQuery(), r.params);
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        if (String.valueOf(r.headers.getFirst("Content-Type")).contains("json") && body.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                List<String> list = new ArrayList<>();
                for (JsonElement item : e.getValue().isJsonArray() ? e.getValue().getAsJsonArray() : Catalogue.list(e.getValue())) {
                    if (!item.isJsonNull()) list.add(item.isJsonPrimitive() ? item.getAsString() : item.toString());
                }
                if (!list.isEmpty() || e.getValue().isJsonArray()) r.params.put(e.getKey(), e.getValue().isJsonArray() ? list : list.get(0));
            }
        } else {
            parse(body, r.params);
        }
        String auth = r.headers.getFirst("Authorization");
        r.session = auth != null && auth.startsWith("Bearer ") ? store.session(auth.substring(7).trim()) : null;

        JsonObject env = new JsonObject();
        int status = 200;
        try {
            Handler handler = null;
            for (Object[] route : routes) {
                Matcher m = ((Pattern) route[1]).matcher(rest);
                if (handler == null && route[0].equals(r.method) && m.matches()) {
                    for (int g = 1; g <= m.groupCount(); g++) r.args.add(URLDecoder.decode(m.group(g), "UTF-8"));
                    handler = (Handler) route[2];
                }
            }
            if (handler == null) throw new Err(404, "_msg_not_found_");
            if (rest.startsWith("me/") && r.session == null) throw new Err(401, "_msg_not_authorized_");
            JsonElement result;
            synchronized (store) { // one request at a time changes or reads the state
                result = GSON.toJsonTree(handler.handle(r));
            }
            if (!r.meta.has("total")) r.meta.addProperty("total", result.isJsonArray() ? result.getAsJsonArray().size() : 0);
            env.addProperty("status", 200);
            env.add("result", result);
            env.add("metaData", r.meta);
        } catch (Err e) {
            env.addProperty("status", status = e.status);
            env.add("error", Catalogue.obj("key", e.key));
        }
        send(ex, status, "application/json", GSON.toJson(env).replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    static void parse(String raw, Map<String, Object> into) throws UnsupportedEncodingException {
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").replace("[]", "");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            Object old = into.get(key);
            List<Object> list = new ArrayList<>();
            if (old instanceof List) list.addAll((List<?>) old); else if (old != null) list.add(old);
            list.add(value);
            into.put(key, old == null ? value : list);
        }
    }

    // ---- media: files from data/media, generated pictures, a live HLS playlist, keep-alive

    private void media(HttpExchange ex, String rest) throws IOException {
        String file = rest.substring(rest.lastIndexOf('/') + 1);
        Path f = data.resolve("media").resolve(file);
        if (rest.endsWith("/keepalive")) {
            store.keepAlives.add(rest.substring(0, rest.length() - 10));
            send(ex, 200, "application/json", "{\"status\":200}".getBytes(StandardCharsets.UTF_8));
        } else if (rest.startsWith("img/") && file.endsWith(".png")) {
            send(ex, 200, "image/png", images.computeIfAbsent(file, BackendServer::image));
        } else if (file.equals("live.m3u8")) { // a sliding live window over the same 1 s segment
            long seq = System.currentTimeMillis() / 1000;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
            for (long i = seq; i < seq + 3; i++) sb.append("#EXT-X-DISCONTINUITY\n#EXTINF:1.0,\nlive.ts?n=").append(i).append('\n');
            send(ex, 200, "application/x-mpegURL", sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (file.matches("[\\w-]+\\.(mp4|m4a|ts)") && Files.isRegularFile(f)) {
            send(ex, 200, file.endsWith("ts") ? "video/mp2t" : file.endsWith("a") ? "audio/mp4" : "video/mp4", Files.readAllBytes(f));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A placeholder picture in a colour made from its name, in the template's aspect. */
    private static byte[] image(String name) {
        int w = name.contains("-poster") ? 160 : name.matches("avatar.*|.*logo.*") ? 120 : 256, h = name.contains("-poster") ? 240 : w == 120 ? 120 : 144;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.replaceAll("-[^-]*$", "").hashCode() & 0xffff) / 65535f, 0.55f, 0.75f));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 90));
        g.fillRect(0, h * 2 / 3, w, h / 6);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.matches("text/.*|.*json") ? "; charset=utf-8" : ""));
        ex.sendResponseHeaders(status, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
        if (!"HEAD".equals(ex.getRequestMethod())) ex.getResponseBody().write(body);
    }
}
