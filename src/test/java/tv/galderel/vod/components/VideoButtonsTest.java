/*
 * Checks which watch buttons the movie screen offers for an asset's video roles and entitlements,
 * and how the download/watch options dialog moves between its option types. The first test feeds
 * Asset fixtures built with the asset and video helpers straight to addVideoButtons. The second
 * walks the dialog through scheduling, a finished download, removal and a two-quality choice,
 * reading the dialog singleton's option type and source tags between clicks. After each test the
 * user's downloads are cancelled, so a download finished in one test cannot change the buttons
 * seen in the next.
 */
package tv.galderel.vod.components;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.components.ComponentTestSupport.*;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.customViews.DialogDownloadWatchOptions;
import tv.galderel.vod.components.rvVideoButton.VideoButton;
import tv.galderel.vod.data.DeodService;
import tv.galderel.vod.data.DeodServiceClient;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.asset.MovieAssetFr;

/**
 * The watch buttons of an asset (ComponentFactory.addVideoButtons) and the download/watch options
 * dialog with its three modes, on the movie screen of the started app.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoButtonsTest {

    @After
    public void removeDownloads() {
        // Cancelling is skipped when there is no client, service or user, as in a test that stays
        // logged out.
        DeodService service = DeodServiceClient.getInstance() == null ? null : DeodServiceClient.getInstance().getService();
        if (service != null && AuthMgr.getUser() != null) {
            service.cancelUserDownloads(AuthMgr.getUser());
        }
    }

    /**
     * Keeps the buttons' order, so list equality checks both the labels and their order.
     */
    static List<String> titles(List<VideoButton> buttons) {
        List<String> titles = new ArrayList<>();
        for (VideoButton button : buttons) {
            titles.add(button.getTitle());
        }
        return titles;
    }

    @Test
    public void watchButtonsFollowLoginEntitlementsAndVideoRoles() throws Exception {
        // Null credentials start the app logged out.
        MainActivity activity = start(null, null);
        NavAssetMgr.getInstance().loadAsset(101);
        View movie = screen(MovieAssetFr.class);
        // Logged out: no entitlements, so the trailer only; it plays at once (no download videos).
        assertTrue(texts(movie).contains(t("_Trailer_")));
        assertFalse(texts(movie).contains(t("_Watch_")));
        click(movie, t("_Trailer_"));
        // No options dialog opens: the trailer goes straight to playback.
        assertNull(optionsDialog());
        // PLAYER goes through the HSS licence check, which the stand-in SDK refuses.
        assertTrue(waitFor(() -> alert() != null, 5000));
        // Only checks that the alert's visible text mentions "license".
        assertTrue(texts(alert().getWindow().getDecorView()).toString().contains("license"));

        ComponentFactory factory = ComponentFactory.getInstance();
        // Five videos and no entitlements yield four buttons: the record, the preview and both
        // freeview videos, with no main Watch. The fourth button carries the youtube freeview
        // video.
        Asset asset = asset(101, video("record", "stream", "SD", false), video("preview", "stream", "SD", false),
                video("freeview", "stream", "SD", true), video("freeview", "youtube", "SD", false), video("main", "stream", "SD", false));
        LinearLayout parent = new LinearLayout(activity);
        // The parent starts GONE to show that addVideoButtons makes it visible once it adds
        // buttons.
        parent.setVisibility(View.GONE);
        List<VideoButton> buttons = factory.addVideoButtons(parent, asset);
        assertEquals(asList(t("_Watch_Recording_"), t("_Preview_"), t("_Listen_For_Free_"), t("_Watch_For_Free_")), titles(buttons));
        assertEquals("youtube", buttons.get(3).getAssetVideo().identifier);
        assertEquals(View.VISIBLE, parent.getVisibility());
        assertEquals(4, parent.getChildCount());

        // With an entitlement the preview gives way to the main watch button.
        asset.entitlements.add("free");
        assertEquals(asList(t("_Watch_Recording_"), t("_Listen_For_Free_"), t("_Watch_For_Free_"), t("_Watch_")),
                titles(factory.addVideoButtons(new LinearLayout(activity), asset)));
    }

    @Test
    public void optionsDialogWalksItsModesFromWatchToDownloadedAndRemoved() throws Exception {
        MainActivity activity = start("tester@demo.example", "test1234");
        NavAssetMgr.getInstance().loadAsset(102);
        View movie = screen(MovieAssetFr.class);
        DeodService service = DeodServiceClient.getInstance().getService();

        click(movie, t("_Watch_"));
        // With nothing downloaded or scheduled, the dialog offers only online watching and
        // Download.
        assertEquals(asList(t("_Watch_Online_"), t("_Download_")), options());
        click(optionsDialog(), t("_Download_"));
        // One quality: straight to the download options of that quality.
        assertEquals(2, DialogDownloadWatchOptions.getInstance().getOptionType());
        assertEquals(asList(t("_Download_Now_"), t("_Add_to_Scheduled_Downloads_"), t("_General_Download_Settings_")), options());

        click(optionsDialog(), t("_Add_to_Scheduled_Downloads_"));
        assertNull(optionsDialog());
        // Scheduling closes the dialog and stores exactly one entry in the user's scheduled
        // downloads.
        assertEquals(1, UserDataMgr.getInstance().getScheduledDownloads(activity).size());
        click(movie, t("_Watch_"));
        // (its settings button is built but, having no case in the drawing switch, not drawn)
        assertEquals(asList(t("_Watch_Online_"), t("_Download_Now_"), t("_Remove_from_Scheduled_Downloads_")), options());
        click(optionsDialog(), t("_Remove_from_Scheduled_Downloads_"));
        assertEquals(0, UserDataMgr.getInstance().getScheduledDownloads(activity).size());

        click(movie, t("_Watch_"));
        click(optionsDialog(), t("_Download_"));
        click(optionsDialog(), t("_Download_Now_"));
        // A real Download Now; the test waits up to 20 seconds for one finished download of asset
        // 102.
        assertTrue("downloaded", waitFor(() -> service.getFinishedDownloadCount(AuthMgr.getUser(), 102) == 1, 20000));
        // Once the download has finished, the movie screen gains its own remove button; the wait
        // covers the screen refreshing.
        assertTrue(waitFor(() -> find(movie, t("_Remove_from_Downloads_")) != null, 5000));
        click(movie, t("_Watch_"));
        assertEquals(asList(t("_Watch_Online_"), t("_Watch_Offline_"), t("_Remove_from_Downloads_")), options());
        // Dismissed before the screen's own button is used.
        DialogDownloadWatchOptions.getInstance().dismiss();

        // The screen's own remove button: confirmed, the asset's downloads go.
        click(movie, t("_Remove_from_Downloads_"));
        assertEquals(t("_msg_confirm_to_remove_downloaded_videos_"), answerAlert());
        assertTrue(waitFor(() -> service.findAssetDownload(AuthMgr.getUser(), 102) == null, 5000));
        click(movie, t("_Watch_"));
        assertEquals(asList(t("_Watch_Online_"), t("_Download_")), options());
        DialogDownloadWatchOptions.getInstance().dismiss();

        // Two qualities: a quality choice first, then the options of the one chosen.
        Asset asset = asset(102, video("main", "stream", "SD", false), video("main", "download", "SD", false),
                video("main", "download", "HD", false));
        // The dialog is shown directly with a fixture that has one stream and two download
        // qualities; the empty string and 0 are passed as they stand.
        DialogDownloadWatchOptions.getInstance().show(activity, asset, "main", "", 0);
        click(optionsDialog(), t("_Download_"));
        assertEquals(1, DialogDownloadWatchOptions.getInstance().getOptionType());
        assertEquals(asList(t("_SD_"), t("_HD_")), options());
        click(optionsDialog(), t("_HD_"));
        assertEquals(2, DialogDownloadWatchOptions.getInstance().getOptionType());
        // Choosing HD records it as the sub-tag and switches to type 2.
        assertEquals("HD", DialogDownloadWatchOptions.getInstance().sourceSubTag);
        // The chosen quality gets the same three download options as the single-quality case.
        assertEquals(3, options().size());

        // A role with download videos but no stream (logged in): free-watch label, options of that role.
        Asset downloadOnly = asset(102, video("freeview", "download", "SD", true));
        List<VideoButton> buttons = ComponentFactory.getInstance().addVideoButtons(new LinearLayout(activity), downloadOnly);
        assertEquals(asList(t("_Watch_For_Free_")), titles(buttons));
        // Calls the listener directly with a null view; the dialog opens in type 0 for the
        // freeview role.
        buttons.get(0).getOnClickListener().onClick(null);
        assertEquals("freeview", DialogDownloadWatchOptions.getInstance().sourceTag);
        assertEquals(0, DialogDownloadWatchOptions.getInstance().getOptionType());
    }
}
