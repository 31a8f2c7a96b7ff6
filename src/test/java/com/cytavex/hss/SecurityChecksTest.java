/*
 * Tests the SDK's security checks by opening a player and reading the error it stops with. The
 * tests change SDK state shared by the JVM: the server clock, the TV output detector singleton,
 * the library's blocked flag, the SecurityManager's stored fingerprint preferences, its root check
 * time and an installed superuser package. restoreSdk resets all of these after each test and
 * removes the heartbeat handler. heartbeat installs a handler that answers the SDK's fingerprint
 * request with fixed JSON on the backend's own HTTP server, then waits for the SDK's active
 * callback. refusal is also used by SecurityAtStartTest.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.FileObserver;

import com.cytavex.hss.data.HSSPlaylistItem;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.Base64;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;
import tv.galderel.vod.AppTestSupport;

/**
 * The SDK's security rules as its player applies them: root, the fingerprint heartbeat of the HSS
 * server (answered here by a handler on the backend replacement's port, where the SDK's server
 * setting points), TV output and the expiry of offline keys. The SDK's state is one per process,
 * so each test puts back what it changed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SecurityChecksTest.ShadowMissingFolderObserver.class)
public class SecurityChecksTest {
    /**
     * Registered with the emulated media player inside refusal, so tests can open it without
     * fetching it.
     */
    static final String STREAM = "http://localhost:8311/media/105/main/clip.mp4";
    /**
     * Path the SDK sends fingerprints to; heartbeat serves it and stopHssServer takes it down.
     */
    static final String HEARTBEAT = "/hss-lite/device";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The security manager watches the su folder /system/xbin, which the host has not: Android's
     * FileObserver then just sees no events, Robolectric's throws (and the SDK runs without it).
     */
    @Implements(FileObserver.class)
    public static class ShadowMissingFolderObserver {
        /**
         * Empty bodies let the SDK's folder watch start and stop without error on the host.
         */
        @Implementation
        protected void startWatching() {
        }

        @Implementation
        protected void stopWatching() {
        }
    }

    @Before
    public void startSecurityManager() {
        // Created only when no manager exists yet, so the first test to run sets it up and later
        // tests reuse it.
        if (SecurityManager.getInstance() == null) {
            SecurityManager.initialize(context, HSSAgent.getInstance());
        }
    }

    @Test
    public void requestXmlPutsPlainParamsBeforeCdataParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("device", "d1");
        HashMap<String, String> cdata = new HashMap<>();
        cdata.put("payload", "<x/>");
        // One plain and one CDATA parameter, so the order of the two kinds can be checked.
        String xml = new String(new ActionRequestBuilder().buildRequestXml("register", params, cdata));
        assertTrue(xml.contains("<lgyrequest module=\"CM/HSS\">"));
        assertTrue(xml.contains("<action name=\"register\">"));
        assertTrue(xml.indexOf("<param name=\"device\" value=\"d1\"/>") < xml.indexOf("<![CDATA[<x/>]]>"));
        assertTrue(xml.endsWith("</action>\n</lgyrequest>"));
    }

    @Test
    public void unrootedDeviceIsNotReportedRooted() {
        assertFalse(RootDetector.isDeviceRooted(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void keySetsParseBothVersionsAndExpireWithTimeOrAClockSetForward() throws Exception {
        long now = System.currentTimeMillis();
        byte[] key = {1, 2, 3, 4};
        // Version 1 layout, 32 bytes: the int 1, a long of 0, a start one second ago, an end a
        // minute ahead and the 4 key bytes (4+8+8+8+4).
        KeySet keys = KeySet.parse(ByteBuffer.allocate(32).putInt(1).putLong(0).putLong(now - 1000).putLong(now + 60000).put(key).array(), false);
        assertArrayEquals(key, keys.getKeyData());
        assertTrue(keys.isValid());
        KeySet copy = KeySet.parse(keys.serialize(), false);
        assertEquals(now + 60000, copy.getEndTime());
        assertArrayEquals(key, copy.getKeyData());
        // The same layout without key bytes (28 bytes), ending one ms ago.
        assertFalse("expired", KeySet.parse(ByteBuffer.allocate(28).putInt(1).putLong(0).putLong(now - 60000).putLong(now - 1).array(), false).isValid());
        // A start a minute ahead with an end of 0, so the set is not valid yet.
        assertFalse("not yet valid", KeySet.parse(ByteBuffer.allocate(28).putInt(1).putLong(0).putLong(now + 60000).putLong(0).array(), false).isValid());
        // The legacy layout, selected by true, is 12 bytes: an end time and the key, with no
        // version.
        KeySet legacy = KeySet.parse(ByteBuffer.allocate(12).putLong(now + 60000).put(key).array(), true);
        assertArrayEquals(key, legacy.getKeyData());
        assertTrue(legacy.isValid());
        try {
            // An unknown version, 2, is rejected with IOException.
            KeySet.parse(ByteBuffer.allocate(12).putInt(2).putLong(0).array(), false);
            fail("version 2");
        } catch (IOException expected) {
        }
        // the SDK clock moved on more than a minute since the keys were stored: only keys that
        // stored the clock offset notice it
        HSSClockManager.getInstance().setServerTime(System.currentTimeMillis() + 120000);
        // The version 1 set now fails although its end is still ahead on the device clock, while
        // the legacy set keeps passing.
        assertFalse(keys.isValid());
        assertTrue(legacy.isValid());
    }

    @Test
    public void offlinePlayNeedsUnexpiredKeys() throws Exception {
        HSSDownloadManager downloads = HSSDownloadManager.getInstance();
        long id = downloads.addDownload("http://localhost:8311/media/2111/main/clip.mp4", true);
        try {
            HSSDownload download = downloads.getDownload(id);
            File file = new File(download.getLocalPath());
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // 64 zero bytes are enough because the emulated player takes the length from
                // addMediaInfo, not from the file content.
                out.write(new byte[64]);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
            // Key sets are stored under "wdv_ks:" plus the Base64 form of these bytes, as the
            // assertion below reads it.
            byte[] pssh = {0, 0, 0, 32, 'p', 's', 's', 'h', 9, 9};
            download.setProtected(pssh);
            long now = System.currentTimeMillis();
            assertEquals("no keys", HSSPlayer.ERROR_LICENSE, refusal(HSSPlaylistItem.forDownload(id)));

            // Keys that ended a minute ago; being refused also deletes them from storage.
            WidevineOfflineManager.savePssh(pssh, new byte[]{7}, now - 120000, now - 60000);
            assertEquals("expired keys", HSSPlayer.ERROR_LICENSE, refusal(HSSPlaylistItem.forDownload(id)));
            assertNull("expired keys removed", CryptoManager.getInstance().loadData("wdv_ks:" + Base64.encodeToString(pssh), false));

            // Two sets for the same data: the one valid for an hour is kept over the one valid for
            // a minute, and it lets the player open (0).
            WidevineOfflineManager.savePssh(pssh, new byte[]{7}, now - 1000, now + 3600000);
            WidevineOfflineManager.savePssh(pssh, new byte[]{8}, now - 1000, now + 60000);
            assertArrayEquals("the longer-valid keys kept", new byte[]{7}, WidevineOfflineManager.loadPssh(pssh, null));
            assertEquals(0, refusal(HSSPlaylistItem.forDownload(id)));
        } finally {
            downloads.deleteDownload(id);
        }
    }

    @Test
    public void serverHeartbeatBlocksOrLetsTheFingerprintExpire() throws Exception {
        heartbeat("{\"status\":\"ok\",\"mandatory\":1,\"frequency\":3600,\"tolerance\":0}", true);
        assertEquals(0, refusal(HSSPlaylistItem.forUrl(STREAM)));
        // no successful heartbeat for longer than the mandatory period
        HSSClockManager.getInstance().setServerTime(System.currentTimeMillis() + 3601000L);
        assertEquals(HSSPlayer.ERROR_FINGERPRINT, refusal(HSSPlaylistItem.forUrl(STREAM)));
        // The clock is put back so the next heartbeat is judged at the current time.
        HSSClockManager.getInstance().setServerTime(System.currentTimeMillis());

        // A KO status makes the SDK report inactive (false) and sets both blocked flags.
        heartbeat("{\"status\":\"KO\"}", false);
        assertTrue(SecurityManager.getInstance().isBlocked());
        assertTrue(HSSLibraryManager.getInstance().isBlocked());
        assertEquals(HSSPlayer.ERROR_BLOCKED, refusal(HSSPlaylistItem.forUrl(STREAM)));
    }

    @Test
    public void rootedDeviceIsRefusedUnlessTheServerAllowsRoot() throws Exception {
        PackageInfo su = new PackageInfo();
        su.packageName = "eu.chainfire.supersu";
        su.applicationInfo = new ApplicationInfo();
        su.applicationInfo.packageName = su.packageName;
        // Installing a known superuser package makes the device count as rooted on the emulated
        // package manager.
        shadowOf(context.getPackageManager()).installPackage(su);
        SecurityManager security = SecurityManager.getInstance();
        ArrayBlockingQueue<Object> rooted = new ArrayBlockingQueue<>(1);
        setField(security, "rootCheckTime", 0L);
        // The result comes through the callback and is read with a 5 s wait.
        security.isPhoneRooted(rooted::add);
        assertEquals(Boolean.TRUE, rooted.poll(5, TimeUnit.SECONDS));

        heartbeat("{\"status\":\"ok\",\"root_allowed\":1}", true);
        // checkRoot(null) is true when the device may play despite root; root_allowed 0 turns it
        // false and blocks the library.
        assertTrue(security.checkRoot(null));
        assertFalse(HSSLibraryManager.getInstance().isBlocked());

        heartbeat("{\"status\":\"ok\",\"root_allowed\":0}", true);
        assertFalse(security.checkRoot(null));
        assertTrue(HSSLibraryManager.getInstance().isBlocked());
        assertEquals(HSSPlayer.ERROR_BLOCKED, refusal(HSSPlaylistItem.forUrl(STREAM)));
    }

    @Test
    public void videoGoingToATvIsRefusedUnlessTheServerAllowsIt() throws Exception {
        // Tells the detector that HDMI is in use.
        ShadowSystemProperties.override("service.hdmi.changestate", "HDMI_IN_USE");
        // Clears the detector singleton so the next getInstance builds one that reads the
        // overridden property.
        setField(TvOutDetector.class, "instance", null);
        assertTrue(TvOutDetector.getInstance(context).isTvOutputGoing());
        assertEquals(HSSPlayer.ERROR_TV_OUT, refusal(HSSPlaylistItem.forUrl(STREAM)));
        // Once the server allows TV output, the same stream opens.
        heartbeat("{\"status\":\"ok\",\"tv_allowed\":1}", true);
        assertEquals(0, refusal(HSSPlaylistItem.forUrl(STREAM)));

        ShadowSystemProperties.override("service.hdmi.changestate", "HDMI_NOT_USED");
        assertFalse(TvOutDetector.getInstance(context).isTvOutputGoing());
    }

    /** Puts back the SDK state the tests change: it lives as long as the JVM. */
    @After
    public void restoreSdk() throws Exception {
        // Puts the clock back to now after tests that moved it ahead.
        HSSClockManager.getInstance().setServerTime(System.currentTimeMillis());
        setField(TvOutDetector.class, "instance", null);
        setField(HSSLibraryManager.getInstance(), "blocked", false);
        SecurityManager security = SecurityManager.getInstance();
        PrefFile prefs = (PrefFile) field(SecurityManager.class, "prefs").get(security);
        // These stored heartbeat answers would otherwise carry over into the next test, so each
        // listed key is removed.
        for (String key : new String[]{"fp_blocked", "fp_root_allowed", "fp_tv_allowed", "fp_mandatory", "fp_frequency",
                "fp_tolerance", "fp_retries", "fp_last_sent", "fp_last_sent_success", "fp_changed"}) {
            prefs.remove(key);
        }
        setField(security, "rootCheckTime", 0L);
        shadowOf(context.getPackageManager()).removePackage("eu.chainfire.supersu");
        stopHssServer();
    }

    private static void stopHssServer() throws Exception {
        // removeContext throws IllegalArgumentException when no handler is on the path, which
        // happens whenever a test sent no heartbeat.
        try {
            ((HttpServer) field(BackendServer.class, "http").get(AppTestSupport.backend())).removeContext(HEARTBEAT);
        } catch (IllegalArgumentException none) {
        }
    }

    /** The error a new player stops with when it opens the item, 0 when it plays. */
    static int refusal(HSSPlaylistItem item) {
        // Registered on every call, so the stream is known to the emulated player whichever item
        // is opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(10000, 0));
        HSSPlayer player = new HSSPlayer(RuntimeEnvironment.getApplication());
        int[] error = {0};
        // Returning true marks the error as handled; only its what code is kept.
        player.setOnErrorListener((mp, what, extra) -> {
            error[0] = what;
            return true;
        });
        boolean opened = player.open(item);
        player.release();
        // open's result must agree with the listener: it is false exactly when an error was
        // reported.
        assertEquals(opened, error[0] == 0);
        return error[0];
    }

    /** Sends the fingerprint heartbeat, which the HSS server answers with this JSON. */
    private void heartbeat(String answer, boolean valid) throws Exception {
        stopHssServer();
        ((HttpServer) field(BackendServer.class, "http").get(AppTestSupport.backend())).createContext(HEARTBEAT, exchange -> {
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Capacity 1 with offer: only the first active change after sending is kept and read.
        ArrayBlockingQueue<Boolean> active = new ArrayBlockingQueue<>(1);
        PlaybackStateListener listener = new PlaybackStateListener() {
            @Override
            public void onActiveChanged(boolean isActive) {
                active.offer(isActive);
            }

            @Override
            public void onReadyChanged(boolean ready) {
            }
        };
        SecurityManager security = SecurityManager.getInstance();
        security.addListener(listener);
        try {
            security.sendFingerprints();
            // valid true expects the SDK to turn active within 10 s, and false expects it to turn
            // inactive.
            assertEquals("heartbeat answered", Boolean.valueOf(valid), active.poll(10, TimeUnit.SECONDS));
        } finally {
            security.removeListener(listener);
        }
    }

    /**
     * Makes a private field readable and writable.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // A Class target means a static field, which is set with a null receiver.
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        field(type, name).set(target instanceof Class ? null : target, value);
    }
}
