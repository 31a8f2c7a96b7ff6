/*
 * Tests downloads for offline play against the test backend, which is started once for the class.
 * The first test follows the app's own path. It starts a logged-in app and hands the service the
 * data the download button builds, then waits for the SDK download to finish and checks the saved
 * file and license URL. It then plays the download from the file and removes it. The second test
 * drives the SDK download manager alone with a URL the backend answers with 404 and checks the
 * error it records.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.waitFor;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.ComponentFactory;
import tv.galderel.vod.data.DeodService;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.download.DownloadableVideoData;
import tv.galderel.vod.hssPlayer.HSSPlayerActivity;
import tv.galderel.vod.hssPlayer.HSSPlayerActivityTest;

/** Downloads for offline play: DeodService's download path over the SDK's download manager. */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // Starts the backend once for every test in the class.
        AppTestSupport.backend();
    }

    @Test
    public void downloadCompletesPlaysOfflineAndIsRemoved() throws Exception {
        MainActivity app = HSSPlayerActivityTest.startLoggedIn();
        DeodService service = DeodServiceClient.getInstance().getService();
        // Asset 2111, the same id the finished-download count is asked for below.
        SessionInfo session = HSSPlayerActivityTest.session(2111);
        AssetVideo video = ComponentFactory.getInstance().getDownloadVideos(true, session.assetVideo.asset, "main").get(0);

        // what the app's "Download now" button hands the service
        DownloadableVideoData data = new DownloadableVideoData();
        data.user = AuthMgr.getUser();
        data.asset = session.assetVideo.asset;
        data.assetVideo = new AssetVideo(video);
        data.sessionInfo = session;
        service.startDownload(data, false);

        HSSDownload download = service.findVideoDownload(AuthMgr.getUser(), video);
        assertNotNull(download);
        // Polls for up to 15000 ms because the download runs in the background.
        assertTrue("finished", waitFor(() -> download.getStatus() == HSSDownloadStatus.STATUS_FINISHED, 15000));
        assertEquals(HSSDownloadState.DONE, download.getState());
        assertEquals(1, service.getFinishedDownloadCount(AuthMgr.getUser(), 2111));
        File file = new File(download.getLocalPath());
        // A length equal to the backend's clip shows the whole file was saved.
        assertEquals(Files.size(Paths.get("stubs/server/data/media/clip.mp4")), file.length());
        assertEquals("https://wv-keyos.licensekeyserver.com", download.getWidevineLicenseUrl());

        // played from the file alone (the only source the emulated MediaPlayer knows)
        HSSPlayerActivityTest.mediaLength(file.getPath(), 20000);
        // The player is opened on the download's id, so the item it plays must be the local file.
        HSSPlayerActivity player = HSSPlayerActivityTest.play(app, null, download.getId()).get();
        assertTrue("playing", waitFor(() -> HSSPlayerActivityTest.player(player).isPlaying(), 5000));
        assertTrue(HSSPlayerActivityTest.player(player).getItem().isDownload());

        // Removing deletes the file and takes the download out of the finished count.
        service.removeDownload(AuthMgr.getUser(), video);
        assertFalse(file.exists());
        assertEquals(0, service.getFinishedDownloadCount(AuthMgr.getUser(), 2111));
    }

    @Test
    public void downloadOfAMissingFileEndsWithItsHttpError() throws Exception {
        HSSDownloadManager downloads = HSSDownloadManager.getInstance();
        // The backend has no file at this path and answers 404.
        long id = downloads.addDownload(AppTestSupport.backend().baseUrl() + "media/2111/main/missing.mp4", false);
        try {
            HSSDownload download = downloads.getDownload(id);
            // A failed download also reaches state DONE; only its status and error tell it apart
            // from a finished one.
            assertTrue("ended", waitFor(() -> download.getState() == HSSDownloadState.DONE, 10000));
            assertEquals(HSSDownloadError.TYPE_HTTP, download.getError().type);
            assertEquals("404", download.getError().extra);
            assertFalse(download.getStatus() == HSSDownloadStatus.STATUS_FINISHED);
            assertFalse(downloads.hasLocalFile(id));
        } finally {
            // Deleted in finally so a failing assertion does not leave the entry in the shared
            // manager.
            downloads.deleteDownload(id);
        }
    }
}
