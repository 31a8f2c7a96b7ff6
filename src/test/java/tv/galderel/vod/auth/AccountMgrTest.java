/*
 * Tests AccountMgr's My Account calls against the shared backend, on accounts created by
 * AuthMgrTest's sign-up helper. A call that reports through OnTaskCompleted goes through result,
 * which keeps the first value reported and fails the test if nothing arrives within 10 seconds. A
 * call that fills DataStore and opens a screen goes through load, which clears that DataStore
 * field first and then waits until both the screen and the data are present. Each change is
 * checked by reading DataStore again or by checking the AuthMgr token. A refused call leaves a
 * dialog, and closeDialog clears it so that the next wait on dialog text sees only new text.
 */
package tv.galderel.vod.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.auth.AuthMgrTest.closeDialog;
import static tv.galderel.vod.auth.AuthMgrTest.lastDialogText;
import static tv.galderel.vod.auth.AuthMgrTest.logIn;
import static tv.galderel.vod.auth.AuthMgrTest.showing;
import static tv.galderel.vod.auth.AuthMgrTest.signUp;
import static tv.galderel.vod.auth.AuthMgrTest.startLoggedOut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Device;
import tv.galderel.vod.data.models.api.OperatorResult;
import tv.galderel.vod.data.models.api.Reminder;
import tv.galderel.vod.data.models.api.SubProfile;
import tv.galderel.vod.data.models.api.Transaction;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.utilities.DateUtils;

/**
 * AccountMgr against the backend replacement, called as the My Account screens call it: each
 * change is read back through the manager's load methods. Changes are made on fresh accounts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountMgrTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        AppTestSupport.backend();
    }

    static AccountMgr mgr() {
        return AccountMgr.getInstance();
    }

    static DataStore store() {
        return DataStore.getInstance();
    }

    /** Runs a call that reports through OnTaskCompleted and returns its (first) result. */
    static boolean result(Consumer<AccountMgr.OnTaskCompleted> call) {
        // A null value means no report has arrived yet, which is why a boxed Boolean is used
        // instead of a boolean.
        AtomicReference<Boolean> result = new AtomicReference<>();
        call.accept(success -> {
            // Only the first report is kept, so a later callback from the same call cannot
            // overwrite the result being checked.
            if (result.get() == null) {
                result.set(success);
            }
        });
        assertTrue("callback", waitFor(() -> result.get() != null, 10000));
        return result.get();
    }

    /** Clears what a load fills, runs the load and waits for its screen and data. */
    static void load(Runnable clear, Runnable call, ScreenMgr.Type screen, BooleanSupplier loaded) {
        // Without clearing first, data from an earlier load would satisfy loaded at once, and the
        // wait would pass before the new data arrived.
        clear.run();
        call.run();
        // The wait needs both conditions, because the screen may open before its data is stored.
        assertTrue("loaded into " + screen, waitFor(() -> showing(screen) && loaded.getAsBoolean(), 10000));
    }

    static List<Integer> ids(List<Asset> assets) {
        // The ids keep the list order, so assertEquals on the result also checks the order.
        List<Integer> ids = new ArrayList<>();
        for (Asset asset : assets) {
            ids.add(asset.id);
        }
        return ids;
    }

    @Test
    public void favouritesAreAddedAndReadBack() throws Exception {
        MainActivity activity = startLoggedOut();
        signUp(activity);
        assertTrue(result(cb -> mgr().addToContainerByCode("favorites", 102, cb)));
        assertTrue(result(cb -> mgr().addToContainerByCode("favorites", 301, cb)));
        // An asset id the backend does not know is refused, and the call reports false.
        assertFalse(result(cb -> mgr().addToContainerByCode("favorites", 99999, cb)));

        // The asserts show that getContainers stores favourites as featured assets and playlists
        // as list assets; a fresh account has no playlists.
        assertTrue(result(cb -> mgr().getContainers(new ArrayList<>(Arrays.asList("playlists", "favorites")), cb)));
        assertEquals(Arrays.asList(102, 301), ids(store().getFeaturedAssets()));
        assertTrue(store().getListAssets().isEmpty());

        // the favourites screen saves what is left, in its order
        assertTrue(result(cb -> mgr().updateContainer("favorites", new ArrayList<>(store().getFeaturedAssets().subList(1, 2)), cb)));
        // subList(1, 2) of [102, 301] is [301], so saving it removes 102.
        assertEquals(Arrays.asList(301), ids(store().getFeaturedAssets()));
    }

    @Test
    public void playlistsAreCreatedFilledReorderedAndShared() throws Exception {
        MainActivity activity = startLoggedOut();
        signUp(activity);
        assertTrue(result(cb -> mgr().createPlaylist("Road trip", null, cb)));
        // The new playlist is the only one a fresh account has, so it is at index 0.
        assertEquals(1, store().getListAssets().size());
        Asset playlist = store().getListAssets().get(0);
        assertEquals("Road trip", playlist.title);

        assertTrue(result(cb -> mgr().addToContainer(playlist.id, 101, cb)));
        assertTrue(result(cb -> mgr().addToContainer(playlist.id, 301, cb)));
        // getMyPlaylist opens MY_PLAYLIST and stores the playlist asset, whose childs hold the
        // items in their saved order.
        load(() -> store().setPlaylistsAsset(null), () -> mgr().getMyPlaylist(playlist), ScreenMgr.Type.MY_PLAYLIST, () -> store().getPlaylistsAsset() != null);
        // The list is copied so that reversing it does not change the stored asset.
        ArrayList<Asset> reordered = new ArrayList<>(store().getPlaylistsAsset().childs);
        assertEquals(Arrays.asList(101, 301), ids(reordered));
        Collections.reverse(reordered);
        // updatePlaylist saves a new title and a new order in one call. Here [101, 301] becomes
        // [301, 101], and both changes are read back below.
        assertTrue(result(cb -> mgr().updatePlaylist(playlist.id, "Long road trip", reordered, cb)));
        assertEquals("Long road trip", store().getListAssets().get(0).title);
        load(() -> store().setPlaylistsAsset(null), () -> mgr().getMyPlaylist(playlist), ScreenMgr.Type.MY_PLAYLIST, () -> store().getPlaylistsAsset() != null);
        assertEquals(Arrays.asList(301, 101), ids(store().getPlaylistsAsset().childs));

        // Sharing with an address the backend knows succeeds. The second address is refused, and
        // its dialog is closed after the check.
        assertTrue(result(cb -> mgr().sharePlaylist(playlist.id, "pending@demo.example", cb)));
        assertFalse(result(cb -> mgr().sharePlaylist(playlist.id, "nobody@nowhere.example", cb)));
        closeDialog();

        // the playlists screen deletes a playlist by leaving it out
        assertTrue(result(cb -> mgr().updateContainer("playlists", new ArrayList<>(), cb)));
        // After saving an empty list, reading the playlists back confirms that the playlist is
        // gone.
        assertTrue(result(cb -> mgr().getContainers(new ArrayList<>(Arrays.asList("playlists")), cb)));
        assertTrue(store().getListAssets().isEmpty());
    }

    @Test
    public void profileIsEditedAndPasswordChanged() throws Exception {
        MainActivity activity = startLoggedOut();
        String username = signUp(activity);
        // The loaded name is the one that AuthMgrTest's sign-up gives a fresh account.
        load(() -> store().setProfile(null), () -> mgr().loadProfile(), ScreenMgr.Type.MY_ACC_EDIT_PROFILE, () -> store().getProfile() != null);
        assertEquals("Una", store().getProfile().name);

        // The callback is ignored; the test waits for the ACTIVATION screen that follows the edit,
        // then reloads the profile to see the new name and mobile number.
        mgr().editProfile(AuthMgrTest.view(activity), username, "Ursula", "+1555123456", username, null, success -> { });
        assertTrue(waitFor(() -> showing(ScreenMgr.Type.ACTIVATION), 10000));
        load(() -> store().setProfile(null), () -> mgr().loadProfile(), ScreenMgr.Type.MY_ACC_EDIT_PROFILE, () -> store().getProfile() != null);
        assertEquals("Ursula", store().getProfile().name);
        assertEquals("+1555123456", store().getProfile().mobile);
        // another account's username is refused
        assertFalse(result(cb -> mgr().editProfile(AuthMgrTest.view(activity), "tester@demo.example", "Ursula", null, username, null, cb)));
        closeDialog();

        AtomicReference<Boolean> changed = new AtomicReference<>();
        // With a wrong current password, the test waits for both the error dialog and the callback
        // before it checks for false.
        mgr().changePassword("not-my-password", "newpass1", "newpass1", changed::set);
        assertTrue(waitFor(() -> !lastDialogText().isEmpty() && changed.get() != null, 10000));
        assertFalse(changed.get());
        closeDialog();
        // The sign-up password is the correct current password, so the change succeeds. Afterwards
        // only the new password validates.
        assertTrue(result(cb -> mgr().changePassword("secret12", "newpass1", "newpass1", cb)));
        assertTrue(result(cb -> mgr().validatePassword("newpass1", cb)));
        assertFalse(result(cb -> mgr().validatePassword("secret12", cb)));
        closeDialog();

        AuthMgr.getInstance().logout();
        // Logging in again with the new password shows that the backend stored the change.
        logIn(activity, username, "newpass1");
    }

    @Test
    public void subProfilesWithParentalControl() throws Exception {
        MainActivity activity = startLoggedOut();
        signUp(activity);
        load(() -> store().setSubProfiles(null), () -> mgr().loadSubProfiles(), ScreenMgr.Type.MY_ACC_SUBPROFILES, () -> store().getSubProfiles() != null);
        // A fresh account starts with a single sub-profile.
        assertEquals(1, store().getSubProfiles().size());
        SubProfile kids = new SubProfile();
        kids.profileName = "Kids";
        kids.avatarPath = "avatars/fox.png";
        assertTrue(result(cb -> mgr().createSubProfile(kids, null, cb)));
        SubProfile guest = new SubProfile();
        guest.profileName = "Guest";
        assertTrue(result(cb -> mgr().createSubProfile(guest, null, cb)));

        load(() -> store().setSubProfiles(null), () -> mgr().loadSubProfiles(), ScreenMgr.Type.MY_ACC_SUBPROFILES, () -> store().getSubProfiles() != null);
        List<SubProfile> profiles = store().getSubProfiles();
        // The list holds the master profile plus the two created ones, with the master first and
        // marked as current.
        assertEquals(3, profiles.size());
        assertTrue(profiles.get(0).master && profiles.get(0).current);
        assertEquals(5, store().getSelectedIndex());
        SubProfile kidsProfile = profiles.get(1);
        assertEquals("Kids", kidsProfile.profileName);
        // The avatar path given at creation comes back as a URL under the backend's base URL.
        assertTrue(kidsProfile.avatarUrl.startsWith(AppTestSupport.backend().baseUrl()));

        kidsProfile.profileName = "Children";
        assertTrue(result(cb -> mgr().updateSubProfile(kidsProfile, cb)));
        // deleteSubProfile has no callback here, so load waits for the list it stores again. The
        // third profile is removed, which leaves the master and the renamed one.
        load(() -> store().setSubProfiles(null), () -> mgr().deleteSubProfile(profiles.get(2).id, null), ScreenMgr.Type.MY_ACC_SUBPROFILES,
                () -> store().getSubProfiles() != null);
        assertEquals(2, store().getSubProfiles().size());
        assertEquals("Children", store().getSubProfiles().get(1).profileName);

        // parental control: a pin of four digits, the highest rating allowed
        assertFalse(result(cb -> mgr().setParentalControl(kidsProfile, true, false, "12ab", 1, null, cb)));
        closeDialog();
        assertTrue(result(cb -> mgr().setParentalControl(kidsProfile, true, false, "1234", 1, null, cb)));
        // A successful setParentalControl updates requiresPin on the object that was passed in.
        assertTrue(kidsProfile.requiresPin);
        // loadRatings fills both the rating list and the profile's parental-control settings,
        // which are checked below.
        load(() -> store().setRatings(null), () -> mgr().loadRatings(kidsProfile.id), ScreenMgr.Type.MY_ACC_SUBPROFILE_PARENTAL_CONTROL,
                () -> store().getRatings() != null);
        assertEquals(6, store().getRatings().size());
        assertTrue(store().getParentalControl().parentalControl);
        assertEquals(Integer.valueOf(1), store().getParentalControl().parentalRatingId);

        // switching to the controlled profile needs its pin; its catalogue then hides titles rated above it
        String accessToken = AuthMgr.getToken().accessToken;
        // A wrong pin leaves a dialog and keeps the old token.
        AuthMgr.getInstance().switchSubProfile(kidsProfile.id, "0000");
        assertTrue(waitFor(() -> !lastDialogText().isEmpty(), 10000));
        assertEquals(accessToken, AuthMgr.getToken().accessToken);
        closeDialog();
        AuthMgr.getInstance().switchSubProfile(kidsProfile.id, "1234");
        // With the right pin, a new token is issued and HOME opens for the sub-profile.
        assertTrue(waitFor(() -> !accessToken.equals(AuthMgr.getToken().accessToken) && showing(ScreenMgr.Type.HOME), 30000));
        Collection movies = store().findCollectionBySlug(store().getRootCollection(), "movies");
        @SuppressWarnings("unchecked")
        ApiResponse<ArrayList<Asset>> page = (ApiResponse<ArrayList<Asset>>) DeodApiClient.fetchCollectionAssets(movies, 20, 0, null, null, null, null, null)
                .toBlocking().first();
        assertEquals(Arrays.asList(103, 105), ids(page.result));
    }

    @Test
    public void devicesAreRenamedAndRemoved() throws Exception {
        MainActivity activity = startLoggedOut();
        signUp(activity);
        load(() -> store().setDevices(null), () -> mgr().getDevices(), ScreenMgr.Type.MY_ACC_DEVICES, () -> store().getDevices() != null);
        // The login that sign-up performs has already registered this device with the account.
        assertEquals("the device of the login", 1, store().getDevices().size());
        assertTrue(store().isAuthenticated());

        Device device = store().getDevices().get(0);
        // The new name is set on the device object and saved from there, as the devices screen
        // does.
        device.name = "Kitchen tablet";
        assertTrue(result(cb -> mgr().changeDeviceName(device, cb)));
        load(() -> store().setDevices(null), () -> mgr().getDevices(), ScreenMgr.Type.MY_ACC_DEVICES, () -> store().getDevices() != null);
        assertEquals("Kitchen tablet", store().getDevices().get(0).name);

        // removeDevice stores the device list again, so load waits on it. The list is empty
        // afterwards, and this is checked on the same screen.
        load(() -> store().setDevices(null), () -> mgr().removeDevice(device.id), ScreenMgr.Type.MY_ACC_DEVICES, () -> store().getDevices() != null);
        assertTrue(store().getDevices().isEmpty());
    }

    @Test
    public void recordingsAndRemindersOfProgrammes() throws Exception {
        MainActivity activity = startLoggedOut();
        signUp(activity);
        Collection nowNext = store().findCollectionBySlug(store().getRootCollection(), "now-next");
        @SuppressWarnings("unchecked")
        ApiResponse<ArrayList<Asset>> epg = (ApiResponse<ArrayList<Asset>>) DeodApiClient.fetchCollectionAssets(nowNext, null, null, null,
                true, DateUtils.getCurrentDateTime(), null, 2).toBlocking().first();
        Asset channel = epg.result.get(0);
        assertEquals(401, channel.id);
        int current = channel.epgEvents.get(0).id, next = channel.epgEvents.get(1).id;
        int kidsEvent = epg.result.get(1).epgEvents.get(1).id; // channel 402 does not record

        assertTrue(result(cb -> mgr().setRecording(next, cb)));
        // Recording is refused on a channel that does not record, and the refusal leaves a dialog.
        assertFalse(result(cb -> mgr().setRecording(kidsEvent, cb)));
        closeDialog();
        load(() -> store().setNavAssets(null), () -> mgr().loadRecordings(), ScreenMgr.Type.MY_ACC_RECORDINGS, () -> store().getNavAssets() != null);
        assertEquals(1, store().getNavAssets().size());
        assertEquals(next, store().getNavAssets().get(0).epgEvent.id);
        // Recordings load quota metadata, and the remaining seconds equal the total minus the used
        // seconds.
        int used = store().getMetaData().usedSeconds;
        assertTrue(used > 0);
        assertEquals(store().getMetaData().totalSeconds - used, store().getMetaData().remainingSeconds);
        assertTrue(result(cb -> mgr().deleteRecording(next, cb)));

        // reminders are kept on the device too, for the notification
        assertTrue(result(cb -> mgr().setReminder(next, cb)));
        // The reminder is also written to local user data, so it can be read back through the
        // activity.
        List<Reminder> reminders = UserDataMgr.getInstance().getReminders(activity);
        assertEquals(1, reminders.size());
        assertEquals(next, reminders.get(0).id);
        assertFalse("a programme that has begun", result(cb -> mgr().setReminder(current, cb)));
        closeDialog();
        assertTrue(result(cb -> mgr().deleteReminder(next, cb)));
        // Deleting the reminder on the backend also removes the local copy.
        assertTrue(UserDataMgr.getInstance().getReminders(activity).isEmpty());
    }

    @Test
    public void walletVouchersPaymentsAndSubscriptions() throws Exception {
        MainActivity activity = startLoggedOut();
        AtomicReference<Object[]> started = new AtomicReference<>();
        // Before sign-up, startTransaction reports that the user is not authenticated.
        AuthMgr.getInstance().startTransaction(103, 1031, "movie", (authenticated, url) -> started.set(new Object[]{authenticated, url}));
        assertTrue(waitFor(() -> started.get() != null, 10000));
        assertEquals(false, started.get()[0]);

        signUp(activity);
        AtomicReference<Boolean> redeemed = new AtomicReference<>();
        // An unknown voucher code is refused. The test waits for both the dialog and the callback.
        mgr().redeemVoucher("NO-SUCH-CODE", redeemed::set);
        assertTrue(waitFor(() -> !lastDialogText().isEmpty() && redeemed.get() != null, 10000));
        assertFalse(redeemed.get());
        closeDialog();
        assertTrue(result(cb -> mgr().redeemVoucher("welcome2", cb)));
        // The assert message is the dialog text, so a failure shows what the dialog said.
        assertTrue(lastDialogText(), lastDialogText().contains("EUR 2.00 has been added to your wallet."));
        closeDialog();
        load(() -> store().setWalletBalance(null), () -> mgr().getCobiWalletBalance(), ScreenMgr.Type.MY_ACC_ACCOUNT_BALANCE, () -> store().getWalletBalance() != null);
        assertEquals("EUR 2.00", store().getWalletBalance().walletAmountText);

        // The slot is reset so that the wait below sees only the second transaction's callback.
        started.set(null);
        AuthMgr.getInstance().startTransaction(103, 1031, "movie", (authenticated, url) -> started.set(new Object[]{authenticated, url}));
        assertTrue(waitFor(() -> started.get() != null, 10000));
        assertEquals(true, started.get()[0]);
        // When logged in, the transaction returns a payment URL on the backend made of pay/ and a
        // number.
        assertTrue(String.valueOf(started.get()[1]).matches(AppTestSupport.backend().baseUrl() + "pay/\\d+"));

        // The transactions are cleared with a total of 0, and the wait ends once the list is not
        // empty.
        load(() -> store().setTransactions(new ArrayList<>(), 0), () -> mgr().loadTransactions(), ScreenMgr.Type.MY_ACC_PAYMENT_HISTORY, () -> !store().getTransactions().isEmpty());
        List<Transaction> transactions = store().getTransactions();
        // The two transactions are the rental just started, still awaiting payment, and the
        // earlier voucher, with the newest first.
        assertEquals(2, store().getTransactionsTotal());
        assertEquals("Paper Moons - Rent 48 hours", transactions.get(0).description);
        assertEquals("Awaiting payment", transactions.get(0).statusMessage);
        assertEquals("EUR -2.99", transactions.get(0).amountText);
        assertEquals("Voucher WELCOME2", transactions.get(1).description);

        // a seeded account's packages and data usage
        AuthMgr.getInstance().logout();
        logIn(activity, "demo@demo.example", "demo1234");
        // A seeded account is used here, because a fresh account would have no package or operator
        // data to read back.
        load(() -> store().setSubscriptions(null), () -> mgr().loadSubscriptions(), ScreenMgr.Type.MY_ACC_ACTIVE_PACKAGES, () -> store().getSubscriptions() != null);
        assertEquals(1, store().getSubscriptions().size());
        assertEquals("Basic", store().getSubscriptions().get(0).assetName);
        assertNotEquals(null, store().getSubscriptions().get(0).renewalDate);
        load(() -> store().setUserOperators(new OperatorResult()), () -> mgr().getOperatorData(), ScreenMgr.Type.MY_ACC_OPERATOR_DATA, () -> !store().getOperatorData().isEmpty());
        assertEquals("Mobile data bundle", store().getOperatorData().get(0).description);
    }
}
