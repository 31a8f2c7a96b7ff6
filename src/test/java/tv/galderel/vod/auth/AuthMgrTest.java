/*
 * Drives AuthMgr's public calls from a Robolectric-started MainActivity against a local test
 * server, and checks each outcome through AuthMgr's static state, the screen on top of ScreenMgr
 * and the alert dialogs Robolectric records. Each test starts the app logged out, then builds on
 * the shared helpers: logIn and signUp call AuthMgr and poll until the expected user is logged in
 * and HOME shows, while lastDialogText and closeDialog read and clear alerts so that the next
 * error can be told from the last. Results arrive asynchronously, so a check after a call is
 * usually a waitFor poll with a timeout. The helpers are public static and can be called from
 * other test classes.
 */
package tv.galderel.vod.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;

import android.app.Dialog;
import android.view.View;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.Token;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.telkomone.vod.R;

/**
 * AuthMgr against the backend replacement, called as the account screens and the player call it:
 * login, sign-up, activation code and password reset, token refresh and logout, playback sessions
 * and bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuthMgrTest {

    /**
     * Runs once before any test in the class, so the server answers before the first app start;
     * the tests later reach it again through the same accessor for store() and baseUrl().
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        AppTestSupport.backend();
    }

    /**
     * A null current screen, as before the first screen appears, counts as not showing, so waitFor
     * polls can call this at any time.
     */
    public static boolean showing(ScreenMgr.Type type) {
        ScreenMgr.BackStackItem current = ScreenMgr.getCurrentScreen();
        return current != null && current.type == type;
    }

    /** Starts the app logged out. */
    public static MainActivity startLoggedOut() throws Exception {
        return AppTestSupport.startApp();
    }

    /**
     * The window's decor view is passed as the View argument that the AuthMgr calls take.
     */
    static View view(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Logs in as the login screen does and waits until the restarted app shows HOME logged in. */
    public static void logIn(MainActivity activity, String username, String password) {
        // Fails the test with the username in the message if login state takes over 15 s, or HOME
        // over 30 s more.
        AuthMgr.getInstance().login(view(activity), username, password);
        assertTrue("logged in as " + username, waitFor(() -> AuthMgr.isLoggedIn() && username.equals(AuthMgr.getUsername()), 15000));
        assertTrue("home after login", waitFor(() -> showing(ScreenMgr.Type.HOME), 30000));
    }

    /** Signs up a new account as the sign-up screen does (the backend logs it in at once); returns its username. */
    public static String signUp(MainActivity activity) {
        // The first eight UUID characters make a fresh username for each call, so a sign-up does
        // not collide with an account made by an earlier test or run.
        String username = "u" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
        AuthMgr.getInstance().signUp(view(activity), "Una", "User", username, null, username, "secret12", 30, "female", null, null, false);
        assertTrue("signed up " + username, waitFor(() -> AuthMgr.isLoggedIn() && username.equals(AuthMgr.getUsername()), 15000));
        assertTrue("home after sign-up", waitFor(() -> showing(ScreenMgr.Type.HOME), 30000));
        return username;
    }

    /** The alert shown last (error and result dialogs; not the progress dialog), null when none shows. */
    static Dialog lastAlert() {
        // Keeps overwriting last, so the result is the latest dialog in the shown list that still
        // shows and holds R.id.txtDlgMessage; a dialog without that view, like the progress
        // dialog, is never returned.
        Dialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.txtDlgMessage) != null) {
                last = dialog;
            }
        }
        return last;
    }

    /** The texts of the alert shown last, "" when none shows. */
    public static String lastDialogText() {
        Dialog dialog = lastAlert();
        // Texts are joined in view order, so texts "A" and "B" become "A | B".
        return dialog == null ? "" : String.join(" | ", texts(dialog.getWindow().getDecorView()));
    }

    /** Closes the alerts shown, so that the next one can be told apart. */
    public static void closeDialog() {
        // lastAlert only returns dialogs still showing, so each dismiss makes the next older alert
        // the last one; the loop ends when none is left.
        for (Dialog dialog = lastAlert(); dialog != null; dialog = lastAlert()) {
            dialog.dismiss();
        }
    }

    @Test
    public void loginWithGoodAndWrongPassword() throws Exception {
        MainActivity activity = startLoggedOut();

        AuthMgr.getInstance().login(view(activity), "tester@demo.example", "wrong-password");
        // The current dialog text is the failure message, so a timeout shows which alert did
        // appear instead.
        assertTrue(lastDialogText(), waitFor(() -> lastDialogText().contains("Wrong username or password."), 10000));
        assertFalse(AuthMgr.isLoggedIn());
        closeDialog();

        // This account's login fails differently from a wrong password: some alert appears, it is
        // not the wrong-password text, and nobody is logged in.
        AuthMgr.getInstance().login(view(activity), "pending@demo.example", "pending1");
        assertTrue(waitFor(() -> !lastDialogText().isEmpty(), 10000));
        assertFalse(lastDialogText().contains("Wrong username"));
        assertFalse(AuthMgr.isLoggedIn());
        closeDialog();

        logIn(activity, "tester@demo.example", "test1234");
        assertEquals("Theo", AuthMgr.getUser().name);
        assertEquals(2, AuthMgr.getUserId());
        // The saved token must carry a refresh token, which the refresh test below relies on.
        Token saved = AuthMgr.getToken();
        assertNotNull(saved.refreshToken);
        // a new AuthMgr (next start of the app) finds the saved login
        AuthMgr.replaceToken(null);
        // With the in-memory token cleared, only what the constructor loads can make isLoggedIn
        // true again, and the equal access token shows it is the same login.
        new AuthMgr(activity);
        assertTrue(AuthMgr.isLoggedIn());
        assertEquals(saved.accessToken, AuthMgr.getToken().accessToken);
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        MainActivity activity = startLoggedOut();
        String username = signUp(activity);
        assertEquals("Una", AuthMgr.getUser().name);

        // logout takes effect at once: isLoggedIn is checked right after it without waiting.
        AuthMgr.getInstance().logout();
        assertFalse(AuthMgr.isLoggedIn());
        logIn(activity, username, "secret12");

        // the same username cannot sign up twice
        AuthMgr.getInstance().signUp(view(activity), "Una", "Again", username, null, username, "other123", null, null, null, null, false);
        assertTrue(waitFor(() -> !lastDialogText().isEmpty(), 10000));
        // The failed second sign-up shows an alert but leaves the logged-in user unchanged.
        assertEquals(username, AuthMgr.getUsername());
    }

    @Test
    public void activationCodeResetsPassword() throws Exception {
        MainActivity activity = startLoggedOut();
        String username = signUp(activity);
        AuthMgr.getInstance().logout();

        // The code is requested from its own screen; success is seen by the server's store holding
        // a code and that screen no longer being on top.
        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.RESEND_ACTIVATION_CODE, null, false);
        assertTrue(waitFor(() -> showing(ScreenMgr.Type.RESEND_ACTIVATION_CODE), 5000));
        AuthMgr.getInstance().sendActivationCode(view(activity), username);
        // The server store is read directly because the code is never shown in the app.
        backend.Store server = AppTestSupport.backend().store();
        assertTrue(waitFor(() -> server.activationCode(username) != null && !showing(ScreenMgr.Type.RESEND_ACTIVATION_CODE), 10000));
        assertFalse(lastDialogText().isEmpty());
        String code = server.activationCode(username);
        closeDialog();

        // The wrong code is "000000" unless the real code is exactly that, then "111111", so it
        // never matches by chance.
        String wrong = code.equals("000000") ? "111111" : "000000";
        AuthMgr.getInstance().resetPassword(view(activity), username, wrong, "fresh123", "fresh123");
        assertTrue(waitFor(() -> !lastDialogText().isEmpty(), 10000));
        // A rejected code shows an alert and must not reach RESET_PASS_SUCCESS.
        assertFalse(showing(ScreenMgr.Type.RESET_PASS_SUCCESS));
        closeDialog();

        AuthMgr.getInstance().resetPassword(view(activity), username, code, "fresh123", "fresh123");
        assertTrue(waitFor(() -> showing(ScreenMgr.Type.RESET_PASS_SUCCESS), 10000));

        // After the reset the old password gets the wrong-password alert and only the new one logs
        // in.
        AuthMgr.getInstance().login(view(activity), username, "secret12");
        assertTrue(waitFor(() -> lastDialogText().contains("Wrong username or password."), 10000));
        closeDialog();
        logIn(activity, username, "fresh123");
    }

    @Test
    public void refreshedTokenKeepsLoginAndLogoutEndsIt() throws Exception {
        MainActivity activity = startLoggedOut();
        String username = signUp(activity);
        Token before = AuthMgr.getToken();

        // The callback runs later, so it flips an AtomicReference that waitFor polls.
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        AuthMgr.getInstance().initToken(() -> done.set(true));
        assertTrue(waitFor(done::get, 10000));
        assertTrue(AuthMgr.isLoggedIn());
        assertEquals(username, AuthMgr.getUsername());
        // A refresh keeps the same user but replaces both the access token and the refresh token.
        assertNotEquals(before.accessToken, AuthMgr.getToken().accessToken);
        assertNotEquals(before.refreshToken, AuthMgr.getToken().refreshToken);

        // logout forgets the login and the server drops the refresh token
        Token last = AuthMgr.getToken();
        AuthMgr.getInstance().logout();
        assertFalse(AuthMgr.isLoggedIn());
        assertNull(AuthMgr.getUser());
        // A condition that never holds turns waitFor into a one-second pause, giving the logout
        // time to reach the server before the old token is reused.
        waitFor(() -> false, 1000);
        // The tokens from before logout are put back locally; the server refuses their refresh
        // token, and initToken must end logged out.
        AuthMgr.replaceToken(last);
        done.set(false);
        AuthMgr.getInstance().initToken(() -> done.set(true));
        assertTrue(waitFor(done::get, 10000));
        assertFalse("a refused refresh token logs out", AuthMgr.isLoggedIn());
    }

    @Test
    public void sessionInfoAndBookmarkReachTheServer() throws Exception {
        MainActivity activity = startLoggedOut();
        // A null value means no answer yet, so it is reset before each getSessionInfo call.
        AtomicReference<SessionInfo> info = new AtomicReference<>();

        // logged out: a free title plays, a paid one asks for a login
        AuthMgr.getInstance().getSessionInfo(102, "main", info::set);
        assertTrue(waitFor(() -> info.get() != null, 10000));
        assertFalse(info.get().continuee);
        assertEquals("_msg_login_required_", info.get().reason.key);

        signUp(activity);
        info.set(null);
        // Logged in, title 102 still does not play, now because this new account has no
        // entitlement to it.
        AuthMgr.getInstance().getSessionInfo(102, "main", info::set);
        assertTrue(waitFor(() -> info.get() != null, 10000));
        assertEquals("_msg_entitlement_not_found_", info.get().reason.key);

        info.set(null);
        AuthMgr.getInstance().getSessionInfo(105, "main", info::set);
        assertTrue(waitFor(() -> info.get() != null, 10000));
        SessionInfo session = info.get();
        assertTrue(session.continuee);
        assertFalse(session.videos.isEmpty());
        // A first session of 105 plays from 0 with at least one video served from the test
        // server's base URL.
        assertTrue(session.videos.get(0).url.startsWith(AppTestSupport.backend().baseUrl()));
        assertEquals(0.0, session.seekTime, 0.001);

        // the player reports its position; the next session of the title starts there
        AssetVideo video = new AssetVideo();
        video.id = 105;
        video.videoRole = "main";
        session.assetVideo = video;
        session.seekTime = 321;
        AtomicReference<ApiResponse> answer = new AtomicReference<>();
        AuthMgr.getInstance().setBookmark(session, "pause", answer::set);
        assertTrue(waitFor(() -> answer.get() != null, 10000));
        assertEquals(200, answer.get().status);

        info.set(null);
        AuthMgr.getInstance().getSessionInfo(105, "main", info::set);
        assertTrue(waitFor(() -> info.get() != null, 10000));
        assertEquals(321.0, info.get().seekTime, 0.001);
        // The next session resumes at 321 s but under a new session id.
        assertNotEquals(session.sessionId, info.get().sessionId);
    }
}
