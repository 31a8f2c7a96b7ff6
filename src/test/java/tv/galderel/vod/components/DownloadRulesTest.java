/*
 * Drives the movie screen of the started app through download scenarios, checking which options
 * the watch dialog lists and which alert Download Now raises. A local HTTP server feeds a download
 * that stalls after its first kilobyte, so it stays running, or answers 404, so it fails. The
 * latch shared by that server and the cleanup frees the stalled exchange once a test ends. The
 * second test rebinds the client to a DeodService subclass that always reports two running
 * downloads, then combines it with the Wi-Fi setting and the simulated network type to see which
 * refusal is shown. Cleanup cancels the user's downloads so no test leaves them behind.
 */
package tv.galderel.vod.components;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.components.ComponentTestSupport.*;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.customViews.DialogDownloadWatchOptions;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodService;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.DownloadRulesMgr;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.download.DownloadSettings;
import tv.galderel.vod.data.models.download.DownloadableVideoData;
import tv.galderel.vod.fragments.asset.MovieAssetFr;

/**
 * The download-state buttons of the options dialog for a running, paused and failed download, and
 * the guards of Download Now: Wi-Fi only, two running downloads, and the server's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * Every /slow exchange waits on this latch; cleanUp counts it down so those server threads can
     * finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Stays null unless mediaServer runs, which only the first test does; hence the null check in
     * cleanUp.
     */
    private HttpServer media;

    /** A DeodService that reports two running downloads. */
    public static class TwoRunning extends DeodService {
        @Override
        public int getRunningDownloadCount() {
            return 2;
        }
    }

    /**
     * The latch is released before the server stops, so a blocked exchange is not left waiting.
     * Downloads are cancelled only when the client, its service and a user all exist, because a
     * test can end before any of them are set up.
     */
    @After
    public void cleanUp() {
        release.countDown();
        if (media != null) {
            media.stop(0);
        }
        DeodService service = DeodServiceClient.getInstance() == null ? null : DeodServiceClient.getInstance().getService();
        if (service != null && AuthMgr.getUser() != null) {
            service.cancelUserDownloads(AuthMgr.getUser());
        }
    }

    /** Serves /slow (a first kilobyte, then nothing until the test ends) and 404 for anything else. */
    private String mediaServer() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back when the base URL
        // is built.
        media = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A cached pool gives each exchange its own thread, so a stalled /slow request does not
        // keep the 404 path from answering.
        media.setExecutor(Executors.newCachedThreadPool());
        media.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/slow")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // The response announces a million bytes but writes only 1024. The downloader
            // therefore sees progress but never completes, and the download stays RUNNING until
            // the latch is released.
            exchange.sendResponseHeaders(200, 1000000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1024]);
            out.flush();
            try {
                // The wait is capped at 60 seconds, so the thread still ends if cleanUp never
                // runs.
                release.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        media.start();
        return "http://localhost:" + media.getAddress().getPort() + "/";
    }

    /** Starts a download of the movie's download video from the url, as DeodService.startDownload does. */
    private static HSSDownload download(DeodService service, String url) {
        // Takes the first "main" download video of the home asset, so it must run after the asset
        // has been loaded. Its stream URL is replaced so that the service fetches from the local
        // server.
        AssetVideo video = ComponentFactory.getInstance().getDownloadVideos(false, DataStore.getInstance().getHomeAsset(), "main").get(0);
        video.streamUrl = url;
        DownloadableVideoData data = new DownloadableVideoData();
        data.user = AuthMgr.getUser();
        data.asset = video.asset;
        data.assetVideo = video;
        data.sessionInfo = new SessionInfo();
        service.startDownload(data, false);
        // The handle is looked up by user and video after the start, so it is whatever download
        // the service registered for that video.
        return service.findVideoDownload(AuthMgr.getUser(), video);
    }

    @Test
    public void runningPausedAndFailedDownloadsOfferTheirButtons() throws Exception {
        start("tester@demo.example", "test1234");
        String base = mediaServer();
        NavAssetMgr.getInstance().loadAsset(102);
        View movie = screen(MovieAssetFr.class);
        DeodService service = DeodServiceClient.getInstance().getService();

        HSSDownload running = download(service, base + "slow");
        // Waits both for the RUNNING state and for the service to list the download, so the dialog
        // opened next finds a running download.
        assertTrue(waitFor(() -> running.getState() == HSSDownloadState.RUNNING && service.isDownloadPresent(running), 10000));
        click(movie, t("_Watch_"));
        assertEquals(asList(t("_Watch_Online_"), t("_Watch_Offline_While_Downloading_"), t("_Pause_Download_"),
                t("_Cancel_Download_")), options());

        // Pausing flips the same handle to PAUSED, and the options then offer partial offline
        // watching and Continue instead of Pause.
        click(optionsDialog(), t("_Pause_Download_"));
        assertTrue(waitFor(() -> running.getState() == HSSDownloadState.PAUSED, 10000));
        click(movie, t("_Watch_"));
        assertEquals(asList(t("_Watch_Online_"), t("_Watch_Partial_Download_Offline_"), t("_Continue_Download_"),
                t("_Cancel_Download_")), options());

        click(optionsDialog(), t("_Continue_Download_"));
        assertTrue(waitFor(() -> running.getState() == HSSDownloadState.RUNNING, 10000));
        click(movie, t("_Watch_"));
        click(optionsDialog(), t("_Cancel_Download_"));
        // answerAlert yields the confirmation's message and answers it. The wait below shows that
        // confirming removed the asset's download from the service.
        assertEquals(t("_msg_confirm_to_cancel_download_"), answerAlert());
        assertTrue(waitFor(() -> service.findAssetDownload(AuthMgr.getUser(), 102) == null, 5000));

        // The server answers any path other than /slow with 404, so this download ends with an
        // error. The dialog then offers Restart instead of Pause or Continue.
        HSSDownload failed = download(service, base + "missing");
        assertTrue(waitFor(() -> failed.getError() != null, 10000));
        click(movie, t("_Watch_"));
        assertEquals(asList(t("_Watch_Online_"), t("_Restart_Download_"), t("_Cancel_Download_")), options());
    }

    /**
     * Opens the download options from the watch button and presses Download Now; callers read the
     * outcome from the alert that follows.
     */
    private static void downloadNow(View movie) {
        click(movie, t("_Watch_"));
        click(optionsDialog(), t("_Download_"));
        click(optionsDialog(), t("_Download_Now_"));
    }

    /**
     * Makes Robolectric report a connected active network of the given type. The Wi-Fi-only rule
     * is judged against this network.
     */
    private static void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sets the server's download state for an asset and blocks for up to 10 seconds until the
     * callback fires. The one-element array lets the lambda set the flag.
     */
    private static void state(int assetId, String state) {
        boolean[] done = {false};
        DownloadRulesMgr.getInstance().setDownloadState(assetId, state, "main", response -> done[0] = true);
        assertTrue(waitFor(() -> done[0], 10000));
    }

    @Test
    public void downloadNowRefusedOffWifiWithTwoRunningOrByTheServer() throws Exception {
        MainActivity activity = start("tester@demo.example", "test1234");
        NavAssetMgr.getInstance().loadAsset(102);
        View movie = screen(MovieAssetFr.class);
        DeodServiceClient client = DeodServiceClient.getInstance();

        // The server allows two assets downloading at a time.
        state(101, "downloading");
        state(2111, "downloading");
        try {
            downloadNow(movie);
            assertEquals(t("_msg_only_two_video_can_be_download_"), answerAlert());
        } finally {
            state(101, "removed");
            state(2111, "removed");
        }
        // The refused press started no download on the device.
        assertNull(client.getService().findAssetDownload(AuthMgr.getUser(), 102));

        DownloadSettings settings = new DownloadSettings();
        settings.onlyOnWifi = true;
        // Saves the Wi-Fi-only setting while the network is mobile, so Download Now stops at the
        // Wi-Fi rule.
        UserDataMgr.getInstance().saveDownloadSettings(activity, settings);
        network(ConnectivityManager.TYPE_MOBILE);
        downloadNow(movie);
        assertEquals(t("_msg_only_on_wifi_"), answerAlert());

        // Two downloads running on the device: refused on Wi-Fi too; off Wi-Fi only the Wi-Fi rule speaks.
        Application app = RuntimeEnvironment.getApplication();
        // After unbinding, Robolectric is told to hand out TwoRunning's binder for the DeodService
        // component. The next bind therefore connects the client to the subclass, which the wait
        // below confirms.
        client.unbind();
        DeodService twoRunning = Robolectric.buildService(TwoRunning.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeodService.class), twoRunning.onBind(new Intent()));
        client.bind();
        assertTrue(waitFor(() -> client.getService() == twoRunning, 5000));
        // With two downloads reported running, canDownload(false) is already false before any
        // button is pressed.
        assertFalse(ComponentFactory.getInstance().canDownload(false));
        downloadNow(movie);
        assertEquals(t("_msg_only_on_wifi_"), answerAlert());
        // No second alert follows the answered one: off Wi-Fi, only the Wi-Fi refusal is shown.
        assertNull(alert());
        network(ConnectivityManager.TYPE_WIFI);
        downloadNow(movie);
        assertEquals(t("_msg_only_two_video_can_be_download_"), answerAlert());
        assertNull(alert());
        // Neither refusal left a download for the asset.
        assertNull(client.getService().findAssetDownload(AuthMgr.getUser(), 102));
    }
}
