/*
 * End-to-end Robolectric tests that drive the app from its home screen through the profile,
 * settings, downloads, sub-profile, device, payment and setup screens, then check both what each
 * screen shows and what the test backend received. Each test starts from home(...) and then either
 * logs in with fixed credentials or signs up a new user through AuthMgrTest.signUp. It moves
 * between screens with the ScreenDriver and Steps helpers, where screen(type) returns the view of
 * that screen once it is current. After a screen is left and shown again, the helpers here read
 * the view again from ScreenMgr.getCurrentScreen() instead of reusing a view held from before.
 * Backend effects are checked through the Steps server and api lookups by request path.
 */
package tv.galderel.vod.fragments.menu.myAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.fragments.account.ScreenDriver.alert;
import static tv.galderel.vod.fragments.account.ScreenDriver.closeAlert;
import static tv.galderel.vod.fragments.account.ScreenDriver.loggedInAt;
import static tv.galderel.vod.fragments.account.ScreenDriver.openMenu;
import static tv.galderel.vod.fragments.account.ScreenDriver.row;
import static tv.galderel.vod.fragments.account.ScreenDriver.screen;
import static tv.galderel.vod.fragments.account.ScreenDriver.showing;
import static tv.galderel.vod.fragments.account.ScreenDriver.touch;
import static tv.galderel.vod.fragments.account.ScreenDriver.type;
import static tv.galderel.vod.fragments.collection.Steps.answer;
import static tv.galderel.vod.fragments.collection.Steps.click;
import static tv.galderel.vod.fragments.collection.Steps.api;
import static tv.galderel.vod.fragments.collection.Steps.server;
import static tv.galderel.vod.fragments.collection.Steps.count;
import static tv.galderel.vod.fragments.collection.Steps.home;
import static tv.galderel.vod.fragments.collection.Steps.item;
import static tv.galderel.vod.fragments.collection.Steps.press;
import static tv.galderel.vod.fragments.collection.Steps.tap;
import static tv.galderel.vod.fragments.menu.myAccount.MyAccountScreensTest.account;

import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.auth.AuthMgrTest;
import tv.galderel.vod.components.customViews.DialogDownloadWatchOptions;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.data.ProgressDialogMgr;
import tv.galderel.vod.data.TenantMgr;
import tv.galderel.vod.data.UserDataMgr;
import tv.galderel.vod.data.models.api.SubProfile;
import tv.galderel.vod.data.models.download.DownloadSettings;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.ScreenMgr.Type;
import tv.galderel.vod.fragments.account.ScreenDriver;
import tv.galderel.vod.fragments.menu.setup.LanguageSettingsFr;
import tv.telkomone.vod.R;

/**
 * My account's profile and settings screens from the app's start against the backend replacement:
 * edit profile, change password, download settings and hours, downloads and their filter,
 * sub-profiles with avatar and parental control, devices, payment method, tenant settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MySettingsScreensTest {


    @Test
    public void editProfileAndChangePassword() throws Exception {
        // With no credentials passed to home, the login is left to signUp, which returns the new
        // username; the steps below type that username into the email field.
        MainActivity activity = home(null, null);
        String username = AuthMgrTest.signUp(activity);
        View profile = account(activity, "Edit profile", Type.MY_ACC_EDIT_PROFILE);
        // An empty username makes SAVE raise a required-field alert, and the alert is closed
        // before the form is filled again.
        type(profile, R.id.etUsername, "");
        tap(profile, "SAVE");
        assertEquals("Email This field is required.", alert());
        closeAlert();
        type(profile, R.id.etUsername, username);
        type(profile, R.id.etMobile, "+1555777000");
        tap(profile, "SAVE");
        // The mobile number is the text looked for in the me/profile request, which shows the save
        // reached the backend.
        assertTrue(server("me/profile", "+1555777000"));

        // the change is completed on the activation screen with the code the server sent
        View activation = screen(Type.ACTIVATION);
        type(activation, R.id.etEmail, username);
        // The activation code is read from the test backend's store for this username, because the
        // test cannot read the message the server sends.
        type(activation, R.id.etActivationCode, AppTestSupport.backend().store().activationCode(username));
        type(activation, R.id.etPassword, "secret34");
        type(activation, R.id.etConfirmPassword, "secret34");
        tap(activation, "Activate");
        tap(screen(Type.RESET_PASS_SUCCESS), "Proceed to login");
        View login = screen(Type.LOGIN);
        type(login, R.id.etUsername, username);
        type(login, R.id.etPassword, "secret34");
        // The sign-in layout is pressed through ScreenDriver.press, which takes a single view; the
        // statically imported Steps.press takes a list and a position instead.
        ScreenDriver.press(login.findViewById(R.id.rlBtnSignIn));
        // The login must hold with the new password before the password change below types it as
        // the old one.
        loggedInAt(username);

        View password = account(activity, "Change password", Type.MY_ACC_CHANGE_PASSWORD);
        type(password, R.id.etOldPassword, "secret34");
        type(password, R.id.etNewPassword, "changed34");
        // The confirmation differs from the new password by one character, so SAVE gives the
        // mismatch alert; the right value is typed next and SAVE repeated.
        type(password, R.id.etConfirmNewPassword, "changed35");
        tap(password, "SAVE");
        assertEquals("The passwords do not match.", alert());
        closeAlert();
        type(password, R.id.etConfirmNewPassword, "changed34");
        tap(password, "SAVE");
        // Success shows up as the form clearing its old-password field, with no alert, so that
        // field is polled for up to 5 s.
        assertTrue("fields cleared", waitFor(() -> ((TextView) password.findViewById(R.id.etOldPassword)).length() == 0, 5000));
        // Logging out and back in with the new password shows the backend stored the change, not
        // only the screen.
        AuthMgr.getInstance().logout();
        AuthMgr.getInstance().login(null, username, "changed34");
        assertTrue(waitFor(AuthMgr::isLoggedIn, 10000));
    }

    @Test
    public void downloadSettingsHoursAndTheDownloadsFilter() throws Exception {
        // a user whose packages hold Iron Orchard
        MainActivity activity = home("tester@demo.example", "test1234");
        View settings = account(activity, "Download settings", Type.MY_ACC_DOWNLOAD_SETTINGS);
        // The start-time row stays hidden until scheduled download is switched on.
        assertEquals(View.GONE, settings.findViewById(R.id.rlSchDownloadStartTime).getVisibility());
        // One click on each switch must leave both on, as the saved settings check below expects.
        settings.findViewById(R.id.sbOnlyOnWifi).performClick();
        settings.findViewById(R.id.sbSchDownload).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rlSchDownloadStartTime).getVisibility());
        settings.findViewById(R.id.rlSchDownloadStartTime).performClick();
        // Picking 05:00 on the time list returns to the settings screen, which must then show that
        // time.
        tap(screen(Type.MY_ACC_SCH_DOWNLOAD_START_TIME), "05:00");
        assertTrue(texts(screen(Type.MY_ACC_DOWNLOAD_SETTINGS)).contains("05:00"));
        // The end-time row is read from the current screen rather than from settings, since the
        // settings screen was left and shown again.
        ScreenMgr.getCurrentScreen().fragment.getView().findViewById(R.id.rlSchDownloadEndTime).performClick();
        tap(screen(Type.MY_ACC_SCH_DOWNLOAD_END_TIME), "07:00");
        assertTrue(texts(screen(Type.MY_ACC_DOWNLOAD_SETTINGS)).containsAll(Arrays.asList("05:00", "07:00")));
        // Hours are stored as whole numbers, so 05:00 and 07:00 come back as 5 and 7.
        DownloadSettings saved = UserDataMgr.getInstance().getDownloadSettings(activity);
        assertTrue(saved.onlyOnWifi && saved.schDownload);
        assertEquals(5, saved.schDownloadStartTime);
        assertEquals(7, saved.schDownloadEndTime);
        activity.onBackPressed();

        // a download waiting for its hours: shown under all and scheduled downloads, not under completed ones
        NavAssetMgr.getInstance().loadAsset(102);
        tap(screen(Type.MOVIE_DETAILS), "Watch");
        // Each tap reads the dialog's window again; the second choice queues the download for the
        // hours set above instead of starting it.
        tap(DialogDownloadWatchOptions.getInstance().getDialog().getWindow().getDecorView(), "Download");
        tap(DialogDownloadWatchOptions.getInstance().getDialog().getWindow().getDecorView(), "Add to Scheduled Downloads");
        activity.onBackPressed();
        View downloads = account(activity, "Downloads", Type.MY_ACC_DOWNLOADS);
        // The default filter lists every download, so the one queued download appears here.
        assertEquals(1, count(downloads.findViewById(R.id.rvPosterGrid)));
        assertEquals(0, downloadsAfterFilter("Completed Downloads"));
        assertEquals(1, downloadsAfterFilter("Scheduled Downloads"));
    }

    /** Picks the filter on the downloads screen and returns how many downloads it then shows. */
    private static int downloadsAfterFilter(String filter) {
        // The dropdown is read from the current downloads view, because an earlier pick may have
        // rebuilt it.
        click(ScreenMgr.getCurrentScreen().fragment.getView().findViewById(R.id.txtDropdown));
        tap(screen(Type.MY_ACC_DOWNLOADS_GENRE_FILTER), filter);
        // This waits for the downloads screen to be current again; its view is then fetched
        // afresh, and the dropdown label must show the chosen filter.
        screen(Type.MY_ACC_DOWNLOADS);
        View downloads = ScreenMgr.getCurrentScreen().fragment.getView();
        assertTrue(texts(downloads).contains(filter));
        RecyclerView grid = downloads.findViewById(R.id.rvPosterGrid);
        // A result with no grid in the layout counts as zero downloads.
        return grid == null ? 0 : count(grid);
    }

    @Test
    public void subProfileIsCreatedEditedAndGetsAParentalLevel() throws Exception {
        MainActivity activity = home(null, null);
        AuthMgrTest.signUp(activity);
        View profiles = account(activity, "Profiles", Type.MY_ACC_SUBPROFILES);
        // The progress dialog must already be closed once the profiles screen is current.
        assertFalse("loading dialog closed", ProgressDialogMgr.getInstance().isShowing());
        RecyclerView list = profiles.findViewById(R.id.rvCommon);
        // Row 0 starts a new profile; it first asks for the account password, which is answered
        // with secret12 before the edit screen opens.
        touch(item(list, 0));
        answer("secret12");
        View edit = screen(Type.MY_ACC_SUBPROFILE_EDIT);
        tap(edit, "SAVE");
        assertEquals("Profile name This field is required.", alert());
        closeAlert();
        type(edit, R.id.etProfileName, "Kid");
        tap(edit, "SAVE");
        screen(Type.MY_ACC_SUBPROFILES);
        assertTrue(server("me/subprofiles", "\"profileName\":\"Kid\""));
        // The new profile's id is found by scanning the stored sub-profiles. If several are named
        // Kid, the last one wins; if none is, the id stays 0.
        long kid = 0;
        for (SubProfile p : DataStore.getInstance().getSubProfiles()) {
            kid = "Kid".equals(p.profileName) ? p.id : kid;
        }
        String parental = "me/subprofiles/" + kid + "/parental-control";

        // a new avatar
        tap(item(screen(Type.MY_ACC_SUBPROFILES).findViewById(R.id.rvCommon), 2), "Edit");
        edit = screen(Type.MY_ACC_SUBPROFILE_EDIT);
        edit.findViewById(R.id.ivAvatar).performClick();
        // The avatar at position 1 of the grid is picked; the check below expects avatars/owl.png
        // as the path saved for it.
        press(screen(Type.MY_ACC_AVATAR_SELECT).findViewById(R.id.rvAvatars), 1);
        tap(screen(Type.MY_ACC_SUBPROFILE_EDIT), "SAVE");
        screen(Type.MY_ACC_SUBPROFILES);
        assertTrue(server("me/subprofiles", "\"avatarPath\":\"avatars/owl.png\""));

        // parental control on, at no level: picking the level shown changes nothing on the screen
        View control = parentalControl();
        // With parental control switched on and no level set yet, the level row shows the no-level
        // label.
        control.findViewById(R.id.sbParentalControl).performClick();
        assertTrue(texts(control).contains("Null Parental Level"));
        type(control, R.id.etParentalPin, "1234");
        // Position 0 is the no-level entry, and picking it must not turn the switch off.
        pickLevel(0);
        assertTrue("switch kept", ((Checkable) control.findViewById(R.id.sbParentalControl)).isChecked());
        // a level picked and back to none: the screen is built again with the rows as they were
        pickLevel(2);
        pickLevel(0);
        // The view is read again because the screen was rebuilt; the check confirms that the typed
        // PIN and the no-level label survive the rebuild.
        control = ScreenMgr.getCurrentScreen().fragment.getView();
        assertTrue(texts(control).toString(), texts(control).containsAll(Arrays.asList("Null Parental Level", "1234")));
        tap(control, "SAVE");
        screen(Type.MY_ACC_SUBPROFILES);
        assertTrue(server(parental, "\"parentalControl\":true"));
        // With no level chosen, the saved request must leave out parentalRatingId entirely; on
        // failure the assert message shows what api returned for that path.
        assertFalse(api(parental), api(parental).contains("\"parentalRatingId\":"));

        // then at PG; Filter enabled stays off as it was saved
        assertFalse(((Checkable) parentalControl().findViewById(R.id.sbFilterEnabled)).isChecked());
        // Position 2 in the level list is shown as PG and is saved with rating id 2.
        pickLevel(2);
        View changed = ScreenMgr.getCurrentScreen().fragment.getView();
        assertTrue(texts(changed).contains("PG"));
        tap(changed, "SAVE");
        screen(Type.MY_ACC_SUBPROFILES);
        assertTrue(server(parental, "\"parentalRatingId\":2"));
    }

    /** Opens the parental control of the third profile (Kid) on the shown profiles screen. */
    private static View parentalControl() {
        // the password was asked for when the profile was created
        tap(item(screen(Type.MY_ACC_SUBPROFILES).findViewById(R.id.rvCommon), 2), "Parental Control");
        return screen(Type.MY_ACC_SUBPROFILE_PARENTAL_CONTROL);
    }

    /**
     * Opens the level list from the current parental control view, presses the entry at the given
     * position, and waits for parental control to be current again, so callers can read its view
     * right away.
     */
    private static void pickLevel(int position) {
        ScreenMgr.getCurrentScreen().fragment.getView().findViewById(R.id.rlActiveParentalLevel).performClick();
        press(screen(Type.MY_ACC_PARENTAL_LEVEL_SELECT).findViewById(R.id.rvParentalLevels), position);
        screen(Type.MY_ACC_SUBPROFILE_PARENTAL_CONTROL);
    }

    @Test
    public void devicesRenameAndPaymentMethod() throws Exception {
        MainActivity activity = home(null, null);
        AuthMgrTest.signUp(activity);
        View devices = account(activity, "Devices", Type.MY_ACC_DEVICES);
        assertFalse("loading dialog closed", ProgressDialogMgr.getInstance().isShowing());
        // A newly signed-up user sees this device in the list, with its name and its type.
        assertTrue(texts(devices).containsAll(Arrays.asList("Android device", "mobile")));
        tap(devices, "Rename");
        View rename = screen(Type.MY_ACC_DEVICE_RENAME);
        // The new name must reach the me/devices request and then appear on the list; the list may
        // update after the screen returns, so it is polled for 3 s.
        type(rename, R.id.etDeviceName, "Una's phone");
        tap(rename, "SAVE");
        screen(Type.MY_ACC_DEVICES);
        assertTrue(server("me/devices", "Una's phone"));
        assertTrue(waitFor(() -> texts(ScreenMgr.getCurrentScreen().fragment.getView()).contains("Una's phone"), 3000));
        activity.onBackPressed();
        // Payment method is opened from the account menu after going back from devices, and its
        // screen shows its heading.
        assertTrue(texts(account(activity, "Payment method", Type.MY_ACC_PAYMENT_METHOD)).contains("PAYMENT METHOD"));
    }

    @Test
    public void tenantSettingsChangeThePartnerAndLanguagesAreListed() throws Exception {
        MainActivity activity = home(null, null);
        // SETUP is reached from a row of the side menu, not from the account screens.
        touch(row(openMenu(activity).findViewById(R.id.rvCommon), "SETUP"));
        View setup = screen(Type.SETUP);
        // The setup screen shows the current country and partner before anything is changed.
        assertTrue(texts(setup).containsAll(Arrays.asList("Localland", "Galderel TV")));
        setup.findViewById(R.id.rlCountry).performClick();
        tap(screen(Type.COUNTRY_LIST), "Localland");
        screen(Type.SETUP);
        setup.findViewById(R.id.rlPartner).performClick();
        tap(screen(Type.PARTNER_LIST), "Galderel Family");
        screen(Type.SETUP);
        // The partner label may update after SETUP is current again, so it is polled for 2 s.
        assertTrue(waitFor(() -> texts(setup).contains("Galderel Family"), 2000));
        tap(setup, "Change");
        // Change switches the tenant, so the test waits up to 30 s for home or start to be shown
        // with partner 2 active.
        assertTrue(waitFor(() -> (showing(Type.HOME) || showing(Type.START)) && TenantMgr.getInstance().getActivePartner().id == 2, 30000));

        // Language settings is opened directly as a sub-screen and looked up by its class's
        // canonical name as the fragment tag; it must be resumed before its list is read.
        ScreenMgr.getInstance().showSubScreen(LanguageSettingsFr.newInstance());
        String tag = LanguageSettingsFr.class.getCanonicalName();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).isResumed(), 5000));
        RecyclerView languages = activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.rvCommon);
        // After the partner change, exactly one language is listed, English.
        assertEquals(1, count(languages));
        assertTrue(texts(item(languages, 0)).contains("English"));
    }
}
