/*
 * Stand-in backend for local runs and tests: the catalogue (application record, strings, tenants,
 * navigation tree, collections, assets, EPG, search, racing) from data/*.json, each asset expanded
 * into the app's Asset shape. Per-user parts (entitlements, bookmarks, EPG actions) come from Store.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import backend.BackendServer.Err;
import backend.BackendServer.Req;

/**
 * Loads the catalogue, application and strings JSON once at construction, and walks the navigation
 * tree recursively so every node has its level and location before any request arrives. routes
 * then registers handlers on BackendServer that answer from these in-memory maps. Responses are
 * built with obj, tree and view. Lists go through page, which reads take and skip, writes the
 * total into the request's metadata and turns asset ids into views. The constructor does not set
 * the store field, yet page, view and several handlers call it, so it must be assigned before
 * requests reach them. Channel EPG events are worked out from the programme cycle on each call and
 * are never stored.
 */
class Catalogue {
    static final long ANCHOR = 1704067200L, STARTED = now(); // EPG cycles repeat from 2024-01-01T00:00Z
    private static final String[] TEMPLATES = {"poster", "landscape", "thumbnail", "logo", "channel-logo", "weblink", "banner"};

    final Path data;
    final JsonObject cat, app, strings;
    final Map<Integer, JsonObject> assets = new LinkedHashMap<>(), nodes = new LinkedHashMap<>(), banners = new LinkedHashMap<>();
    Store store;

    Catalogue(Path data) throws IOException {
        this.data = data;
        cat = read(data, "catalogue.json");
        app = read(data, "application.json");
        strings = read(data, "strings.json");
        for (JsonElement e : cat.getAsJsonArray("assets")) assets.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        for (JsonElement e : cat.getAsJsonArray("banners")) banners.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        index(cat.getAsJsonObject("tree"), null);
    }

    static JsonObject read(Path dir, String name) throws IOException {
        JsonObject o = JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)).getAsJsonObject();
        o.remove("_comment");
        return o;
    }

    /**
     * Gives each tree node its level, location (names) and locationSlug (slugs below the nav level).
     * The level counts from the leaves as the app's lists read it (GenericAdapter): 0 for an item
     * without children, 1 for a group of items, and so on.
     */
    private void index(JsonObject n, JsonObject parent) {
        nodes.put(id(n), n);
        boolean top = parent == null || str(parent, "type").equals("nav");
        n.addProperty("locationSlug", (top ? "" : str(parent, "locationSlug") + "/") + str(n, "slug"));
        n.addProperty("location", (top ? "" : str(parent, "location") + "/") + str(n, "name"));
        int level = 0;
        for (JsonElement c : arr(n, "c")) {
            index(c.getAsJsonObject(), n);
            level = Math.max(level, c.getAsJsonObject().get("level").getAsInt() + 1);
        }
        n.addProperty("level", level);
    }

    void routes(BackendServer s) {
        s.on("GET", "config", r -> obj("apiBaseUri", r.apiBase));
        s.on("GET", "application", r -> {
            JsonObject a = app.deepCopy(), racing = a.getAsJsonObject("racingOptions");
            if (r.apiBase.matches(".*/t\\d+/api/")) a.addProperty("name", str(a, "name") + " (" + r.apiBase.replaceAll(".*/(t\\d+)/api/", "$1") + ")");
            for (String k : new String[]{"raceArchivesLatestCollection", "raceEventCalendarCollection"}) racing.add(k, tree(node(racing.get(k).getAsInt())));
            return a;
        });
        s.on("GET", "resource-strings", r -> {
            List<Object> res = new ArrayList<>();
            strings.entrySet().stream().filter(e -> e.getKey().startsWith("_")).forEach(e -> res.add(obj("key", e.getKey(), "value", e.getValue())));
            for (String key : str(strings, "auto").split(" ")) { // text made from the key: "_Add_Recording_" -> "Add Recording"
                String text = key.replaceAll("^_+|_+$", "").replace('_', ' ');
                res.add(obj("key", key, "value", text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1)));
            }
            return res;
        });
        s.on("GET", "ratings", r -> cat.get("ratings"));
        s.on("GET", "avatars", r -> {
            List<Object> res = new ArrayList<>();
            for (JsonElement e : cat.getAsJsonArray("avatars")) res.add(obj("name", e, "path", "avatars/" + e.getAsString() + ".png", "url", "{base}media/img/avatar-" + e.getAsString() + ".png"));
            return res;
        });
        s.on("GET", "collections/root", r -> {
            JsonObject n = nodes.values().stream().filter(x -> str(x, "slug").equals(r.s("slug"))).findFirst().orElse(cat.getAsJsonObject("tree"));
            return tree(n);
        });
        // id 0: the race days the app makes from the archive search have no collection here
        s.on("GET", "collections/{id}/assets", r -> r.arg(0) == 0 ? page(new ArrayList<Integer>(), r) : collectionAssets(node(r.arg(0)), r));
        s.on("GET", "recommendations/{slug}", r -> page(recommended(r.args.get(0)), r));
        s.on("GET", "collections/{id}/banners", r -> {
            List<Object> res = new ArrayList<>();
            for (int id : ids(node(r.arg(0)), "banners")) {
                JsonObject b = banners.get(id);
                res.add(obj("id", id, "name", b.get("name"), "url", b.get("url"), "urlResolve", b.has("urlResolve"), "urlNewPage", b.get("urlNewPage"),
                        "authenticationRequired", false, "images", images("banner-" + id)));
            }
            return res;
        });
        s.on("GET", "collections/{id}/genres", r -> {
            LinkedHashSet<String> slugs = new LinkedHashSet<>();
            for (int id : ids(node(r.arg(0)), "assets")) for (JsonElement g : arr(asset(id), "genres")) slugs.add(g.getAsString());
            List<Object> res = new ArrayList<>();
            for (String g : slugs) res.add(obj("name", cat.getAsJsonObject("genres").get(g), "slug", g));
            return res;
        });
        s.on("GET", "collections/{id}/weblinks", r -> page(ids(node(r.arg(0)), "links"), r));
        s.on("GET", "racing/venues", r -> cat.get("venues"));
        s.on("GET", "racing/archives", this::raceArchives);
        s.on("POST", "assets/{id}/resolve-url", r -> asset(r.arg(0)).has("url") ? str(asset(r.arg(0)), "url") : "{base}en/asset/" + r.arg(0) + "?ml=true");
        s.on("POST", "banners/{id}/resolve-url", r -> str(banners.get(r.arg(0)), "url"));
        s.on("POST", "collections/{id}/resolve-url", r -> "{base}en/" + str(node(r.arg(0)), "locationSlug") + "?ml=true");
        s.on("GET", "assets/{id}", r -> {
            JsonObject v = view(asset(r.arg(0)), r.session);
            Integer hero = r.i("heroAssetId"); // a channel shows the event asked for: by id, by time, else now
            long[] ev = hero != null && hero / 100000 == r.arg(0) ? event(hero) : null;
            if (ev == null && r.s("dateTime") != null && r.s("dateTime").matches("\\d{4}-.*")) ev = events(r.arg(0), parseTime(r.s("dateTime")), parseTime(r.s("dateTime")) + 1).get(0);
            if (ev != null) v.add("epgEvent", epgEvent(ev, r.session));
            return v;
        });
        s.on("GET", "assets/{id}/watch", r -> view(asset(r.arg(0)), r.session));
        s.on("GET", "assets/{id}/next", this::nextAsset);
        s.on("GET", "assets/{id}/children", r -> contained(children(id(asset(r.arg(0)))), r.session, "season", r.arg(0)));
        s.on("GET", "assets/{id}/packages", r -> page(packagesOf(r.arg(0)), r));
        s.on("GET", "assets/{id}/related", r -> { // same type, a genre in common
            JsonObject a = asset(r.arg(0));
            List<Integer> res = new ArrayList<>();
            for (JsonObject o : assets.values()) {
                if (id(o) != id(a) && str(o, "type").equals(str(a, "type")) && arr(o, "genres").asList().stream().anyMatch(arr(a, "genres")::contains)) res.add(id(o));
            }
            return page(res, r);
        });
        s.on("GET", "search", r -> {
            String q = r.s("q") == null ? "" : r.s("q").toLowerCase(Locale.ROOT).trim();
            List<Integer> res = new ArrayList<>();
            for (JsonObject a : assets.values()) {
                String text = (str(a, "title") + " " + str(a, "summary") + " " + str(a, "cast")).toLowerCase(Locale.ROOT);
                if (!q.isEmpty() && text.contains(q) && !str(a, "type").equals("web-link")) res.add(id(a));
            }
            return page(res, r);
        });
    }

    String tenants(String base) {
        try {
            JsonObject t = read(data, "tenants.json");
            if (Boolean.getBoolean("backend.singlePartner")) { // one country, one partner: the app picks it itself
                JsonObject country = t.getAsJsonArray("countries").get(0).getAsJsonObject();
                country.add("partners", list(country.getAsJsonArray("partners").get(0)));
                t.add("countries", list(country));
            }
            return BackendServer.GSON.toJson(t).replace("{base}", base);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    String webPage(String path) {
        String title = path.replaceAll("[?#].*", "");
        for (JsonObject n : nodes.values()) if (title.equals(str(n, "locationSlug"))) title = str(n, "name");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>Served by the local stand-in backend.</p></body></html>";
    }

    // ---- collections

    JsonObject node(int id) {
        JsonObject n = nodes.get(id);
        if (n == null) throw new Err(404, "_msg_not_found_");
        return n;
    }

    /** A tree node as the app's Collection with its subtree; childs is never null. */
    JsonObject tree(JsonObject n) {
        JsonArray childs = new JsonArray();
        for (JsonElement k : arr(n, "c")) childs.add(tree(k.getAsJsonObject()));
        return obj("id", n.get("id"), "name", n.get("name"), "slug", n.get("slug"), "type", n.get("type"), "location", n.get("location"),
                "locationSlug", n.get("locationSlug"), "level", n.get("level"), "assetCount", arr(n, "assets").size(), "bannerCount", arr(n, "banners").size(),
                "webLinkCount", arr(n, "links").size(), "childCount", childs.size(), "genreFilter", n.has("genreFilter"), "authenticationRequired", n.has("auth"),
                "urlResolve", false, "attributes", n.has("attributes") ? n.get("attributes") : new JsonArray(), "childs", childs);
    }

    private Object collectionAssets(JsonObject n, Req r) {
        String slug = str(n, "slug"), genre = r.s("genre");
        List<Integer> ids = slug.startsWith("recommendation-") ? recommended(slug) : !slug.equals("recently-watched") ? ids(n, "assets")
                : r.session == null ? new ArrayList<>() : store.recentlyWatched(r.session);
        // the genre filter screens send a genre's name (its slug is taken too)
        if (genre != null && !genre.isEmpty() && !genre.equals("_all_genres_")) ids.removeIf(id -> arr(asset(id), "genres").asList().stream()
                .noneMatch(g -> g.getAsString().equals(genre) || genre.equals(str(cat.getAsJsonObject("genres"), g.getAsString()))));
        List<Object> res = page(ids, r);
        if (r.b("events")) { // EPG of each channel (guide, now/next), chronological
            long from = r.s("eventStartDate") != null ? parseTime(r.s("eventStartDate")) : now() / 86400 * 86400;
            long to = r.s("eventEndDate") != null ? parseTime(r.s("eventEndDate")) : from + 2 * 86400;
            int take = r.i("eventTake") != null ? r.i("eventTake") : Integer.MAX_VALUE;
            for (Object o : res) {
                JsonArray evs = new JsonArray();
                for (long[] ev : events(((JsonObject) o).get("id").getAsInt(), from, to)) {
                    if (evs.size() < take) evs.add(obj("id", ev[0], "startDate", iso(ev[1]), "endDate", iso(ev[2]), "program", obj("id", ev[3], "title", prog(ev, 0), "programTypes", list(prog(ev, 2)))));
                }
                ((JsonObject) o).add("epgEvents", evs);
            }
            r.meta.addProperty("eventMinStartDate", iso(from));
            r.meta.addProperty("eventMaxEndDate", iso(to));
        }
        return res;
    }

    /** recommendation-tvod: titles to rent or buy; recommendation-svod: titles in packages. */
    private List<Integer> recommended(String slug) {
        List<Integer> res = new ArrayList<>();
        for (JsonObject a : assets.values()) {
            if (str(a, "type").matches("movie|show|music") && (slug.endsWith("tvod") ? a.has("plans") : !packagesOf(id(a)).isEmpty())) res.add(id(a));
        }
        return res;
    }

    /** Races grouped by day, newest first, filtered by title, venue (track or country) and dates. */
    private Object raceArchives(Req r) {
        String term = r.s("searchTerm") == null ? "" : r.s("searchTerm").toLowerCase(Locale.ROOT), venue = r.s("raceVenue");
        long from = r.s("startDate") == null ? 0 : parseTime(r.s("startDate")), to = r.s("endDate") == null ? Long.MAX_VALUE : parseTime(r.s("endDate")) + 86399;
        Map<Long, List<Object>> days = new TreeMap<>(Collections.reverseOrder());
        for (JsonObject a : assets.values()) {
            if (!str(a, "type").equals("race")) continue;
            long day = STARTED / 86400 * 86400 + 86400L * asset(a.get("parent").getAsInt()).get("days").getAsInt();
            String country = "";
            for (JsonElement v : cat.getAsJsonArray("venues")) if (str(a, "venue").equals(str(v.getAsJsonObject(), "trackCode"))) country = str(v.getAsJsonObject(), "countryAbbreviation");
            if (str(a, "title").toLowerCase(Locale.ROOT).contains(term) && (venue == null || venue.isEmpty() || venue.equals(str(a, "venue")) || venue.equals(country)) && day >= from && day <= to) {
                days.computeIfAbsent(day, k -> new ArrayList<>()).add(view(a, r.session));
            }
        }
        List<Object> items = new ArrayList<>();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH);
        days.forEach((day, races) -> items.add(obj("programDateDisplay", f.format(Instant.ofEpochSecond(day).atOffset(ZoneOffset.UTC)), "assets", races)));
        return page(items, r);
    }

    // ---- assets

    JsonObject asset(int id) {
        JsonObject a = assets.get(id);
        if (a == null) throw new Err(404, "_msg_not_found_");
        return a;
    }

    /** The asset after this one in its container (favourites, a playlist, else its season); null at the end. */
    private Object nextAsset(Req r) {
        int id = r.arg(0);
        String type = r.s("containerType");
        Integer pos = r.i("position"), playlist = r.i("playlistId");
        List<Integer> list = "favorites".equals(type) && r.session != null ? r.session.acc.favorites
                : "playlists".equals(type) && r.session != null && playlist != null ? store.playlist(r.session, playlist).items
                : asset(id).has("parent") ? children(asset(id).get("parent").getAsInt()) : new ArrayList<>();
        int at = pos != null && pos < list.size() && list.get(pos) == id ? pos : list.indexOf(id);
        if (at < 0 || at + 1 >= list.size()) return null;
        JsonObject v = view(asset(list.get(at + 1)), r.session);
        v.add("container", obj("type", type == null ? "season" : type, "playlistId", playlist, "position", at + 1));
        return v;
    }

    List<Integer> children(int id) {
        List<Integer> res = new ArrayList<>();
        for (JsonObject a : assets.values()) if (a.has("parent") && a.get("parent").getAsInt() == id) res.add(id(a));
        return res;
    }

    int root(int id) {
        return asset(id).has("parent") ? root(asset(id).get("parent").getAsInt()) : id;
    }

    List<Integer> packagesOf(int id) {
        List<Integer> res = new ArrayList<>();
        int top = assets.containsKey(id) ? root(id) : id;
        for (JsonObject p : assets.values()) if (arr(p, "contains").contains(new JsonPrimitive(id)) || arr(p, "contains").contains(new JsonPrimitive(top))) res.add(id(p));
        return res;
    }

    /** Sets metaData.total and returns the take/skip page; asset ids become views, hidden ones (parental control) left out. */
    List<Object> page(List<?> items, Req r) {
        List<Object> all = new ArrayList<>();
        for (Object o : items) if (!(o instanceof Integer) || store.allowed(r.session, (Integer) o)) all.add(o);
        r.meta.addProperty("total", all.size());
        int skip = Math.min(r.i("skip") == null ? 0 : r.i("skip"), all.size());
        List<Object> res = new ArrayList<>();
        for (Object o : all.subList(skip, r.i("take") == null ? all.size() : Math.min(all.size(), skip + r.i("take")))) {
            res.add(o instanceof Integer ? view(asset((Integer) o), r.session) : o);
        }
        return res;
    }

    /** Asset views with their place in a container (season, playlist, favourites). */
    List<Object> contained(List<Integer> ids, Store.Session s, String type, Integer playlistId) {
        List<Object> res = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            JsonObject v = view(asset(ids.get(i)), s);
            v.add("container", obj("type", type, "playlistId", playlistId, "position", i));
            res.add(v);
        }
        return res;
    }

    /** The app's Asset shape of a catalogue entry for the caller's session (may be null). */
    JsonObject view(JsonObject a, Store.Session s) {
        int id = id(a);
        String title = str(a, "title");
        JsonArray genres = new JsonArray(), persons = new JsonArray(), adv = new JsonArray(), plans = new JsonArray(), results = new JsonArray();
        for (JsonElement g : arr(a, "genres")) genres.add(obj("slug", g, "name", cat.getAsJsonObject("genres").get(g.getAsString())));
        for (String p : str(a, "cast").split("\\|")) if (p.contains(":")) persons.add(obj("role", p.split(":")[0], "name", p.split(":")[1]));
        for (JsonElement c : arr(a, "adv")) adv.add(obj("code", c, "name", cat.getAsJsonObject("advisories").get(c.getAsString())));
        for (JsonElement p : arr(a, "plans")) plans.add(obj("id", p.getAsJsonObject().get("id"), "name", p.getAsJsonObject().get("name"), "priceText", money(p.getAsJsonObject().get("price").getAsInt()), "assetId", id));
        for (JsonElement e : arr(a, "results")) results.add(obj("position", results.size() + 1, "name", e));
        JsonObject v = obj("id", id, "type", a.get("type"), "title", title, "name", title, "titleBrief", title, "slug", title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"),
                "summary", a.get("summary"), "summaryShort", a.get("summary"), "summaryLong", a.get("summary"), "images", images(String.valueOf(id)), "videos", videos(a),
                "childs", new JsonArray(), "genres", genres, "persons", persons, "advisories", adv, "payPlans", plans, "raceResults", results, "entitlements", store.entitlements(s, id));
        for (String k : new String[]{"year", "duration", "isHD", "heading", "url"}) if (a.has(k)) v.add(k, a.get(k));
        for (JsonElement rt : cat.getAsJsonArray("ratings")) if (rt.getAsJsonObject().get("id").equals(a.get("rating"))) v.add("rating", rt);
        if (s != null) {
            v.addProperty("bookmarkPosition", (int) store.bookmark(s, id));
            v.addProperty("expiresIn", store.expiresIn(s, id));
        }
        List<long[]> now = str(a, "type").equals("channel") ? events(id, now(), now() + 1) : new ArrayList<>();
        if (!now.isEmpty()) v.add("epgEvent", epgEvent(now.get(0), s));
        return v;
    }

    static JsonArray images(String key) {
        JsonArray res = new JsonArray();
        for (String t : TEMPLATES) res.add(obj("template", t, "sizes", list(obj("scale", "1x", "url", "{base}media/img/" + key + "-" + t + "-1x.png"),
                obj("scale", "2x", "url", "{base}media/img/" + key + "-" + t + "-2x.png"))));
        return res;
    }

    /** Playable files by media kind; each URL ends in the file name, so <url>/keepalive works. */
    JsonArray videos(JsonObject a) {
        String media = str(a, "media");
        JsonArray v = new JsonArray();
        if (media.equals("video")) {
            v.add(video(id(a), "main", "clip.mp4", false));
            v.add(video(id(a), "trailer", "clip.mp4", false));
            if (a.has("download")) v.add(video(id(a), "main", "clip.mp4", false));
            if (a.has("download")) v.get(2).getAsJsonObject().addProperty("identifier", "download");
        } else if (media.matches("audio|radio")) {
            v.add(video(id(a), "main", "tone.m4a", true));
        } else if (media.equals("live")) {
            v.add(video(id(a), "main", "live.m3u8", false));
        }
        return v;
    }

    static JsonObject video(int id, String role, String file, boolean audio) {
        boolean hls = file.endsWith(".m3u8");
        // Video files are labelled "hls": the HSS player (HSSPlayerActivity) takes only dash or hls
        // sources, and its engine (MediaPlayer) plays the file by its content.
        return obj("url", "{base}media/" + id + "/" + role + "/" + file, "role", role, "identifier", "stream", "format", hls || !audio ? "hls" : "mp4",
                "mediaType", hls ? "application/x-mpegURL" : audio ? "audio/mp4" : "video/mp4", "isAudio", audio, "quality", "SD", "encryption", "");
    }

    // ---- EPG: a channel repeats its programme cycle ("title|minutes|genre") from ANCHOR; event id = channel * 100000 + slot

    /** Events overlapping [from, to), each {eventId, start, end, programId, channelId, programIndex}. */
    List<long[]> events(int channel, long from, long to) {
        List<long[]> res = new ArrayList<>();
        JsonArray epg = arr(assets.get(channel), "epg");
        long cycle = cycle(channel);
        if (cycle == 0) return res;
        long c = Math.floorDiv(from - ANCHOR, cycle), t = ANCHOR + c * cycle;
        for (long slot = c * epg.size(); t < to; slot++) {
            int i = (int) (slot % epg.size());
            long end = t + 60L * Integer.parseInt(epg.get(i).getAsString().split("\\|")[1]);
            if (end > from) res.add(new long[]{channel * 100000L + slot % 100000, t, end, channel * 100L + i, channel, i});
            t = end;
        }
        return res;
    }

    /** The event with this id, or null. */
    long[] event(int eventId) {
        int channel = eventId / 100000, n = arr(assets.get(channel), "epg").size();
        long from = n == 0 ? 0 : ANCHOR + (eventId % 100000) / n * cycle(channel);
        for (long[] ev : n == 0 ? new ArrayList<long[]>() : events(channel, from, from + cycle(channel))) if (ev[0] == eventId) return ev;
        return null;
    }

    private long cycle(int channel) {
        long cycle = 0;
        for (JsonElement p : arr(assets.get(channel), "epg")) cycle += 60L * Integer.parseInt(p.getAsString().split("\\|")[1]);
        return cycle;
    }

    String prog(long[] ev, int part) {
        return arr(assets.get((int) ev[4]), "epg").get((int) ev[5]).getAsString().split("\\|")[part];
    }

    /** A programme as an Asset (epgEvent.program, reminders). */
    JsonObject program(long[] ev) {
        return obj("id", ev[3], "type", "program", "title", prog(ev, 0), "name", prog(ev, 0), "summaryShort", prog(ev, 0) + " on " + str(assets.get((int) ev[4]), "title"),
                "genres", list(obj("slug", prog(ev, 2), "name", cat.getAsJsonObject("genres").get(prog(ev, 2)))), "images", images("program-" + ev[3]));
    }

    /** Asset.epgEvent with what the user may do with it (record, remind). */
    JsonObject epgEvent(long[] ev, Store.Session s) {
        JsonArray actions = new JsonArray();
        Integer status = s == null ? null : store.recordingStatus(s, (int) ev[0]);
        if (s != null && assets.get((int) ev[4]).has("record")) actions.add(status != null ? "remove-recording" : "add-recording");
        if (s != null && ev[1] > now()) actions.add(s.acc.reminders.contains((int) ev[0]) ? "remove-reminder" : "add-reminder");
        return obj("id", ev[0], "startDate", iso(ev[1]), "endDate", iso(ev[2]), "program", program(ev), "actions", actions, "recording", status == null ? null : obj("statusId", status));
    }

    // ---- small helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String iso(long t) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(t));
    }

    /** ISO-8601 with zone or without (UTC), a plain date, or epoch seconds. */
    static long parseTime(String s) {
        try {
            s = s.trim();
            return s.matches("\\d{9,}") ? Long.parseLong(s) : s.length() == 10 ? LocalDate.parse(s).toEpochDay() * 86400
                    : s.matches(".*(Z|[+-]\\d\\d:?\\d\\d)") ? OffsetDateTime.parse(s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toEpochSecond()
                    : LocalDateTime.parse(s).toEpochSecond(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            throw new Err(400, "_msg_bad_request_");
        }
    }

    static String money(int cents) {
        return String.format(Locale.ROOT, "EUR %s%d.%02d", cents < 0 ? "-" : "", Math.abs(cents) / 100, Math.abs(cents) % 100);
    }

    static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static JsonArray arr(JsonObject o, String k) {
        return o != null && o.has(k) ? o.getAsJsonArray(k) : new JsonArray();
    }

    static List<Integer> ids(JsonObject o, String k) {
        List<Integer> res = new ArrayList<>();
        for (JsonElement e : arr(o, k)) res.add(e.getAsInt());
        return res;
    }

    static JsonArray list(Object... items) {
        return BackendServer.GSON.toJsonTree(items).getAsJsonArray();
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null && !(kv[i + 1] instanceof com.google.gson.JsonNull)) o.add((String) kv[i], BackendServer.GSON.toJsonTree(kv[i + 1]));
        return o;
    }
}
