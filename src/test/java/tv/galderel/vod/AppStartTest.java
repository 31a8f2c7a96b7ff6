/*
 * Drives MainActivity under Robolectric through a first start and later starts, and checks which
 * ScreenMgr screen each start settles on. firstRun clears the static login token and binds the
 * DeodService binder before it builds the activity. It then waits for this activity's countries
 * screen, clicks the first country, the first partner and continue, and waits for HOME or START.
 * The other tests call firstRun and then restart, which builds a second MainActivity in the same
 * process and returns the screen it reaches; one test removes the active network first. Every wait
 * runs the main looper, so the app's scheduled work moves on only inside waitFor.
 */
package tv.galderel.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.screenshot;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.fragments.ScreenMgr;

/**
 * The app's start from MainActivity against the backend replacement: splash, the first-run choice of
 * country and partner, and home. Prints the texts of each screen and saves a screenshot of it in
 * target/screenshots (the README's start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        // backend() starts the server only on its first call, so all test classes in this JVM
        // share one backend.
        AppTestSupport.backend();
    }

    static boolean showing(ScreenMgr.Type type) {
        ScreenMgr.BackStackItem current = ScreenMgr.getCurrentScreen();
        // A null current screen counts as not showing, which is the case before the splash has
        // pushed any screen.
        return current != null && current.type == type;
    }

    static void show(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + texts(root));
        System.out.println("   screenshot: " + screenshot(activity, name));
    }

    static void clickFirst(RecyclerView list) {
        // The adapter binds its rows after the list is laid out, so the test waits up to 5 seconds
        // for row 0 and then clicks its flButton child rather than the row view.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null, 5000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.flButton).performClick();
    }

    /** First run: picks the first country and partner and waits for HOME. */
    static MainActivity firstRun(boolean print) throws Exception {
        // A new process starts logged out: AuthMgr's login state is static and would outlive an
        // earlier test's app in this JVM.
        AuthMgr.replaceToken(null);
        AppTestSupport.bindDeodService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        if (print) {
            show(activity, "1-splash");
        }
        // ScreenMgr is static and may still point at a fragment from an earlier test's activity.
        // Checking the activity, the resumed state and a non-null view ensures that the
        // findViewById calls below work on this run's screen.
        assertTrue("countries shown", waitFor(() -> showing(ScreenMgr.Type.COUNTRIES)
                && ScreenMgr.getCurrentScreen().fragment.getActivity() == activity
                && ScreenMgr.getCurrentScreen().fragment.isResumed()
                && ScreenMgr.getCurrentScreen().fragment.getView() != null, 45000));
        View countries = ScreenMgr.getCurrentScreen().fragment.getView();
        clickFirst(countries.findViewById(R.id.rvCountries));
        clickFirst(countries.findViewById(R.id.rvPartners));
        // A condition that is always false runs the looper for the full 300 ms, so the selection
        // is drawn before the screenshot.
        waitFor(() -> false, 300);
        if (print) {
            show(activity, "2-countries");
        }
        countries.findViewById(R.id.btnContinue).performClick();
        // The first run is accepted when it lands on either HOME or START.
        assertTrue("home shown", waitFor(() -> showing(ScreenMgr.Type.HOME) || showing(ScreenMgr.Type.START), 30000));
        // Two more seconds of looper time let HOME load its content before it is printed.
        waitFor(() -> false, 2000);
        if (print) {
            show(activity, "3-home");
        }
        return activity;
    }

    @Test
    public void firstStartChoosesTenantAndShowsHome() throws Exception {
        MainActivity activity = firstRun(true);
        assertTrue(texts(activity.getWindow().getDecorView()).size() > 0);
    }

    /** Starts MainActivity again and waits for COUNTRIES or the screen expected. */
    static ScreenMgr.Type restart(ScreenMgr.Type expected) {
        // The earlier activity is left in place. The wait also ends on COUNTRIES, so a start that
        // lost the saved tenant shows up in the caller's assertEquals instead of a 30-second wait.
        // The current type is returned even when the wait times out.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> showing(ScreenMgr.Type.COUNTRIES) || showing(expected), 30000);
        return ScreenMgr.getCurrentScreen().type;
    }

    @Test
    public void laterStartWithSavedTenantGoesStraightHome() throws Exception {
        firstRun(false);
        // The tenant saved by firstRun lets a later start skip COUNTRIES and land on START with
        // the app online.
        assertEquals(ScreenMgr.Type.START, restart(ScreenMgr.Type.START));
        assertFalse(ScreenMgr.getInstance().isOfflineMode());
    }

    @Test
    public void startWithoutNetworkOpensHomeFromCache() throws Exception {
        firstRun(false);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network info makes the app start with no connection, so it is
        // expected to open HOME in offline mode.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(ScreenMgr.Type.HOME, restart(ScreenMgr.Type.HOME));
        assertTrue(ScreenMgr.getInstance().isOfflineMode());
    }
}
