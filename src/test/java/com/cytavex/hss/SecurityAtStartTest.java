package com.cytavex.hss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.waitFor;

import com.cytavex.hss.data.HSSPlaylistItem;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.HssServer;
import tv.galderel.vod.AppTestSupport;

/**
 * The SDK's key exchange and fingerprint heartbeat with the HSS server (the backend replacement's
 * stand-in) as the app's start sends them, on a copy of the backend's data in which this device,
 * the loopback address, is blocked and may send video to a TV.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecurityChecksTest.ShadowMissingFolderObserver.class)
public class SecurityAtStartTest {
    static final String DEVICE = "127.0.0.1";

    @BeforeClass
    public static void startBackendWithTheDeviceBlocked() throws Exception {
        Path from = Paths.get("stubs/server/data"), data = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "data");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk returns a folder before its contents, so each subfolder is created as an
            // empty copy before the files inside it are copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path devices = data.resolve("hss-devices.json");
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(devices), StandardCharsets.UTF_8)).getAsJsonObject();
        // JsonObject.add replaces an existing entry for the same key, so the device ends up
        // blocked either way.
        json.getAsJsonObject("devices").add(DEVICE, JsonParser.parseString("{\"blocked\":true,\"tv_allowed\":true}"));
        Files.write(devices, json.toString().getBytes(StandardCharsets.UTF_8));
        // Set before backend() starts the server so it reads the copy; the data under stubs stays
        // as it was.
        System.setProperty("backend.data", data.toString());
        AppTestSupport.backend();
    }

    @Test
    public void keyExchangeAndHeartbeatAtStartBlockTheDeviceTheServerBlocks() throws Exception {
        AppTestSupport.startApp();
        SecurityManager security = SecurityManager.getInstance();
        HssServer server = AppTestSupport.backend().hss();
        // The key exchange and the heartbeat run in the background after start, so each gets up to
        // 15000 ms.
        assertTrue("key exchange done", waitFor(() -> server.key(DEVICE) != null, 15000));
        assertArrayEquals(security.getSecretKey(), server.key(DEVICE));
        assertTrue("heartbeat answered", waitFor(security::isBlocked, 15000));
        assertTrue(security.isTvAllowed());
        // Any stream opened now is refused with the blocked error.
        assertEquals(HSSPlayer.ERROR_BLOCKED, SecurityChecksTest.refusal(HSSPlaylistItem.forUrl(SecurityChecksTest.STREAM)));
    }
}
