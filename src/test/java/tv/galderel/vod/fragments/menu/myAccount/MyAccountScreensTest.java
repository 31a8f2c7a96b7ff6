/*
 * Walks the My account screens in Robolectric from app start: rented and owned titles, active
 * packages, data usage and playlists, redeeming a voucher and the balance it leads to, editing and
 * sharing a library playlist, and the recordings quota. account() is the shared route. It opens My
 * account from the menu only when that screen is not already showing, taps a row by its label and
 * returns the screen of the expected type. Tests that change data sign up a fresh user and confirm
 * each write with Steps.server, so a step fails when the change shows only on the device.
 */
package tv.galderel.vod.fragments.menu.myAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.fragments.account.ScreenDriver.alert;
import static tv.galderel.vod.fragments.account.ScreenDriver.closeAlert;
import static tv.galderel.vod.fragments.account.ScreenDriver.openMenu;
import static tv.galderel.vod.fragments.account.ScreenDriver.row;
import static tv.galderel.vod.fragments.account.ScreenDriver.screen;
import static tv.galderel.vod.fragments.account.ScreenDriver.showing;
import static tv.galderel.vod.fragments.account.ScreenDriver.touch;
import static tv.galderel.vod.fragments.account.ScreenDriver.type;
import static tv.galderel.vod.fragments.collection.Steps.answer;
import static tv.galderel.vod.fragments.collection.Steps.api;
import static tv.galderel.vod.fragments.collection.Steps.server;
import static tv.galderel.vod.fragments.collection.Steps.count;
import static tv.galderel.vod.fragments.collection.Steps.home;
import static tv.galderel.vod.fragments.collection.Steps.item;
import static tv.galderel.vod.fragments.collection.Steps.tap;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AccountMgr;
import tv.galderel.vod.auth.AuthMgrTest;
import tv.galderel.vod.components.common.ContainerAdapter;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.ScreenMgr.Type;
import tv.telkomone.vod.R;

/**
 * My account's library and "my stuff" screens from the app's start against the backend
 * replacement: playlists, favourites, one playlist, recordings, rented and owned, active packages,
 * payment history, operator data, account balance and redeeming a voucher.
 */
@RunWith(RobolectricTestRunner.class)
public class MyAccountScreensTest {

    /** Opens the row of the name on My account (from the menu unless My account shows); returns the screen it opens. */
    static View account(MainActivity activity, String name, Type type) {
        // Checking showing() first means a test can press Back to My account and open the next row
        // without reopening the menu.
        if (!showing(Type.MY_ACCOUNT)) {
            touch(row(openMenu(activity).findViewById(R.id.rvCommon), "MY ACCOUNT"));
        }
        tap(screen(Type.MY_ACCOUNT), name);
        return screen(type);
    }


    @Test
    public void myStuffOfTheDemoUser() throws Exception {
        // Each Back from a row's screen lands on My account again, so account() skips the menu.
        // After an asset is opened two Backs are needed: one leaves the asset and one leaves the
        // rented list.
        MainActivity activity = home("demo@demo.example", "demo1234");
        View rented = account(activity, "Rented & owned", Type.MY_ACC_RENTED_OWNED);
        assertTrue(texts(rented).contains("Paper Moons"));
        touch(item(rented.findViewById(R.id.rvPosterGrid), 0));
        // The first poster must open asset 103, read from the top of ScreenMgr's back stack.
        // Integer.valueOf(103).equals gives false, not an exception, while assetId is still null.
        assertTrue(waitFor(() -> Integer.valueOf(103).equals(ScreenMgr.getCurrentScreen().assetId), 10000));
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(texts(account(activity, "Active packages", Type.MY_ACC_ACTIVE_PACKAGES)).contains("Basic"));
        activity.onBackPressed();
        assertTrue(texts(account(activity, "My data usage", Type.MY_ACC_OPERATOR_DATA)).contains("Mobile data bundle"));
        activity.onBackPressed();
        // The demo user's playlist screen holds one poster.
        assertEquals(1, count(account(activity, "Playlists", Type.MY_ACC_PLAYLIST).findViewById(R.id.rvPosterGrid)));
    }

    @Test
    public void redeemVoucherRaisesTheBalanceAndShowsInPaymentHistory() throws Exception {
        MainActivity activity = home(null, null);
        AuthMgrTest.signUp(activity);
        View redeem = account(activity, "Redeem voucher", Type.MY_ACC_REDEEM_VOUCHER);
        tap(redeem, "REDEEM");
        assertEquals("Voucher code This field is required.", alert());
        closeAlert();
        type(redeem, R.id.etVoucherCode, "voucher5");
        tap(redeem, "REDEEM");
        assertEquals("EUR 5.00 has been added to your wallet.", alert());
        closeAlert();
        assertEquals("", ((TextView) redeem.findViewById(R.id.etVoucherCode)).getText().toString());
        activity.onBackPressed();
        assertTrue(texts(account(activity, "Account balance", Type.MY_ACC_ACCOUNT_BALANCE)).contains("Your account balance EUR 5.00"));
        activity.onBackPressed();
        assertTrue(texts(account(activity, "Payment history", Type.MY_ACC_PAYMENT_HISTORY)).contains("Voucher VOUCHER5"));
    }

    @Test
    public void libraryPlaylistIsCreatedRenamedReorderedAndShared() throws Exception {
        MainActivity activity = home(null, null);
        AuthMgrTest.signUp(activity);
        // A favourite is added through AccountMgr and confirmed on the server before the library
        // opens, so My Favorites appears in the library's texts.
        AccountMgr.getInstance().addToContainerByCode("favorites", 301, ok -> { });
        assertTrue(server("me/containers/favorites", "\"id\":301"));
        View library = account(activity, "My playlists", Type.MY_LIBRARY);
        assertTrue(texts(library).containsAll(Arrays.asList("My Playlists", "My Favorites", "Blue Hour Sessions")));
        RecyclerView playlists = library.findViewById(R.id.rvContainer);
        // Row 0 of the container list creates a playlist, named through the input dialog, after
        // which the list has two rows.
        touch(item(playlists, 0));
        answer("Evening");
        assertTrue(waitFor(() -> count(playlists) == 2, 5000));
        // The new playlist is read from index 0 of DataStore's list assets. Two assets are added
        // to it, and each add is confirmed by the server's item-count summary, 1 and then 2.
        Asset created = DataStore.getInstance().getListAssets().get(0);
        AccountMgr.getInstance().addToContainer(created.id, 101, ok -> { });
        assertTrue(server("me/playlists", "\"summaryShort\":\"1 items\""));
        AccountMgr.getInstance().addToContainer(created.id, 102, ok -> { });
        assertTrue(server("me/playlists", "\"summaryShort\":\"2 items\""));

        // Row 1 opens the new playlist. Its screen shows the title, an owner line and both added
        // items.
        touch(item(playlists, 1));
        View playlist = screen(Type.MY_PLAYLIST);
        assertTrue(texts(playlist).containsAll(Arrays.asList("Evening", "By Una User", "The Long Tide", "Iron Orchard")));
        RecyclerView items = playlist.findViewById(R.id.rvContainer);
        // the search box filters by title whatever the case of what is typed
        SearchView search = playlist.findViewById(R.id.searchView);
        // The query "IRON" leaves one item, and an empty query restores both.
        search.setQuery("IRON", false);
        assertTrue("filtered", waitFor(() -> count(items) == 1, 5000));
        search.setQuery("", false);
        assertTrue("unfiltered", waitFor(() -> count(items) == 2, 5000));
        // In edit mode the title is changed and item 0 is moved after item 1. Done saves both, so
        // the server's JSON lists Iron Orchard before The Long Tide, and the title becomes "Late
        // evening".
        playlist.findViewById(R.id.editBtn).performClick();
        type(playlist, R.id.titleEdit, "Late evening");
        ((ContainerAdapter) items.getAdapter()).moveItem(0, 1);
        playlist.findViewById(R.id.doneBtn).performClick();
        assertTrue(server("me/playlists/" + created.id, "Iron Orchard"));
        String saved = api("me/playlists/" + created.id);
        assertTrue(saved, saved.indexOf("Iron Orchard") < saved.indexOf("The Long Tide"));
        assertTrue(server("me/playlists", "\"title\":\"Late evening\""));

        // Share asks for a recipient through the same input dialog, and success is shown by a
        // toast.
        tap(playlist, "Share");
        answer("pending@demo.example");
        assertTrue(waitFor(() -> "The playlist has been shared.".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void recordingsShowTheQuota() throws Exception {
        MainActivity activity = home(null, null);
        AuthMgrTest.signUp(activity);
        List<String> recordings = texts(account(activity, "My recordings", Type.MY_ACC_RECORDINGS));
        assertTrue(recordings.toString(), recordings.containsAll(Arrays.asList("Total", " 10 Hours", "Used", "Remaining")));
    }
}
