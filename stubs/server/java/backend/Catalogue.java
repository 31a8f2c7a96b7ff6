/*
 * Stand-in backend for local runs and tests: the catalogue part (application record, strings,
 * navigation tree, collections, assets, EPG, search, racing). It reads data/*.json and expands
 * each asset into the app's Asset shape; per-user parts (entitlements, bookmarks, EPG actions)
 * come from the Store.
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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import backend.BackendServer.Err;
import backend.BackendServer.Req;

class Catalogue {
    /** EPG cycles repeat from this instant (2024-01-01T00:00:00Z). */
    private static final long ANCHOR = 1704067200L;
    private static final String[] TEMPLATES = {"poster", "landscape", "thumbnail", "logo", "channel-logo", "weblink", "banner"};
    static final long STARTED = now();

    final Path data;
    final JsonObject cat, app, strings;
    final Map<Integer, JsonObject> assets = new LinkedHashMap<>();
    final Map<Integer, JsonObject> nodes = new LinkedHashMap<>();
    final Map<Integer, JsonObject> banners = new LinkedHashMap<>();
    Store store;

    Catalogue(Path data) throws IOException {
        this.data = data;
        cat = read(data, "catalogue.json");
        app = read(data, "application.json");
        strings = read(data, "strings.json");
        for (JsonElement e : cat.getAsJsonArray("assets")) assets.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        for (JsonElement e : cat.getAsJsonArray("banners")) banners.put(id(e.getAsJsonObject()), e.getAsJsonObject());
        index(cat.getAsJsonObject("tree"), null, 0);
    }

    static JsonObject read(Path dir, String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Gives every tree node its location (names) and locationSlug (slugs below the nav level). */
    private void index(JsonObject n, JsonObject parent, int level) {
        nodes.put(id(n), n);
        boolean top = parent == null || "nav".equals(str(parent, "type"));
        n.addProperty("level", level);
        n.addProperty("locationSlug", top ? str(n, "slug") : str(parent, "locationSlug") + "/" + str(n, "slug"));
        n.addProperty("location", top ? str(n, "name") : str(parent, "location") + "/" + str(n, "name"));
        if (n.has("c")) for (JsonElement c : n.getAsJsonArray("c")) index(c.getAsJsonObject(), n, level + 1);
    }

    void routes(BackendServer s) {
        s.on("GET", "config", r -> obj("apiBaseUri", r.apiBase));
        s.on("GET", "application", this::application);
        s.on("GET", "resource-strings", r -> resourceStrings());
        s.on("GET", "ratings", r -> cat.get("ratings"));
        s.on("GET", "avatars", r -> avatars());
        s.on("GET", "collections/root", r -> {
            JsonObject n = r.s("slug") == null ? null : bySlug(r.s("slug"));
            return tree(n != null ? n : cat.getAsJsonObject("tree"));
        });
        s.on("GET", "collections/{id}/assets", r -> collectionAssets(node(r.arg(0)), r));
        s.on("GET", "recommendations/{slug}", r -> page(filter(recommended(r.args.get(0)), r), r));
        s.on("GET", "collections/{id}/banners", r -> {
            List<Object> res = new ArrayList<>();
            for (JsonElement b : arr(node(r.arg(0)), "banners")) res.add(banner(banners.get(b.getAsInt())));
            return res;
        });
        s.on("GET", "collections/{id}/genres", r -> genres(ids(node(r.arg(0)), "assets")));
        s.on("GET", "collections/{id}/weblinks", r -> page(ids(node(r.arg(0)), "links"), r));
        s.on("GET", "racing/venues", r -> cat.get("venues"));
        s.on("GET", "racing/archives", this::raceArchives);
        s.on("POST", "assets/{id}/resolve-url", r -> {
            JsonObject a = asset(r.arg(0));
            return a.has("url") ? str(a, "url") : "{base}en/asset/" + r.arg(0) + "?ml=true";
        });
        s.on("POST", "banners/{id}/resolve-url", r -> {
            JsonObject b = banners.get(r.arg(0));
            if (b == null) throw new Err(404, "_msg_not_found_");
            return str(b, "url");
        });
        s.on("POST", "collections/{id}/resolve-url", r -> "{base}en/" + str(node(r.arg(0)), "locationSlug") + "?ml=true");
        s.on("GET", "assets/{id}", this::getAsset);
        s.on("GET", "assets/{id}/watch", r -> view(asset(r.arg(0)), r.session));
        s.on("GET", "assets/{id}/next", this::nextAsset);
        s.on("GET", "assets/{id}/children", r -> {
            asset(r.arg(0));
            List<Object> res = new ArrayList<>();
            List<Integer> kids = children(r.arg(0));
            for (int i = 0; i < kids.size(); i++) {
                JsonObject v = view(asset(kids.get(i)), r.session);
                v.add("container", obj("type", "season", "playlistId", r.arg(0), "position", i));
                res.add(v);
            }
            return res;
        });
        s.on("GET", "assets/{id}/packages", r -> {
            List<Object> res = new ArrayList<>();
            for (int p : packagesOf(r.arg(0))) res.add(view(asset(p), r.session));
            return res;
        });
        s.on("GET", "assets/{id}/related", r -> page(filter(related(r.arg(0)), r), r));
        s.on("GET", "search", r -> {
            String q = r.s("q") == null ? "" : r.s("q").toLowerCase(Locale.ROOT).trim();
            List<Integer> res = new ArrayList<>();
            for (JsonObject a : assets.values()) {
                String text = (str(a, "title") + " " + str(a, "summary") + " " + str(a, "cast")).toLowerCase(Locale.ROOT);
                if (!q.isEmpty() && text.contains(q) && !"web-link".equals(str(a, "type"))) res.add(id(a));
            }
            return page(filter(res, r), r);
        });
    }

    // ---- start-up records

    String tenants(String base) throws RuntimeException {
        try {
            JsonObject t = read(data, "tenants.json");
            t.remove("_comment");
            if (Boolean.getBoolean("backend.singlePartner")) {
                JsonObject country = t.getAsJsonArray("countries").get(0).getAsJsonObject();
                JsonArray one = new JsonArray();
                one.add(country.getAsJsonArray("partners").get(0));
                country.add("partners", one);
                JsonArray countries = new JsonArray();
                countries.add(country);
                t.add("countries", countries);
            }
            return BackendServer.GSON.toJson(t).replace("{base}", base);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object application(Req r) {
        JsonObject a = app.deepCopy();
        a.remove("_comment");
        if (r.apiBase.matches(".*/t\\d+/api/")) a.addProperty("name", str(a, "name") + " - " + r.apiBase.replaceAll(".*/(t\\d+)/api/", "$1"));
        JsonObject racing = a.getAsJsonObject("racingOptions");
        for (String k : new String[]{"raceArchivesLatestCollection", "raceEventCalendarCollection"}) {
            if (racing != null && racing.has(k)) racing.add(k, tree(node(racing.get(k).getAsInt())));
        }
        return a;
    }

    private Object resourceStrings() {
        List<Object> res = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : strings.entrySet()) {
            if (e.getKey().startsWith("_") && !e.getKey().equals("_comment")) {
                res.add(obj("key", e.getKey(), "value", e.getValue().getAsString()));
            }
        }
        for (String key : str(strings, "auto").split(" ")) {
            String text = key.replaceAll("^_+|_+$", "").replace('_', ' ');
            res.add(obj("key", key, "value", text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1)));
        }
        return res;
    }

    private Object avatars() {
        List<Object> res = new ArrayList<>();
        for (JsonElement e : cat.getAsJsonArray("avatars")) {
            String n = e.getAsString();
            res.add(obj("name", n, "path", "avatars/" + n + ".png", "url", "{base}media/img/avatar-" + n + ".png"));
        }
        return res;
    }

    String webPage(String path) {
        String title = path.replaceAll("[?#].*", "");
        for (JsonObject n : nodes.values()) if (title.equals(str(n, "locationSlug"))) title = str(n, "name");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>This page is served by the local stand-in backend.</p></body></html>";
    }

    // ---- collections

    JsonObject node(int id) {
        JsonObject n = nodes.get(id);
        if (n == null) throw new Err(404, "_msg_not_found_");
        return n;
    }

    private JsonObject bySlug(String slug) {
        for (JsonObject n : nodes.values()) if (slug.equals(str(n, "slug"))) return n;
        return null;
    }

    /** A tree node as the app's Collection, with its whole subtree and childs never null. */
    JsonObject tree(JsonObject n) {
        JsonObject c = obj("id", id(n), "name", str(n, "name"), "slug", str(n, "slug"), "type", str(n, "type"),
                "location", str(n, "location"), "locationSlug", str(n, "locationSlug"), "level", n.get("level").getAsInt(),
                "assetCount", arr(n, "assets").size(), "bannerCount", arr(n, "banners").size(),
                "webLinkCount", arr(n, "links").size(), "childCount", arr(n, "c").size(),
                "genreFilter", n.has("genreFilter"), "authenticationRequired", n.has("auth"), "urlResolve", false,
                "attributes", n.has("attributes") ? n.get("attributes") : new JsonArray());
        JsonArray childs = new JsonArray();
        for (JsonElement k : arr(n, "c")) childs.add(tree(k.getAsJsonObject()));
        c.add("childs", childs);
        return c;
    }

    private Object collectionAssets(JsonObject n, Req r) {
        String slug = str(n, "slug");
        List<Integer> ids = slug.startsWith("recommendation-") ? recommended(slug)
                : slug.equals("recently-watched") ? (r.session == null ? new ArrayList<>() : store.recentlyWatched(r.session))
                : ids(n, "assets");
        String genre = r.s("genre");
        if (genre != null && !genre.isEmpty() && !genre.equals("_all_genres_")) {
            ids.removeIf(id -> !arr(asset(id), "genres").contains(new JsonPrimitive(genre)));
        }
        List<Object> res = page(filter(ids, r), r);
        if (r.b("events")) { // EPG for the guide / now-next: per channel, chronological
            long from = r.s("eventStartDate") != null ? parseTime(r.s("eventStartDate")) : dayStart(now());
            long to = r.s("eventEndDate") != null ? parseTime(r.s("eventEndDate")) : from + 2 * 86400;
            Integer take = r.i("eventTake");
            for (Object o : res) {
                JsonObject a = (JsonObject) o;
                JsonArray evs = new JsonArray();
                for (long[] ev : events(a.get("id").getAsInt(), from, to)) {
                    if (take != null && evs.size() >= take) break;
                    evs.add(obj("id", (int) ev[0], "startDate", iso(ev[1]), "endDate", iso(ev[2]),
                            "program", obj("id", (int) ev[3], "title", progPart(ev, 0), "programTypes", list(progPart(ev, 2)))));
                }
                a.add("epgEvents", evs);
            }
            r.meta.addProperty("eventMinStartDate", iso(from));
            r.meta.addProperty("eventMaxEndDate", iso(to));
        }
        return res;
    }

    private List<Integer> recommended(String slug) {
        List<Integer> res = new ArrayList<>();
        for (JsonObject a : assets.values()) {
            String t = str(a, "type");
            boolean top = t.equals("movie") || t.equals("show") || t.equals("music");
            if (top && (slug.endsWith("tvod") ? a.has("plans") : !packagesOf(id(a)).isEmpty())) res.add(id(a));
        }
        return res;
    }

    private Object banner(JsonObject b) {
        JsonObject v = obj("id", id(b), "name", str(b, "name"), "url", str(b, "url"), "urlResolve", b.has("urlResolve"),
                "authenticationRequired", false, "images", images("banner-" + id(b)));
        if (b.has("urlNewPage")) v.add("urlNewPage", b.get("urlNewPage"));
        return v;
    }

    private List<Object> genres(List<Integer> ids) {
        Set<String> slugs = new LinkedHashSet<>();
        for (int id : ids) for (JsonElement g : arr(asset(id), "genres")) slugs.add(g.getAsString());
        List<Object> res = new ArrayList<>();
        for (String g : slugs) res.add(obj("name", str(cat.getAsJsonObject("genres"), g), "slug", g));
        return res;
    }

    private Object raceArchives(Req r) {
        String term = r.s("searchTerm") == null ? "" : r.s("searchTerm").toLowerCase(Locale.ROOT);
        String venue = r.s("raceVenue");
        Long from = r.s("startDate") == null ? null : parseTime(r.s("startDate"));
        Long to = r.s("endDate") == null ? null : parseTime(r.s("endDate")) + 86399;
        Map<Long, List<Object>> days = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
        for (JsonObject a : assets.values()) {
            if (!"race".equals(str(a, "type"))) continue;
            long day = dayStart(STARTED) + 86400L * asset(a.get("parent").getAsInt()).get("days").getAsInt();
            String v = str(a, "venue");
            String country = "";
            for (JsonElement e : cat.getAsJsonArray("venues")) if (v.equals(str(e.getAsJsonObject(), "trackCode"))) country = str(e.getAsJsonObject(), "countryAbbreviation");
            if (!str(a, "title").toLowerCase(Locale.ROOT).contains(term) || venue != null && !venue.isEmpty() && !venue.equals(v) && !venue.equals(country)
                    || from != null && day < from || to != null && day > to) continue;
            days.computeIfAbsent(day, k -> new ArrayList<>()).add(view(a, r.session));
        }
        List<Object> items = new ArrayList<>();
        for (Map.Entry<Long, List<Object>> e : days.entrySet()) {
            items.add(obj("programDateDisplay", DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH)
                    .format(Instant.ofEpochSecond(e.getKey()).atOffset(ZoneOffset.UTC)), "assets", e.getValue()));
        }
        r.meta.addProperty("total", items.size());
        int skip = r.i("skip") == null ? 0 : r.i("skip"), take = r.i("take") == null ? items.size() : r.i("take");
        return items.subList(Math.min(skip, items.size()), Math.min(items.size(), skip + take));
    }

    // ---- assets

    JsonObject asset(int id) {
        JsonObject a = assets.get(id);
        if (a == null) throw new Err(404, "_msg_not_found_");
        return a;
    }

    private Object getAsset(Req r) {
        JsonObject a = asset(r.arg(0));
        JsonObject v = view(a, r.session);
        if ("channel".equals(str(a, "type"))) { // the event asked for: hero/event id, a time, or now
            Integer hero = r.i("heroAssetId");
            long[] ev = null;
            if (hero != null && hero / 100000 == id(a)) ev = event(hero);
            if (ev == null && r.s("dateTime") != null) {
                try {
                    ev = events(id(a), parseTime(r.s("dateTime")), parseTime(r.s("dateTime")) + 1).get(0);
                } catch (RuntimeException ignored) {
                    // not a time: keep the current event
                }
            }
            if (ev != null) v.add("epgEvent", epgEvent(ev, r.session));
        }
        return v;
    }

    private Object nextAsset(Req r) {
        int id = r.arg(0);
        String type = r.s("containerType");
        Integer pos = r.i("position");
        List<Integer> list;
        if ("favorites".equals(type) && r.session != null) list = r.session.acc.favorites;
        else if ("playlists".equals(type) && r.session != null && r.i("playlistId") != null) list = store.playlist(r.session, r.i("playlistId")).items;
        else list = assets.get(id) != null && assets.get(id).has("parent") ? children(assets.get(id).get("parent").getAsInt()) : new ArrayList<>();
        int at = pos != null && pos < list.size() && list.get(pos) == id ? pos : list.indexOf(id);
        if (at < 0 || at + 1 >= list.size()) return null;
        JsonObject v = view(asset(list.get(at + 1)), r.session);
        v.add("container", obj("type", type == null ? "season" : type, "playlistId", r.i("playlistId"), "position", at + 1));
        return v;
    }

    List<Integer> children(int id) {
        List<Integer> res = new ArrayList<>();
        for (JsonObject a : assets.values()) if (a.has("parent") && a.get("parent").getAsInt() == id) res.add(id(a));
        return res;
    }

    int root(int id) {
        JsonObject a = asset(id);
        return a.has("parent") ? root(a.get("parent").getAsInt()) : id;
    }

    List<Integer> packagesOf(int id) {
        List<Integer> res = new ArrayList<>();
        int top = assets.containsKey(id) ? root(id) : id;
        for (JsonObject p : assets.values()) {
            JsonArray c = arr(p, "contains");
            if (c.contains(new JsonPrimitive(id)) || c.contains(new JsonPrimitive(top))) res.add(id(p));
        }
        return res;
    }

    private List<Integer> related(int id) {
        JsonObject a = asset(id);
        List<Integer> res = new ArrayList<>();
        for (JsonObject o : assets.values()) {
            if (id(o) == id || !str(o, "type").equals(str(a, "type"))) continue;
            for (JsonElement g : arr(o, "genres")) if (arr(a, "genres").contains(g) && !res.contains(id(o))) res.add(id(o));
        }
        return res;
    }

    /** Leaves out what the active profile's parental control hides, then makes asset views. */
    private List<Integer> filter(List<Integer> ids, Req r) {
        List<Integer> res = new ArrayList<>();
        for (int id : ids) if (store.allowed(r.session, id)) res.add(id);
        return res;
    }

    /** Pages a list of asset ids (take/skip) and sets metaData.total. */
    List<Object> page(List<?> items, Req r) {
        r.meta.addProperty("total", items.size());
        int skip = r.i("skip") == null ? 0 : r.i("skip");
        int take = r.i("take") == null ? items.size() : r.i("take");
        List<Object> res = new ArrayList<>();
        for (Object o : items.subList(Math.min(skip, items.size()), Math.min(items.size(), skip + take))) {
            res.add(o instanceof Integer ? view(asset((Integer) o), r.session) : o);
        }
        return res;
    }

    /** The app's Asset shape of a catalogue entry, for the caller's session (may be null). */
    JsonObject view(JsonObject a, Store.Session s) {
        int id = id(a);
        String type = str(a, "type"), title = str(a, "title");
        JsonObject v = obj("id", id, "type", type, "title", title, "name", title, "titleBrief", title,
                "slug", title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""),
                "summary", str(a, "summary"), "summaryShort", str(a, "summary"), "summaryLong", str(a, "summary"),
                "images", images(String.valueOf(id)), "videos", videos(a), "childs", new JsonArray());
        for (String k : new String[]{"year", "duration", "isHD", "heading", "url"}) if (a.has(k)) v.add(k, a.get(k));
        JsonArray genres = new JsonArray(), persons = new JsonArray(), adv = new JsonArray(), plans = new JsonArray(), results = new JsonArray();
        for (JsonElement g : arr(a, "genres")) genres.add(obj("slug", g.getAsString(), "name", str(cat.getAsJsonObject("genres"), g.getAsString())));
        for (String p : str(a, "cast").split("\\|")) if (p.contains(":")) persons.add(obj("role", p.split(":")[0], "name", p.split(":")[1]));
        for (JsonElement c : arr(a, "adv")) adv.add(obj("code", c.getAsString(), "name", str(cat.getAsJsonObject("advisories"), c.getAsString())));
        for (JsonElement p : arr(a, "plans")) {
            JsonObject pl = p.getAsJsonObject();
            plans.add(obj("id", id(pl), "name", str(pl, "name"), "priceText", money(pl.get("price").getAsInt()), "assetId", id));
        }
        JsonArray res = arr(a, "results");
        for (int i = 0; i < res.size(); i++) results.add(obj("position", i + 1, "name", res.get(i).getAsString()));
        v.add("genres", genres);
        v.add("persons", persons);
        v.add("advisories", adv);
        v.add("payPlans", plans);
        v.add("raceResults", results);
        if (a.has("rating")) for (JsonElement rt : cat.getAsJsonArray("ratings")) if (id(rt.getAsJsonObject()) == a.get("rating").getAsInt()) v.add("rating", rt);
        v.add("entitlements", store.entitlements(s, id));
        if (s != null) {
            v.addProperty("bookmarkPosition", (int) store.bookmark(s, id));
            v.addProperty("expiresIn", store.expiresIn(s, id));
        }
        if ("channel".equals(type)) {
            List<long[]> now = events(id, now(), now() + 1);
            if (!now.isEmpty()) v.add("epgEvent", epgEvent(now.get(0), s));
        }
        return v;
    }

    static JsonArray images(String key) {
        JsonArray res = new JsonArray();
        for (String t : TEMPLATES) {
            JsonArray sizes = new JsonArray();
            for (String scale : new String[]{"1x", "2x"}) sizes.add(obj("scale", scale, "url", "{base}media/img/" + key + "-" + t + "-" + scale + ".png"));
            res.add(obj("template", t, "sizes", sizes));
        }
        return res;
    }

    /** Playable files by media kind; URLs end in the file name so that <url>/keepalive works. */
    JsonArray videos(JsonObject a) {
        int id = id(a);
        String media = str(a, "media");
        JsonArray v = new JsonArray();
        if (media.equals("video")) {
            v.add(video(id, "main", "stream", "clip.mp4", "mp4", "video/mp4", false));
            v.add(video(id, "trailer", "stream", "clip.mp4", "mp4", "video/mp4", false));
            if (a.has("download")) v.add(video(id, "main", "download", "clip.mp4", "mp4", "video/mp4", false));
        } else if (media.equals("audio") || media.equals("radio")) {
            v.add(video(id, "main", "stream", "tone.m4a", "mp4", "audio/mp4", true));
        } else if (media.equals("live")) {
            v.add(video(id, "main", "stream", "live.m3u8", "hls", "application/x-mpegURL", false));
        }
        return v;
    }

    static JsonObject video(int id, String role, String identifier, String file, String format, String mime, boolean audio) {
        return obj("url", "{base}media/" + id + "/" + role + "/" + file, "role", role, "identifier", identifier, "format", format,
                "mediaType", mime, "isAudio", audio, "quality", "SD", "encryption", "");
    }

    // ---- EPG: each channel repeats its programme cycle from ANCHOR; event id = channel * 100000 + slot

    /** Events overlapping [from, to): {eventId, start, end, programId, channelId, programIndex}. */
    List<long[]> events(int channel, long from, long to) {
        List<long[]> res = new ArrayList<>();
        JsonArray epg = arr(assets.get(channel), "epg");
        if (epg.size() == 0) return res;
        long cycle = 0;
        for (JsonElement p : epg) cycle += 60L * Integer.parseInt(p.getAsString().split("\\|")[1]);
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
        int channel = eventId / 100000, slot = eventId % 100000;
        if (!assets.containsKey(channel) || arr(assets.get(channel), "epg").size() == 0) return null;
        int n = arr(assets.get(channel), "epg").size();
        for (long[] ev : events(channel, ANCHOR + (slot / n) * cycle(channel), ANCHOR + (slot / n + 1) * cycle(channel))) {
            if (ev[0] == eventId) return ev;
        }
        return null;
    }

    private long cycle(int channel) {
        long cycle = 0;
        for (JsonElement p : arr(assets.get(channel), "epg")) cycle += 60L * Integer.parseInt(p.getAsString().split("\\|")[1]);
        return cycle;
    }

    String progPart(long[] ev, int part) {
        return arr(assets.get((int) ev[4]), "epg").get((int) ev[5]).getAsString().split("\\|")[part];
    }

    /** A program as an Asset (epgEvent.program, reminders, recordings). */
    JsonObject program(long[] ev) {
        String genre = progPart(ev, 2);
        return obj("id", (int) ev[3], "type", "program", "title", progPart(ev, 0), "name", progPart(ev, 0),
                "summaryShort", progPart(ev, 0) + " on " + str(assets.get((int) ev[4]), "title"),
                "genres", list(obj("slug", genre, "name", str(cat.getAsJsonObject("genres"), genre))), "images", images("program-" + ev[3]));
    }

    /** Asset.epgEvent with the actions the user may take on it. */
    JsonObject epgEvent(long[] ev, Store.Session s) {
        JsonObject e = obj("id", (int) ev[0], "startDate", iso(ev[1]), "endDate", iso(ev[2]), "program", program(ev));
        JsonArray actions = new JsonArray();
        if (s != null) {
            Integer status = store.recordingStatus(s, (int) ev[0]);
            if (assets.get((int) ev[4]).has("record")) actions.add(status != null ? "remove-recording" : "add-recording");
            if (status != null) e.add("recording", obj("statusId", status));
            if (ev[1] > now()) actions.add(s.acc.reminders.contains((int) ev[0]) ? "remove-reminder" : "add-reminder");
        }
        e.add("actions", actions);
        return e;
    }

    // ---- small helpers

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static long dayStart(long t) {
        return Math.floorDiv(t, 86400) * 86400;
    }

    static String iso(long t) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(t));
    }

    /** ISO-8601 with or without zone (no zone = UTC), a date, or epoch seconds. */
    static long parseTime(String s) {
        s = s.trim();
        try {
            if (s.matches("\\d{9,}")) return Long.parseLong(s);
            if (s.length() == 10) return LocalDate.parse(s).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
            if (s.matches(".*(Z|[+-]\\d\\d:?\\d\\d)$")) return OffsetDateTime.parse(s.replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2")).toEpochSecond();
            return LocalDateTime.parse(s).toEpochSecond(ZoneOffset.UTC);
        } catch (RuntimeException e) {
            throw new Err(400, "_msg_bad_request_");
        }
    }

    static String money(int cents) {
        return String.format(Locale.ROOT, "EUR %d.%02d", cents / 100, Math.abs(cents % 100));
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
        JsonArray a = new JsonArray();
        for (Object o : items) a.add(BackendServer.GSON.toJsonTree(o));
        return a;
    }

    /** A JSON object from key/value pairs (null values left out). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) o.add((String) kv[i], BackendServer.GSON.toJsonTree(kv[i + 1]));
        }
        return o;
    }
}
