/*
 * Drives the account screens end to end through ScreenDriver: each test starts the app logged out
 * with ScreenDriver.start, reaches a screen by pressing its buttons, types into its fields and
 * then waits for either an alert message or the next screen. Results are checked both on screen
 * and in AuthMgr's login state and username. The activation and reset flows read the code the
 * backend stored, through AppTestSupport.backend().store(). The Google and Facebook flows deliver
 * results through Robolectric's ShadowActivity. signUpThroughApi creates an account over HTTP
 * before the app starts, so a test can begin with an existing user.
 */
package tv.galderel.vod.fragments.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.fragments.account.ScreenDriver.alert;
import static tv.galderel.vod.fragments.account.ScreenDriver.closeAlert;
import static tv.galderel.vod.fragments.account.ScreenDriver.loggedInAt;
import static tv.galderel.vod.fragments.account.ScreenDriver.press;
import static tv.galderel.vod.fragments.account.ScreenDriver.screen;
import static tv.galderel.vod.fragments.account.ScreenDriver.showing;
import static tv.galderel.vod.fragments.account.ScreenDriver.type;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.fragments.ScreenMgr.Type;
import tv.telkomone.vod.R;

/**
 * The account screens from the app's start against the backend replacement: log in and out, sign up
 * with activation, forgotten password, and the Google and Facebook sign-in through their stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Presses the login button on START and waits until LOGIN is resumed with a view, returning
     * that view so its fields can be found by id.
     */
    private static View openLogin() {
        press(screen(Type.START).findViewById(R.id.rlBtnLogin));
        return screen(Type.LOGIN);
    }

    /**
     * Fills both fields before pressing sign-in; press only pauses 100 ms, so callers must wait
     * for the outcome themselves with alert or loggedInAt.
     */
    private static void logIn(View login, String username, String password) {
        type(login, R.id.etUsername, username);
        type(login, R.id.etPassword, password);
        press(login.findViewById(R.id.rlBtnSignIn));
    }

    private static String uniqueEmail(String name) {
        return name + "-" + System.nanoTime() + "@demo.example";
    }

    @Test
    public void logInRefusesEmptyFieldAndWrongPasswordThenLogsInAndOut() throws Exception {
        MainActivity activity = ScreenDriver.start();
        View login = openLogin();

        // Both fields are still empty here; only the end of the message is compared, so any prefix
        // the app puts before it does not matter.
        press(login.findViewById(R.id.rlBtnSignIn));
        assertTrue(alert().endsWith("This field is required."));
        closeAlert();

        // A refused password leaves the user logged out and LOGIN still on top, which the two
        // checks after closing the alert confirm.
        logIn(login, "demo@demo.example", "wrong-password");
        assertEquals("Wrong username or password.", alert());
        closeAlert();
        assertFalse(AuthMgr.isLoggedIn());
        assertTrue(showing(Type.LOGIN));

        logIn(login, "demo@demo.example", "demo1234");
        loggedInAt("demo@demo.example");

        // While logged in the menu hides its login and sign-up block; after logout the app must be
        // logged out and on HOME with an empty username, and a freshly opened menu shows the block
        // again.
        View menu = ScreenDriver.openMenu(activity);
        assertEquals(View.GONE, menu.findViewById(R.id.llLoginSignup).getVisibility());
        menu.findViewById(R.id.txtBtnLogout).performClick();
        assertTrue(waitFor(() -> !AuthMgr.isLoggedIn() && showing(Type.HOME), 10000));
        assertEquals("", AuthMgr.getUsername());
        assertEquals(View.VISIBLE, ScreenDriver.openMenu(activity).findViewById(R.id.llLoginSignup).getVisibility());
    }

    @Test
    public void signUpNeedsTermsThenActivationCodeBeforeLogin() throws Exception {
        String email = uniqueEmail("signup");
        ScreenDriver.start();
        press(screen(Type.START).findViewById(R.id.rlBtnRegister));
        View signup = screen(Type.SIGNUP);
        type(signup, R.id.etFirstName, "Sam");
        type(signup, R.id.etSurname, "Signup");
        type(signup, R.id.etUsername, email);
        type(signup, R.id.etPassword, "first123");

        // The terms switch has not been clicked yet, so sign-up stops at this alert before
        // anything else is checked.
        press(signup.findViewById(R.id.rlBtnSignup));
        assertEquals("Please accept the terms and conditions.", alert());
        closeAlert();

        signup.findViewById(R.id.sbTerms).performClick();
        // The property is set only around the accepted sign-up and its activation, and the finally
        // clears it whatever fails, so later tests run without it.
        System.setProperty("backend.requireActivation", "true");
        try {
            press(signup.findViewById(R.id.rlBtnSignup));
            View activation = screen(Type.ACTIVATION);
            assertFalse(AuthMgr.isLoggedIn());
            // The code comes from the backend's store and is null if none was stored for this
            // address, which the next assertion reports.
            String code = AppTestSupport.backend().store().activationCode(email);
            assertNotNull("activation code sent", code);
            type(activation, R.id.etEmail, email);
            type(activation, R.id.etActivationCode, code);
            type(activation, R.id.etPassword, "second123");
            type(activation, R.id.etConfirmPassword, "second123");
            press(activation.findViewById(R.id.tmplRlButton));
        } finally {
            System.clearProperty("backend.requireActivation");
        }
        // After activation the success screen's button leads to LOGIN, where only the password
        // chosen during activation is used.
        press(screen(Type.RESET_PASS_SUCCESS).findViewById(R.id.tmplRlButton));
        logIn(screen(Type.LOGIN), email, "second123");
        loggedInAt(email);
    }

    @Test
    public void forgottenPasswordIsResetWithAResentCode() throws Exception {
        String email = uniqueEmail("forgot");
        // The account is made over HTTP so this test can start directly at the forgotten-password
        // screen.
        signUpThroughApi(email, "old12345");
        ScreenDriver.start();
        openLogin().findViewById(R.id.tvForgotPassword).performClick();
        View reset = screen(Type.FORGOT_PASS);
        assertEquals("Your e-mail address", ((TextView) reset.findViewById(R.id.etEmail)).getHint().toString());

        // Resending the code shows a "Result" alert; closing it must return to FORGOT_PASS, whose
        // view is then reused for the reset.
        reset.findViewById(R.id.txtLinkResendActivationCode).performClick();
        View resend = screen(Type.RESEND_ACTIVATION_CODE);
        type(resend, R.id.etEmail, email);
        press(resend.findViewById(R.id.tmplRlButton));
        assertEquals("An activation code has been sent.", alert());
        assertEquals("Result", ((TextView) ScreenDriver.shownAlert().findViewById(R.id.txtDlgTitle)).getText().toString());
        closeAlert();
        assertTrue(showing(Type.FORGOT_PASS));
        String code = AppTestSupport.backend().store().activationCode(email);
        assertNotNull("activation code sent", code);

        // The confirmation differs from the password on purpose, so the first submit must raise
        // the mismatch alert; the second submit corrects only the confirmation.
        type(reset, R.id.etEmail, email);
        type(reset, R.id.etActivationCode, code);
        type(reset, R.id.etPassword, "new-secret1");
        type(reset, R.id.etConfirmPassword, "new-secret2");
        press(reset.findViewById(R.id.tmplRlButton));
        assertEquals("The passwords do not match.", alert());
        closeAlert();

        type(reset, R.id.etConfirmPassword, "new-secret1");
        press(reset.findViewById(R.id.tmplRlButton));
        View success = screen(Type.RESET_PASS_SUCCESS);
        assertTrue(AppTestSupport.texts(success).contains("Your password has been changed."));
        press(success.findViewById(R.id.tmplRlButton));
        View login = screen(Type.LOGIN);
        // The old password must now be refused and the new one accepted.
        logIn(login, email, "old12345");
        assertEquals("Wrong username or password.", alert());
        closeAlert();
        logIn(login, email, "new-secret1");
        loggedInAt(email);
    }

    @Test
    public void googleSignInResultLogsInThroughTheBackend() throws Exception {
        MainActivity activity = ScreenDriver.start();
        // Signing the client out first means the button click starts a fresh sign-in activity
        // instead of reusing an earlier account.
        GoogleSignInClient client = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN);
        client.signOut();
        View login = openLogin();
        // the application record's google-client-id and facebook-app-id bring "or" and both buttons
        for (int id : new int[] {R.id.llOr, R.id.llGoogleSignIn, R.id.llFacebookSignIn}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        // The shadow records each activity started for a result and lets the test deliver that
        // result back to the app.
        ShadowActivity shadow = shadowOf(activity);

        // cancelled sign-in: no token, nothing sent to the backend
        login.findViewById(R.id.googleSignIn).performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, started.intent.getAction());
        assertEquals("galderel-local.apps.example", started.intent.getStringExtra("serverClientId"));
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        // The condition is never true, so this always waits the full second, giving the cancelled
        // result time to be handled before checking that nothing changed.
        waitFor(() -> false, 1000);
        assertFalse(AuthMgr.isLoggedIn());
        assertTrue(showing(Type.LOGIN));

        login.findViewById(R.id.googleSignIn).performClick();
        started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "google-id-token-1"));
        // Null accepts any logged-in user, because the username comes from the backend; the
        // pattern then checks its form.
        loggedInAt(null);
        assertTrue(AuthMgr.getUsername(), AuthMgr.getUsername().matches("google-[0-9a-f]+@social\\.example"));
    }

    @Test
    public void facebookLoginResultLogsInThroughTheBackend() throws Exception {
        MainActivity activity = ScreenDriver.start();
        // Logs out of Facebook first so the button starts a new login activity.
        LoginManager.getInstance().logOut();
        View login = openLogin();

        login.findViewById(R.id.facebookSignIn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginButton.ACTION_LOGIN, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(CallbackManager.EXTRA_TOKEN, "facebook-token-1"));
        // As with Google, any user is accepted first and the backend-made username is then matched
        // against its pattern.
        loggedInAt(null);
        assertTrue(AuthMgr.getUsername(), AuthMgr.getUsername().matches("facebook-[0-9a-f]+@social\\.example"));
    }

    /** An account made beforehand, straight through the backend's sign-up. */
    private static void signUpThroughApi(String email, String password) throws Exception {
        // Posts a form-encoded sign-up where the address serves as both username and email; only a
        // 200 response is accepted.
        HttpURLConnection connection = (HttpURLConnection) new URL(AppTestSupport.backend().baseUrl() + "api/auth/signup").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(email, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")
                    + "&password=" + password).getBytes("UTF-8"));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }
}
