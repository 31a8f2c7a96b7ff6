/*
 * Stand-in for the HSS server of the player SDK (com.cytavex.hss), which can't be had here. The
 * backend replacement serves it under /hss-lite/, where the SDK's hss_server_url points:
 *   hss-lite/device?m=get-credential     "ok", a newline and its RSA public key (X.509, Base64),
 *                                        from a key pair made at start
 *   hss-lite/device?m=set-credential     the key exchange "<key>..</key>\n<IV>..</IV>\n", each part
 *                                        encrypted with that key: both decrypted, the key kept
 *   hss-lite/device?m=securityheartbeat  the fingerprint heartbeat: the device's state from
 *                                        data/hss-devices.json ("devices", else its "defaults"):
 *                                        status ok, or ko when blocked, root_allowed, tv_allowed,
 *                                        mandatory, frequency, tolerance
 *   hss-lite/stats                       the SDK's stats events (a JSON array), kept for the device
 * The SDK names no device in these requests: a device is known by its network address.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public final class HssServer {
    private static final Pattern KEY_EXCHANGE = Pattern.compile("<key>([^<]*)</key>\\s*<IV>([^<]*)</IV>");

    private final KeyPair keys;
    private final JsonObject defaults, devices;
    private final Map<String, Device> known = new ConcurrentHashMap<>();

    /** What the server keeps of a device: the key of its last key exchange, its stats. */
    private static final class Device {
        volatile byte[] key;
        final List<JsonElement> stats = new ArrayList<>();
    }

    HssServer(Path data) throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        JsonObject file = JsonParser.parseString(new String(Files.readAllBytes(data.resolve("hss-devices.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        defaults = file.getAsJsonObject("defaults");
        devices = file.getAsJsonObject("devices");
    }

    /** The secret key the device at this address sent in its last key exchange, or null. */
    public byte[] key(String address) {
        Device device = known.get(address);
        return device != null ? device.key : null;
    }

    /** Answers a request to hss-lite/ (rest is the path after it). */
    void handle(HttpExchange ex, String rest) throws IOException {
        Map<String, Object> query = new TreeMap<>();
        BackendServer.parse(ex.getRequestURI().getRawQuery(), query);
        String body = new String(BackendServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        Device device = known.computeIfAbsent(address, a -> new Device());
        Object m = rest.equals("device") ? query.get("m") : rest;
        if ("get-credential".equals(m)) {
            text(ex, 200, "ok\n" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        } else if ("set-credential".equals(m)) {
            Matcher parts = KEY_EXCHANGE.matcher(body);
            try {
                if (!parts.find()) throw new GeneralSecurityException("no <key> and <IV>");
                byte[] key = decrypt(parts.group(1));
                decrypt(parts.group(2)); // the IV must come encrypted with the same key
                device.key = key;
                text(ex, 200, "ok\n");
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                text(ex, 400, "ko\n" + e.getMessage());
            }
        } else if ("securityheartbeat".equals(m)) {
            BackendServer.send(ex, 200, "application/json", heartbeat(address).getBytes(StandardCharsets.UTF_8));
        } else if ("stats".equals(m)) {
            synchronized (device.stats) {
                JsonParser.parseString(body).getAsJsonArray().forEach(device.stats::add);
            }
            text(ex, 200, "ok\n");
        } else {
            text(ex, 404, "ko\nunknown request");
        }
    }

    private byte[] decrypt(String base64) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return cipher.doFinal(Base64.getMimeDecoder().decode(base64));
    }

    /** The heartbeat answer: the device's own entry over the file's defaults. */
    private String heartbeat(String address) {
        JsonObject state = defaults.deepCopy();
        if (devices.has(address)) devices.getAsJsonObject(address).entrySet().forEach(e -> state.add(e.getKey(), e.getValue()));
        JsonObject answer = new JsonObject();
        answer.addProperty("status", state.get("blocked").getAsBoolean() ? "ko" : "ok");
        for (String flag : new String[]{"root_allowed", "tv_allowed", "mandatory"}) answer.addProperty(flag, state.get(flag).getAsBoolean() ? 1 : 0);
        for (String number : new String[]{"frequency", "tolerance"}) answer.addProperty(number, state.get(number).getAsInt());
        return BackendServer.GSON.toJson(answer);
    }

    private static void text(HttpExchange ex, int status, String text) throws IOException {
        BackendServer.send(ex, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }
}
