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
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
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
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    /** Starts a server on the port (0 picks a free one); stop() ends it. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8311);
        System.out.println("[backend] serving " + s.data.toAbsolutePath() + " at " + s.baseUrl()
                + " (tenants: " + s.baseUrl() + "tenants.json)");
    }

    private BackendServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        String dir = System.getProperty("backend.data");
        data = Paths.get(dir != null ? dir : "stubs/server/data");
        catalogue = new Catalogue(data);
        store = new Store(data, catalogue);
        catalogue.routes(this);
        store.routes(this);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        try { // the ad server (ADS area) serves /ads/ when its class is there
            Class.forName("backend.AdServer").getMethod("install", HttpServer.class).invoke(null, http);
        } catch (ClassNotFoundException e) {
            System.out.println("[backend] no AdServer class: /ads/ not served");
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

    // ---- routing

    interface Handler {
        Object handle(Req r);
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /** Registers an API route; the path is relative to api/ and may hold {name} parts. */
    void on(String method, String path, Handler h) {
        routes.add(new Route(method, Pattern.compile("^" + path.replaceAll("\\{\\w+}", "([^/]+)") + "$"), h));
    }

    /** An API error: the HTTP status and the translation key sent as error.key. */
    static class Err extends RuntimeException {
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
        String method, path, base, apiBase;
        final List<String> args = new ArrayList<>();
        final Map<String, Object> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Headers headers;
        Store.Session session;
        final JsonObject meta = new JsonObject();

        String s(String... names) {
            for (String n : names) {
                Object v = params.get(n);
                if (v instanceof List) v = ((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0);
                if (v instanceof JsonElement) v = ((JsonElement) v).isJsonPrimitive() ? ((JsonElement) v).getAsString() : null;
                if (v != null && !"null".equals(v)) return v.toString();
            }
            return null;
        }

        Integer i(String name) {
            String v = s(name);
            try {
                return v == null || v.isEmpty() ? null : (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        double d(String name) {
            String v = s(name);
            try {
                return v == null ? 0 : Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        boolean b(String name) {
            return "true".equalsIgnoreCase(s(name)) || "1".equals(s(name));
        }

        /** A list parameter (repeated form field, JSON array, or comma list) as ints. */
        List<Integer> ints(String name) {
            Object v = params.get(name);
            List<Integer> res = new ArrayList<>();
            if (v == null) return res;
            List<?> items = v instanceof List ? (List<?>) v : Collections.singletonList(v);
            for (Object o : items) {
                for (String p : String.valueOf(o).replaceAll("[\\[\\]\\s]", "").split(",")) {
                    if (!p.isEmpty()) res.add((int) Double.parseDouble(p));
                }
            }
            return res;
        }

        int arg(int index) {
            try {
                return (int) Long.parseLong(args.get(index));
            } catch (NumberFormatException e) {
                throw new Err(400, "_msg_bad_request_");
            }
        }

        Store.Session user() {
            if (session == null) throw new Err(401, "_msg_not_authorized_");
            return session;
        }
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port()) + "/";
            Matcher m = API.matcher(path);
            if (m.matches()) {
                api(ex, base, m.group(1), m.group(2));
            } else if (path.equals("/tenants.json")) {
                send(ex, 200, "application/json", catalogue.tenants(base).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/")) {
                media(ex, path.substring(7));
            } else if (path.startsWith("/pay/")) {
                send(ex, 200, "text/html", store.paymentPage(path.substring(5)).getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("^/[a-z]{2}(/.*)?$")) {
                send(ex, 200, "text/html", catalogue.webPage(path.substring(4)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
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
        r.path = rest;
        r.base = base;
        r.apiBase = base + (tenant != null ? tenant + "/" : "") + "api/";
        r.headers = ex.getRequestHeaders();
        parseParams(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(r.headers.getFirst("Content-Type"));
        if (body.length > 0 && type.contains("json")) {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                    if (e.getValue().isJsonArray()) {
                        List<String> list = new ArrayList<>();
                        for (JsonElement item : e.getValue().getAsJsonArray()) list.add(item.isJsonPrimitive() ? item.getAsString() : item.toString());
                        r.params.put(e.getKey(), list);
                    } else if (!e.getValue().isJsonNull()) {
                        r.params.put(e.getKey(), e.getValue());
                    }
                }
            }
        } else if (body.length > 0) {
            parseParams(new String(body, StandardCharsets.UTF_8), r.params);
        }
        String auth = r.headers.getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) r.session = store.session(auth.substring(7).trim());

        JsonObject env = new JsonObject();
        int status = 200;
        try {
            Route route = null;
            for (Route candidate : routes) {
                Matcher m = candidate.pattern.matcher(rest);
                if (candidate.method.equals(r.method) && m.matches()) {
                    for (int g = 1; g <= m.groupCount(); g++) r.args.add(URLDecoder.decode(m.group(g), "UTF-8"));
                    route = candidate;
                    break;
                }
            }
            if (route == null) throw new Err(404, "_msg_not_found_");
            if (rest.startsWith("me/")) r.user();
            Object result = route.handler.handle(r);
            JsonElement tree = GSON.toJsonTree(result);
            if (!r.meta.has("total")) r.meta.addProperty("total", tree.isJsonArray() ? tree.getAsJsonArray().size() : 0);
            env.addProperty("status", 200);
            env.add("result", tree);
            env.add("metaData", r.meta);
        } catch (Err e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("key", e.key);
            env.addProperty("status", e.status);
            env.add("error", error);
        }
        String json = GSON.toJson(env).replace("{base}", base).replace("{api}", r.apiBase);
        send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void parseParams(String raw, Map<String, Object> into) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").replace("[]", "");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            Object old = into.get(key);
            if (old == null) {
                into.put(key, value);
            } else {
                List<Object> list = new ArrayList<>();
                if (old instanceof List) list.addAll((List<?>) old); else list.add(old);
                list.add(value);
                into.put(key, list);
            }
        }
    }

    // ---- media: files from data/media, generated images, a live HLS playlist, keep-alive

    private void media(HttpExchange ex, String rest) throws IOException {
        if (rest.endsWith("/keepalive")) {
            store.keepAlive(rest.substring(0, rest.length() - 10));
            send(ex, 200, "application/json", "{\"status\":200}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String file = rest.substring(rest.lastIndexOf('/') + 1);
        if (rest.startsWith("img/") && file.endsWith(".png")) {
            send(ex, 200, "image/png", images.computeIfAbsent(file, BackendServer::image));
        } else if (file.equals("live.m3u8")) {
            long seq = System.currentTimeMillis() / 2000;
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n");
            for (int i = 0; i < 3; i++) sb.append("#EXT-X-DISCONTINUITY\n#EXTINF:2.0,\nlive.ts?n=").append(seq + i).append('\n');
            send(ex, 200, "application/x-mpegURL", sb.toString().getBytes(StandardCharsets.UTF_8));
        } else if (file.matches("[\\w.-]+") && Files.isRegularFile(data.resolve("media").resolve(file))) {
            String type = file.endsWith(".mp4") ? "video/mp4" : file.endsWith(".m4a") ? "audio/mp4" : file.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
            send(ex, 200, type, Files.readAllBytes(data.resolve("media").resolve(file)));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A placeholder picture: a solid colour from the name, a band, and the template's aspect. */
    private static byte[] image(String name) {
        boolean portrait = name.contains("-poster");
        boolean square = name.startsWith("avatar") || name.contains("logo");
        int w = portrait ? 160 : square ? 120 : 256, h = portrait ? 240 : square ? 120 : 144;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.replaceAll("-[^-]*$", "").hashCode() & 0xffff) / 65535f, 0.55f, 0.75f));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 255, 255, 90));
        g.fillRect(0, h * 2 / 3, w, h / 6);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") || type.endsWith("json") ? "; charset=utf-8" : ""));
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
