/*
 * Stand-in backend for local runs and tests: accounts and all per-user state (tokens, sign-up,
 * activation codes, profile, devices, sub-profiles, parental control, favourites, playlists,
 * recordings, reminders, vouchers, wallet, subscriptions, transactions, bookmarks, downloads,
 * playback sessions and reports). Seeded from data/users.json; changes stay in memory.
 * No payment provider is connected: a started transaction stays unpaid.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer.Err;
import backend.BackendServer.Req;

import static backend.BackendServer.done;

import static backend.Catalogue.STARTED;
import static backend.Catalogue.iso;
import static backend.Catalogue.money;
import static backend.Catalogue.now;
import static backend.Catalogue.obj;
import static backend.Catalogue.str;

public class Store {
    static final int MAX_PROFILES = 5, RECORDING_SECONDS = 36000, MAX_DOWNLOADS = 2, DAY = 86400;

    // users.json fills the non-transient fields ("days"/"hours" count from the server start); most
    // classes have the app's field names, so they are sent as they are.
    static class Account {
        int id, wallet;
        String username, password, name, surname, email, mobile;
        boolean active = true;
        List<Sub> subs = new ArrayList<>();
        Map<Integer, Long> owned = new LinkedHashMap<>(); // asset -> hours, then expiry (0 = bought)
        List<Playlist> playlists = new ArrayList<>();
        List<Op> operators = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        List<Integer> favorites = new ArrayList<>(), reminders = new ArrayList<>();
        LinkedHashMap<Integer, Double> bookmarks = new LinkedHashMap<>(); // oldest first
        transient List<Profile> profiles = new ArrayList<>();
        transient Set<Integer> recordings = new LinkedHashSet<>();
        transient Map<Integer, String> downloads = new LinkedHashMap<>();
    }

    static class Sub { int id, pack, plan, days; long end; String assetName, payPlanName, payPlanPriceText, startDate, endDate, renewalDate, cancelDate; }
    static class Device { int id, days; String name, type, registrationDate, lastLoginDate; transient String token; }
    static class Tx { int id; String date, description, amountText, statusMessage; transient int account, amount; }
    static class Op { String description, startDate, endDate, dataBytesText; int days, length; long bytes; }
    static class Playlist { int id, owner; String title; List<Integer> items = new ArrayList<>(); Set<Integer> shared = new LinkedHashSet<>(); }
    static class Profile {
        long id;
        boolean master, current, requiresPin;
        String profileName, name, surname, email, mobile, avatarPath, avatarUrl;
        transient boolean parentalControl, canNullRating;
        transient String parentalPin;
        transient Integer parentalRatingId;
    }

    /** A logged-in caller: the account and the active sub-profile. */
    public static class Session { String token, refresh; Account acc; long profile; }

    final Catalogue cat;
    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<Integer, Playlist> playlists = new LinkedHashMap<>();
    final Map<String, Integer> vouchers;
    final Set<String> usedVouchers = new LinkedHashSet<>();
    final Map<String, String> codes = new ConcurrentHashMap<>();
    final List<Tx> transactions = new CopyOnWriteArrayList<>();
    final Map<String, Integer> playSessions = new ConcurrentHashMap<>();
    /** Reports received, for tests: player events, time events, keep-alive paths. */
    public final List<JsonObject> playerEvents = new CopyOnWriteArrayList<>(), timeEvents = new CopyOnWriteArrayList<>();
    public final List<String> keepAlives = new CopyOnWriteArrayList<>();
    private int nextId = 1000;

    Store(Path data, Catalogue cat) throws IOException {
        this.cat = cat;
        cat.store = this;
        JsonObject users = Catalogue.read(data, "users.json");
        vouchers = BackendServer.GSON.fromJson(users.get("vouchers"), new TypeToken<Map<String, Integer>>() { }.getType());
        for (Account a : BackendServer.GSON.<List<Account>>fromJson(users.get("users"), new TypeToken<List<Account>>() { }.getType())) {
            accounts.put(a.id, a);
            profile(a, true, a.name);
            for (Sub s : a.subs) subscribe(s, STARTED + (long) s.days * DAY);
            a.owned.replaceAll((asset, hours) -> hours == 0 ? 0 : STARTED + hours * 3600);
            for (Playlist p : a.playlists) add(p, a, p.title, p.items);
            for (Device d : a.devices) {
                d.id = ++nextId;
                d.registrationDate = d.lastLoginDate = iso(STARTED + (long) d.days * DAY);
            }
            for (Op o : a.operators) {
                o.startDate = iso(STARTED + (long) o.days * DAY);
                o.endDate = iso(STARTED + (long) (o.days + o.length) * DAY);
                o.dataBytesText = String.valueOf(o.bytes);
            }
        }
    }

    // ---- used by the catalogue and the server

    Session session(String token) {
        return sessions.get(token);
    }

    Profile profile(Session s) {
        return s.acc.profiles.stream().filter(p -> p.id == s.profile).findFirst().orElse(s.acc.profiles.get(0));
    }

    JsonArray entitlements(Session s, int id) {
        JsonArray res = new JsonArray();
        int root = cat.assets.containsKey(id) ? cat.root(id) : id;
        if (cat.assets.containsKey(id) && (cat.asset(id).has("free") || cat.asset(root).has("free"))) res.add(obj("type", "free"));
        List<Integer> packs = cat.packagesOf(id);
        for (Sub sub : s == null ? new ArrayList<Sub>() : s.acc.subs) {
            if (sub.end > now() && (packs.contains(sub.pack) || sub.pack == id)) res.add(obj("type", "subscription", "id", sub.id, "packageId", sub.pack));
        }
        for (int key : s == null ? new int[0] : root == id ? new int[]{id} : new int[]{id, root}) {
            Long exp = s.acc.owned.get(key);
            if (exp != null && (exp == 0 || exp > now())) res.add(obj("type", exp == 0 ? "purchase" : "rental", "assetId", key));
        }
        return res;
    }

    /** False when the active profile's parental control hides the asset. */
    boolean allowed(Session s, int id) {
        Profile p = s == null ? null : profile(s);
        if (p == null || !p.parentalControl || p.parentalRatingId == null || !cat.assets.containsKey(id)) return true;
        JsonObject a = cat.asset(id).has("rating") ? cat.asset(id) : cat.asset(cat.root(id));
        return a.has("rating") ? a.get("rating").getAsInt() <= p.parentalRatingId : p.canNullRating;
    }

    double bookmark(Session s, int id) {
        return s.acc.bookmarks.getOrDefault(id, 0.0);
    }

    int expiresIn(Session s, int id) {
        Long exp = s.acc.owned.get(id);
        return exp == null || exp == 0 ? 0 : (int) Math.max(0, exp - now());
    }

    /** 1 scheduled, 3 recording, 2 recorded; null when not recorded. */
    Integer recordingStatus(Session s, int eventId) {
        long[] ev = s.acc.recordings.contains(eventId) ? cat.event(eventId) : null;
        return ev == null ? null : ev[2] <= now() ? 2 : ev[1] <= now() ? 3 : 1;
    }

    List<Integer> recentlyWatched(Session s) {
        List<Integer> res = new ArrayList<>(s.acc.bookmarks.keySet());
        Collections.reverse(res);
        return res;
    }

    Playlist playlist(Session s, int id) {
        Playlist p = playlists.get(id);
        if (p == null || p.owner != s.acc.id && !p.shared.contains(s.acc.id)) throw new Err(404, "_msg_not_found_");
        return p;
    }

    /** The last activation code sent for an e-mail, mobile number or username (tests). */
    public String activationCode(String emailOrMobile) {
        return codes.get(emailOrMobile.toLowerCase(Locale.ROOT));
    }

    // ---- routes

    void routes(BackendServer s) {
        s.on("POST", "auth/login", r -> {
            Account a = find(r.s("username", "email"));
            if (a == null || !a.password.equals(r.s("password"))) throw new Err(400, "_msg_invalid_credentials_");
            if (!a.active) throw new Err(400, "_msg_account_not_activated_");
            return login(a, r, 0);
        });
        s.on("POST", "auth/refresh", r -> {
            Session old = sessions.values().stream().filter(x -> x.refresh.equals(r.s("refreshToken"))).findFirst().orElseThrow(() -> new Err(401, "_invalid_refresh_token_"));
            sessions.remove(old.token);
            return login(old.acc, r, old.profile);
        });
        s.on("POST", "auth/social", r -> { // no identity provider here: one account per provider token
            String username = need(r, "provider") + "-" + Integer.toHexString(need(r, "token").hashCode()) + "@social.example";
            Account a = find(username);
            return login(a != null ? a : account(r, username, UUID.randomUUID().toString()), r, 0);
        });
        s.on("POST", "auth/signup", r -> {
            String username = r.s("username", "email", "mobile");
            if (username == null || username.isEmpty() || r.s("password") == null || r.s("password").isEmpty()) throw new Err(400, "_msg_field_is_required_");
            if (find(username) != null || find(r.s("email")) != null || find(r.s("mobile")) != null) throw new Err(400, "_msg_user_exists_");
            Account a = account(r, username, r.s("password"));
            if (!Boolean.getBoolean("backend.requireActivation")) return login(a, r, 0);
            a.active = false; // no token: the app opens the activation screen
            sendCode(a, username);
            return null;
        });
        s.on("POST", "auth/activation-code", r -> {
            Account a = find(need(r, "emailOrMobile"));
            if (a == null) throw new Err(400, "_msg_unknown_user_");
            sendCode(a, r.s("emailOrMobile"));
            return obj("message", "_msg_activation_code_sent_");
        });
        s.on("POST", "auth/activate", r -> done(checkCode(r).active = true));
        s.on("POST", "auth/reset-password", r -> {
            if (!need(r, "password").equals(r.s("confirmPassword"))) throw new Err(400, "_msg_confirm_password_error_");
            Account a = checkCode(r);
            a.password = r.s("password");
            a.active = true;
            return null;
        });
        s.on("POST", "auth/logout", r -> {
            sessions.values().removeIf(x -> x == r.session || x.refresh.equals(r.s("refreshToken")));
            return null;
        });

        // playback and reports
        s.on("GET", "assets/{id}/session", this::sessionInfo);
        s.on("POST", "bookmarks", r -> {
            Integer owner = playSessions.get(String.valueOf(r.s("sessionId"))), id = r.i("assetId");
            Account a = r.session != null ? r.session.acc : owner != null ? accounts.get(owner) : null;
            if (a != null && id != null && id > 0 && !"load".equals(r.s("event"))) mark(a, id, r.d("position"));
            return null;
        });
        s.on("POST", "events/time", r -> {
            timeEvents.add(r.json());
            if (r.session != null && r.i("assetId") != null && !"live".equals(r.s("serviceType")) && r.d("position") > 0) mark(r.session.acc, r.i("assetId"), r.d("position"));
            return null;
        });
        s.on("POST", "events/player", r -> done(playerEvents.add(r.json())));
        s.on("POST", "downloads/state", r -> {
            int id = r.i("assetId") == null ? 0 : r.i("assetId");
            String state = String.valueOf(r.s("state"));
            Map<Integer, String> dl = r.session == null ? null : r.session.acc.downloads;
            String refusal = dl == null ? "_msg_login_required_" : !state.equals("downloading") ? null
                    : !cat.assets.containsKey(id) || entitlements(r.session, id).size() == 0 ? "_msg_entitlement_not_found_"
                    : dl.entrySet().stream().filter(e -> e.getKey() != id && "downloading".equals(e.getValue())).count() >= MAX_DOWNLOADS ? "_msg_only_two_video_can_be_download_" : null;
            if (refusal != null) return obj("continuee", false, "reason", obj("key", refusal));
            if (state.matches("removed|deleted")) dl.remove(id); else dl.put(id, state);
            return obj("continuee", true);
        });
        s.on("POST", "transactions", r -> {
            if (r.session == null) return obj("isUserAuthenticated", false);
            int assetId = r.i("assetId") == null ? 0 : r.i("assetId");
            JsonObject plan = plan(assetId, r.i("payPlanId") == null ? 0 : r.i("payPlanId"));
            Tx t = tx(r.session.acc, -plan.get("price").getAsInt(), str(cat.asset(assetId), "title") + " - " + str(plan, "name"), "Awaiting payment");
            return obj("isUserAuthenticated", true, "url", "{base}pay/" + t.id);
        });

        // me: account, devices
        s.on("GET", "me/profile", r -> obj("username", r.session.acc.username, "name", r.session.acc.name, "surname", r.session.acc.surname,
                "email", r.session.acc.email, "mobile", r.session.acc.mobile));
        s.on("PUT", "me/profile", r -> {
            Account other = find(r.s("username"));
            if (other != null && other != r.session.acc) throw new Err(400, "_msg_user_exists_");
            sendCode(set(r.session.acc, r, "username", "name", "surname", "email", "mobile"), r.session.acc.username); // the app opens its activation screen next
            return null;
        });
        s.on("POST", "me/password", r -> {
            if (!r.session.acc.password.equals(r.s("oldPassword", "currentPassword"))) throw new Err(400, "_msg_wrong_password_");
            if (!need(r, "newPassword").equals(r.s("confirmPassword"))) throw new Err(400, "_msg_confirm_password_error_");
            r.session.acc.password = r.s("newPassword");
            return null;
        });
        s.on("POST", "me/password/validate", r -> {
            if (!r.session.acc.password.equals(r.s("password"))) throw new Err(400, "_msg_wrong_password_");
            return true;
        });
        s.on("GET", "me/devices", r -> {
            r.meta.addProperty("delete", true);
            return r.session.acc.devices;
        });
        s.on("PUT", "me/devices/{id}", r -> done(set(device(r), r, "name")));
        s.on("DELETE", "me/devices/{id}", r -> done(r.session.acc.devices.remove(device(r))));

        // me: sub-profiles and parental control; a pin guards switching away from a controlled profile
        s.on("GET", "me/subprofiles", r -> {
            r.meta.addProperty("maxSubProfileCount", MAX_PROFILES);
            r.session.acc.profiles.forEach(p -> p.current = p.id == r.session.profile);
            return r.session.acc.profiles;
        });
        s.on("POST", "me/subprofiles", r -> {
            if (r.session.acc.profiles.size() >= MAX_PROFILES) throw new Err(400, "_msg_subprofile_limit_exceeded_");
            return avatar(set(profile(r.session.acc, false, need(r, "profileName")), r, "name", "surname", "email", "mobile", "avatarPath"));
        });
        s.on("PUT", "me/subprofiles/{id}", r -> done(avatar(set(profile(r), r, "profileName", "name", "surname", "email", "mobile", "avatarPath"))));
        s.on("DELETE", "me/subprofiles/{id}", r -> {
            if (profile(r).master) throw new Err(400, "_msg_bad_request_");
            return done(r.session.acc.profiles.remove(profile(r)));
        });
        s.on("POST", "me/subprofiles/{id}/switch", r -> {
            Profile to = profile(r), from = profile(r.session);
            String pass = r.s("password");
            boolean guarded = to.requiresPin || from.parentalControl && to != from || pass != null && !pass.isEmpty();
            if (guarded && (pass == null || !pass.equals(to.parentalPin) && !pass.equals(from.parentalPin) && !pass.equals(r.session.acc.password))) throw new Err(400, "_msg_invalid_pin_");
            return login(r.session.acc, r, to.id);
        });
        s.on("GET", "me/subprofiles/{id}/parental-control", r -> parental(profile(r)));
        s.on("PUT", "me/subprofiles/{id}/parental-control", r -> {
            Profile p = profile(r);
            String pin = r.s("parentalPin");
            if (pin != null && !pin.isEmpty() && !pin.matches("\\d{4}")) throw new Err(400, "_msg_invalid_pin_");
            p.parentalControl = r.b("parentalControl");
            p.canNullRating = r.b("canNullRating");
            p.parentalPin = pin != null && !pin.isEmpty() ? pin : p.parentalPin;
            p.parentalRatingId = r.i("parentalRatingId");
            p.requiresPin = p.parentalControl && p.parentalPin != null;
            return parental(p);
        });

        // me: library
        s.on("GET", "me/recently-watched", r -> cat.page(recentlyWatched(r.session), r));
        s.on("GET", "me/containers/{type}", r -> container(r.session, r.args.get(0)));
        s.on("PUT", "me/containers/{type}", r -> { // the kept items in their new order
            List<Integer> ids = r.ints("AssetIds");
            Account a = r.session.acc;
            if (r.args.get(0).equals("favorites")) {
                a.favorites.clear();
                ids.stream().distinct().filter(cat.assets::containsKey).forEach(a.favorites::add);
            }
            if (r.args.get(0).equals("playlists")) { // left out: deleted (own) or unshared; kept: moved to the end in order
                for (Playlist p : new ArrayList<>(playlists.values())) if (!ids.contains(p.id) && p.owner == a.id) playlists.remove(p.id); else if (!ids.contains(p.id)) p.shared.remove(a.id);
                for (int id : ids) if (playlists.containsKey(id)) playlists.put(id, playlists.remove(id));
            }
            return container(r.session, r.args.get(0));
        });
        s.on("POST", "me/containers/{type}/{assetId}", r -> {
            cat.asset(r.arg(1));
            if (!r.args.get(0).equals("favorites")) throw new Err(404, "_msg_not_found_");
            if (!r.session.acc.favorites.contains(r.arg(1))) r.session.acc.favorites.add(r.arg(1));
            return null;
        });
        s.on("GET", "me/playlists", r -> cat.page(playlists(r.session), r));
        s.on("GET", "me/playlists/{id}", r -> cat.contained(playlist(r.session, r.arg(0)).items, r.session, "playlists", r.arg(0)));
        s.on("POST", "me/playlists", r -> {
            add(new Playlist(), r.session.acc, need(r, "title"), r.ints("assetIds"));
            return playlists(r.session);
        });
        s.on("PUT", "me/playlists/{id}", r -> {
            Playlist p = own(r);
            String title = r.s("Title") != null && !r.s("Title").isEmpty() ? r.s("Title") : p.title;
            return json(add(p, r.session.acc, title, r.params.containsKey("ChildIds") ? r.ints("ChildIds") : p.items), r.session);
        });
        s.on("POST", "me/playlists/{id}/assets/{assetId}", r -> {
            Playlist p = own(r);
            cat.asset(r.arg(1));
            if (!p.items.contains(r.arg(1))) p.items.add(r.arg(1));
            return null;
        });
        s.on("POST", "me/playlists/{id}/share", r -> {
            Playlist p = own(r);
            Account other = find(need(r, "email"));
            if (other == null) throw new Err(400, "_msg_unknown_user_");
            return done(other.id != p.owner && p.shared.add(other.id));
        });
        s.on("GET", "me/rented-owned", r -> {
            List<Integer> ids = new ArrayList<>();
            r.session.acc.owned.forEach((id, exp) -> { if (exp == 0 || exp > now()) ids.add(id); });
            return cat.page(ids, r);
        });

        // me: recordings and reminders, by EPG event id
        s.on("GET", "me/recordings", r -> {
            List<Object> res = new ArrayList<>();
            for (int eventId : r.session.acc.recordings) {
                long[] ev = cat.event(eventId);
                JsonObject v = cat.view(cat.asset((int) ev[4]), r.session);
                v.add("epgEvent", cat.epgEvent(ev, r.session));
                v.add("videos", Catalogue.list(Catalogue.video(eventId, "record", "clip.mp4", false)));
                res.add(v);
            }
            int used = recorded(r.session.acc);
            r.meta.addProperty("totalSeconds", RECORDING_SECONDS);
            r.meta.addProperty("usedSeconds", used);
            r.meta.addProperty("remainingSeconds", Math.max(0, RECORDING_SECONDS - used));
            return res;
        });
        s.on("POST", "me/recordings/{id}", r -> {
            long[] ev = cat.event(r.arg(0));
            if (ev == null || !cat.asset((int) ev[4]).has("record")) throw new Err(400, "_msg_bad_request_");
            if (recorded(r.session.acc) + ev[2] - ev[1] > RECORDING_SECONDS) throw new Err(400, "_msg_recording_quota_exceeded_");
            return done(r.session.acc.recordings.add(r.arg(0)));
        });
        s.on("DELETE", "me/recordings/{id}", r -> {
            if (!r.session.acc.recordings.remove(r.arg(0))) throw new Err(404, "_msg_not_found_");
            return null;
        });
        s.on("GET", "me/reminders", r -> {
            List<Object> res = new ArrayList<>();
            for (int eventId : r.session.acc.reminders) {
                long[] ev = cat.event(eventId);
                String channel = str(cat.asset((int) ev[4]), "title");
                if (ev[2] > now()) res.add(obj("id", eventId, "startDate", iso(ev[1]), "program", cat.program(ev),
                        "channel", obj("id", ev[4], "name", channel, "title", channel, "images", Catalogue.images(String.valueOf(ev[4])))));
            }
            return res;
        });
        s.on("POST", "me/reminders/{id}", r -> {
            long[] ev = cat.event(r.arg(0));
            if (ev == null || ev[1] <= now()) throw new Err(400, "_msg_bad_request_");
            return done(r.session.acc.reminders.contains(r.arg(0)) || r.session.acc.reminders.add(r.arg(0)));
        });
        s.on("DELETE", "me/reminders/{id}", r -> {
            if (!r.session.acc.reminders.remove((Integer) r.arg(0))) throw new Err(404, "_msg_not_found_");
            return null;
        });

        // me: money
        s.on("GET", "me/subscriptions", r -> r.session.acc.subs.stream().filter(x -> x.end > now()).toArray());
        s.on("DELETE", "me/subscriptions/{id}", r -> { // it stays active until its end date
            for (Sub sub : r.session.acc.subs) if (sub.id == r.arg(0) && sub.cancelDate == null) {
                sub.cancelDate = iso(now());
                sub.renewalDate = null;
            }
            return null;
        });
        s.on("GET", "me/transactions", r -> {
            List<Object> res = new ArrayList<>();
            for (Tx t : transactions) if (t.account == r.session.acc.id) res.add(0, t);
            return cat.page(res, r);
        });
        s.on("POST", "me/vouchers", r -> {
            String code = need(r, "code").trim().toUpperCase(Locale.ROOT);
            Integer cents = vouchers.get(code);
            if (cents == null) throw new Err(400, "_msg_invalid_voucher_");
            if (!usedVouchers.add(code)) throw new Err(400, "_msg_voucher_already_used_");
            r.session.acc.wallet += cents;
            tx(r.session.acc, cents, "Voucher " + code, "Completed");
            return obj("message", money(cents) + " has been added to your wallet.");
        });
        s.on("GET", "me/wallet", r -> obj("walletAmountText", money(r.session.acc.wallet)));
        s.on("GET", "me/cobi-profile", r -> "{base}en/wallet-profile?user=" + r.session.acc.id);
        s.on("GET", "me/operator-data", r -> obj("userOperators", r.session.acc.operators));
    }

    /** SessionInfo: the streams of the role when the caller may play them, else the reason why not. */
    private Object sessionInfo(Req r) {
        int id = r.arg(0);
        String role = r.s("role") == null ? "main" : r.s("role"), sessionId = UUID.randomUUID().toString(), reason = null;
        Integer eventId = r.i("eventId");
        boolean recording = role.equals("record") && eventId != null && r.session != null && r.session.acc.recordings.contains(eventId);
        JsonObject a = cat.asset(id);
        JsonArray videos = new JsonArray(), ent = entitlements(r.session, id);
        if (recording) videos.add(Catalogue.video(eventId, "record", "clip.mp4", false));
        for (JsonElement v : cat.videos(a)) if (role.equals(v.getAsJsonObject().get("role").getAsString())) videos.add(v);
        boolean live = str(a, "type").equals("channel");
        if (videos.size() == 0) reason = "_msg_video_not_found_";
        else if (!recording && !role.matches("trailer|preview|freeview") && ent.size() == 0) reason = r.session == null ? "_msg_login_required_" : "_msg_entitlement_not_found_";
        else if (!allowed(r.session, id)) reason = "_msg_parental_block_";
        JsonObject info = obj("sessionId", sessionId, "serviceType", live ? "live" : "vod", "castingEnabled", true, "timeShiftOffset", 0,
                "continuee", reason == null, "reason", reason == null ? null : obj("key", reason), "markers", new JsonArray());
        if (reason != null) return info;
        playSessions.put(sessionId, r.session == null ? 0 : r.session.acc.id);
        info.add("videos", videos);
        info.addProperty("encodedAuthXml", "local-session-" + sessionId);
        if (ent.size() > 0 && ent.get(0).getAsJsonObject().has("id")) info.add("entitlementId", ent.get(0).getAsJsonObject().get("id"));
        if (!live && r.session != null && role.equals("main")) info.addProperty("seekTime", bookmark(r.session, id));
        // the asset's intro and next (credits) windows, [start, end] in seconds, as markers in ms
        for (String w : new String[]{"intro", "next"}) if (a.has(w) && role.equals("main")) {
            info.getAsJsonArray("markers").add(obj("type", "skip-" + w + "-start", "position", a.getAsJsonArray(w).get(0).getAsLong() * 1000));
            info.getAsJsonArray("markers").add(obj("type", "skip-" + w + "-end", "position", a.getAsJsonArray(w).get(1).getAsLong() * 1000));
        }
        // "ads" names the AdServer document: vmap, vast-wrapper or mast. The app takes a zone of type
        // "vast" or "vmap" only; the ads SDK tells the documents apart by their root, so MAST goes as "vast".
        if (a.has("ads") && role.equals("main")) info.add("videoAdZone", obj("type", str(a, "ads").equals("vmap") ? "vmap" : "vast", "link", "{base}ads/" + str(a, "ads") + ".xml"));
        return info;
    }

    // ---- helpers

    private synchronized Object login(Account a, Req r, long profile) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString();
        s.refresh = UUID.randomUUID().toString();
        s.acc = a;
        s.profile = profile != 0 ? profile : a.profiles.get(0).id;
        sessions.put(s.token, s);
        String token = r.headers.getFirst("x-device-token"), name = r.headers.getFirst("x-device-name");
        Device d = a.devices.stream().filter(x -> x.token != null && x.token.equals(token)).findFirst().orElse(null);
        if (d == null && token != null && !token.isEmpty()) { // a device is registered on its first login
            a.devices.add(d = new Device());
            d.id = ++nextId;
            d.name = name != null ? name : "Android device";
            d.type = "mobile";
            d.token = token;
            d.registrationDate = iso(now());
        }
        if (d != null) d.lastLoginDate = iso(now());
        return obj("accessToken", s.token, "refreshToken", s.refresh, "user", obj("id", a.id, "partnerId", 1, "username", a.username, "name", a.name, "surname", a.surname));
    }

    private synchronized Account find(String key) {
        for (Account a : accounts.values()) for (String k : new String[]{a.username, a.email, a.mobile}) if (k != null && key != null && k.equalsIgnoreCase(key.trim())) return a;
        return null;
    }

    private synchronized Account account(Req r, String username, String password) {
        Account a = new Account();
        a.id = ++nextId;
        a.username = username;
        a.password = password;
        a.name = r.s("firstName", "name", "provider");
        a.surname = r.s("surname");
        a.email = r.s("email");
        a.mobile = r.s("mobile");
        accounts.put(a.id, a);
        profile(a, true, a.name != null ? a.name : username);
        return a;
    }

    private void sendCode(Account a, String key) {
        String code = String.format("%06d", new Random().nextInt(1000000));
        for (String k : new String[]{key, a.username, a.email, a.mobile}) if (k != null) codes.put(k.toLowerCase(Locale.ROOT), code);
        System.out.println("[backend] activation code for " + a.username + ": " + code);
    }

    private Account checkCode(Req r) {
        String key = need(r, "emailOrMobile").toLowerCase(Locale.ROOT), code = String.valueOf(r.s("activationCode")).trim();
        Account a = find(key);
        if (a == null || !code.equals(codes.get(key))) throw new Err(400, "_msg_invalid_activation_code_");
        codes.values().removeIf(code::equals);
        return a;
    }

    private static String need(Req r, String name) {
        String v = r.s(name);
        if (v == null || v.isEmpty()) throw new Err(400, "_msg_field_is_required_");
        return v;
    }

    /** Sets the named String fields of o from the request parameters that are present. */
    private static <T> T set(T o, Req r, String... names) {
        try {
            for (String n : names) {
                Field f = o.getClass().getDeclaredField(n);
                if (r.s(n) != null && !(n.matches("username|profileName") && r.s(n).isEmpty())) f.set(o, r.s(n));
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void mark(Account a, int id, double position) {
        a.bookmarks.remove(id);
        a.bookmarks.put(id, position);
    }

    private int recorded(Account a) {
        return a.recordings.stream().mapToInt(id -> (int) (cat.event(id)[2] - cat.event(id)[1])).sum();
    }

    private JsonObject plan(int assetId, int planId) {
        for (JsonElement p : Catalogue.arr(cat.assets.get(assetId), "plans")) if (Catalogue.id(p.getAsJsonObject()) == planId) return p.getAsJsonObject();
        throw new Err(400, "_msg_bad_request_");
    }

    private void subscribe(Sub s, long start) {
        JsonObject plan = plan(s.pack, s.plan);
        s.id = ++nextId;
        s.end = start + DAY * plan.get("days").getAsLong();
        s.assetName = str(cat.asset(s.pack), "title");
        s.payPlanName = str(plan, "name");
        s.payPlanPriceText = money(plan.get("price").getAsInt());
        s.startDate = iso(start);
        s.endDate = s.renewalDate = iso(s.end);
    }

    private synchronized Tx tx(Account a, int amount, String description, String status) {
        Tx t = new Tx();
        t.id = ++nextId;
        t.account = a.id;
        t.amount = amount;
        t.date = iso(now());
        t.description = description;
        t.amountText = money(amount);
        t.statusMessage = status;
        transactions.add(t);
        return t;
    }

    /** The page a started transaction points at. Nothing is charged, so the order stays unpaid. */
    String paymentPage(String id) {
        Tx t = transactions.stream().filter(x -> String.valueOf(x.id).equals(id)).findFirst().orElse(null);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Payment</title></head><body><h1>Payment</h1>" + (t == null ? "<p>Unknown order.</p>"
                : "<p>" + t.description + ": " + money(-t.amount) + "</p><p>" + t.statusMessage + ". No payment provider is connected to this local backend; the order is not paid.</p>")
                + "</body></html>";
    }

    private Device device(Req r) {
        return r.session.acc.devices.stream().filter(d -> d.id == r.arg(0)).findFirst().orElseThrow(() -> new Err(404, "_msg_not_found_"));
    }

    private synchronized Profile profile(Account a, boolean master, String name) {
        Profile p = new Profile();
        p.id = ++nextId;
        p.master = master;
        p.profileName = name;
        if (master) {
            p.name = a.name;
            p.surname = a.surname;
            p.email = a.email;
            p.mobile = a.mobile;
        }
        a.profiles.add(p);
        return p;
    }

    private Profile profile(Req r) {
        return r.session.acc.profiles.stream().filter(p -> p.id == r.arg(0)).findFirst().orElseThrow(() -> new Err(404, "_msg_not_found_"));
    }

    private static Profile avatar(Profile p) {
        p.avatarUrl = p.avatarPath == null ? null : "{base}media/img/avatar-" + p.avatarPath.replaceAll(".*/|\\.png$", "") + ".png";
        return p;
    }

    private static JsonObject parental(Profile p) {
        return obj("parentalControl", p.parentalControl, "filterEnabled", p.canNullRating, "parentalPin", p.parentalPin, "parentalRatingId", p.parentalRatingId);
    }

    /** Registers a new playlist, or sets the title and items of an existing one. */
    private synchronized Playlist add(Playlist p, Account a, String title, List<Integer> items) {
        p.id = p.id == 0 ? 800000 + ++nextId : p.id;
        p.owner = a.id;
        p.title = title;
        p.items = new ArrayList<>();
        if (items != null) items.stream().filter(cat.assets::containsKey).forEach(p.items::add);
        playlists.put(p.id, p);
        return p;
    }

    private Playlist own(Req r) {
        Playlist p = playlist(r.session, r.arg(0));
        if (p.owner != r.session.acc.id) throw new Err(400, "_msg_bad_request_");
        return p;
    }

    private List<Object> playlists(Session s) {
        List<Object> res = new ArrayList<>();
        for (Playlist p : playlists.values()) if (p.owner == s.acc.id || p.shared.contains(s.acc.id)) res.add(json(p, s));
        return res;
    }

    /** A playlist as an Asset of type "playlist", its items as childs. */
    private JsonObject json(Playlist p, Session s) {
        Account o = accounts.get(p.owner);
        JsonArray childs = BackendServer.GSON.toJsonTree(cat.contained(p.items, s, "playlists", p.id)).getAsJsonArray();
        return obj("id", p.id, "type", "playlist", "title", p.title, "name", p.title, "slug", "playlist-" + p.id, "summaryShort", p.items.size() + " items",
                "images", childs.size() > 0 ? childs.get(0).getAsJsonObject().get("images") : Catalogue.images("playlist-" + p.id), "childs", childs,
                "videos", new JsonArray(), "entitlements", new JsonArray(), "createdBy", obj("id", o.id, "partnerId", 1, "username", o.username, "name", o.name, "surname", o.surname));
    }

    private List<Object> container(Session s, String type) {
        if (!type.matches("playlists|favorites")) throw new Err(404, "_msg_not_found_");
        return type.equals("playlists") ? playlists(s) : cat.contained(s.acc.favorites, s, type, null);
    }
}
