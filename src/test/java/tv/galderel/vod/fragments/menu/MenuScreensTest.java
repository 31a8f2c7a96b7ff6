/*
 * Exercises the side menu and the screens it opens, starting from HOME in Robolectric: search with
 * suggestions and paged results, an about page loaded in the web view, buying a package plan, and
 * a debug entry that the demo account does not see but the tester account does. home() and
 * homeAs() set up the start state. Each test then opens the menu through ScreenDriver.openMenu,
 * moves by row titles and checks ScreenMgr's screen type after every step. Suggestions, search
 * results and package lists all arrive asynchronously, so each is awaited with waitFor.
 */
package tv.galderel.vod.fragments.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.fragments.account.ScreenDriver.loggedInAt;
import static tv.galderel.vod.fragments.account.ScreenDriver.openMenu;
import static tv.galderel.vod.fragments.account.ScreenDriver.press;
import static tv.galderel.vod.fragments.account.ScreenDriver.row;
import static tv.galderel.vod.fragments.account.ScreenDriver.screen;
import static tv.galderel.vod.fragments.account.ScreenDriver.tap;
import static tv.galderel.vod.fragments.account.ScreenDriver.touch;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.components.customViews.CustomNestedScrollView;
import tv.galderel.vod.components.rvSearch.DelayAutoCompleteTextView;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.ScreenMgr.Type;
import tv.galderel.vod.fragments.account.ScreenDriver;
import tv.telkomone.vod.R;

/**
 * The menu and the screens it opens, from the app's start against the backend replacement: search
 * (results page by page, suggestions while typing), about pages in the web view, buying a package
 * and the debug screen of the allowed testers.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /** The app started and on HOME (the START screen over it closed with Back), logged out. */
    private static MainActivity home() throws Exception {
        // Back closes the START screen that lies over HOME, and HOME must then be showing before
        // the activity is returned.
        MainActivity activity = ScreenDriver.start();
        activity.onBackPressed();
        screen(Type.HOME);
        return activity;
    }

    /**
     * Logs in once HOME is reached and waits until the session belongs to that username, so later
     * steps see the logged-in menu.
     */
    private static MainActivity homeAs(String username, String password) throws Exception {
        MainActivity activity = home();
        AuthMgr.getInstance().login(null, username, password);
        loggedInAt(username);
        return activity;
    }

    @Test
    public void searchShowsResultsPageByPageAndSuggestionsOpenTheAsset() throws Exception {
        MainActivity activity = home();
        RecyclerView rows = openMenu(activity).findViewById(R.id.rvCommon);
        // The menu's first row is bound asynchronously, so its holder is awaited before the search
        // icon inside it is clicked.
        waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null, 5000);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgSearch).performClick();
        View search = screen(Type.SEARCH);

        DelayAutoCompleteTextView input = search.findViewById(R.id.et_book_title);
        // the user taps into the field of the shown window (Robolectric reports the window's and
        // the activity's focus only when told)
        ScreenDriver.focusWindow(activity);
        assertTrue(input.requestFocus());
        shadowOf(activity).setCurrentFocus(input);
        input.setText("harbour");
        // Typing "harbour" must produce two suggestions with the popup showing within 15 s. The
        // first suggestion's name must contain "Harbour" with a capital letter, although the typed
        // text is lower case.
        assertTrue("suggestions", waitFor(() -> input.getAdapter().getCount() == 2 && input.isPopupShowing(), 15000));
        Asset suggestion = (Asset) input.getAdapter().getItem(0);
        assertTrue(suggestion.name, suggestion.name.contains("Harbour"));
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Clicking the first row of the latest popup list picks that suggestion. It counts as
        // opened once the top of ScreenMgr's back stack is no longer SEARCH and carries the
        // suggestion's asset id.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue("asset opened", waitFor(() -> {
            ScreenMgr.BackStackItem top = ScreenMgr.getCurrentScreen();
            return top.type != Type.SEARCH && top.assetId != null && top.assetId == suggestion.id;
        }, 20000));

        activity.onBackPressed();
        screen(Type.SEARCH);
        // The keyboard's search action with "e" fills the poster grid. The first page holds 20
        // items, while the request's page size in DataStore is 28.
        input.setText("e");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView grid = search.findViewById(R.id.rvPosterGrid);
        assertTrue("first page", waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 20, 15000));
        assertEquals(28, DataStore.getInstance().getSearchParams().pageSize);

        // The grid scrolls inside the nested scroll view that is the parent of llContainer. After
        // a 500 ms pause it is scrolled to the child's bottom minus its own height, which is the
        // last screenful, and the second page must take the grid to 28 items.
        CustomNestedScrollView scroll = (CustomNestedScrollView) search.findViewById(R.id.llContainer).getParent();
        waitFor(() -> false, 500);
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        assertTrue("second page", waitFor(() -> grid.getAdapter().getItemCount() == 28, 15000));
    }

    /**
     * The Privacy link opens the web view with the page title in capitals. The loaded URL must
     * start with the backend's base URL and end in /about/privacy?ml=true.
     */
    @Test
    public void aboutPageOpensInTheWebView() throws Exception {
        MainActivity activity = home();
        touch(row(openMenu(activity).findViewById(R.id.rvCommon), "ABOUT"));
        RecyclerView links = screen(Type.ABOUT).findViewById(R.id.rvCommon);
        press(row(links, "Privacy"));

        View page = screen(Type.WEB_VIEW);
        assertTrue(texts(page).contains("PRIVACY"));
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppTestSupport.backend().baseUrl()) && url.endsWith("/about/privacy?ml=true"));
    }

    /**
     * The package list has three rows. The demo user's package sits at position 1, and its plans
     * view is GONE.
     */
    @Test
    public void packagePlanStartsATransactionAndOpensItsPaymentPage() throws Exception {
        MainActivity activity = homeAs("demo@demo.example", "demo1234");
        touch(row(openMenu(activity).findViewById(R.id.rvCommon), "PACKAGES"));

        View packages = screen(Type.PACKAGES);
        assertTrue(texts(packages).contains("All packages"));
        RecyclerView groups = packages.findViewById(R.id.rvCommon);
        assertTrue("first package open", waitFor(() -> groups.getAdapter() != null && groups.getAdapter().getItemCount() == 3
                && groups.findViewHolderForAdapterPosition(1) != null, 10000));
        // demo has Basic (first package): no plans offered for it
        assertEquals(View.GONE, groups.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.llPayPlans).getVisibility());

        View premium = groups.findViewHolderForAdapterPosition(2).itemView;
        // The Premium row is tapped at a point 10 px inside its top-left corner instead of by
        // clicking a view. This must leave Premium as the open package with its plan list.
        tap(groups, premium.getLeft() + 10, premium.getTop() + 10);
        assertTrue("only Premium open", waitFor(() -> groups.getAdapter().getItemCount() == 3
                && groups.findViewHolderForAdapterPosition(2) != null
                && groups.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rvPayPlan) != null, 5000));
        RecyclerView plans = groups.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.rvPayPlan);
        // The second plan must be bound before the plan texts are read. Pressing the first plan,
        // Monthly, opens a web view under the backend's pay/ path.
        waitFor(() -> plans.findViewHolderForAdapterPosition(1) != null, 5000);
        assertTrue(texts(plans).containsAll(Arrays.asList("Monthly", "Yearly")));
        press(plans.findViewHolderForAdapterPosition(0).itemView);

        View payment = screen(Type.WEB_VIEW);
        String url = shadowOf((WebView) payment.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(AppTestSupport.backend().baseUrl() + "pay/"));
        assertTrue(texts(payment).contains("MONTHLY"));
    }

    /**
     * The debug icon is not visible for the demo account. After logout and a login as the tester,
     * it is visible and opens a debug screen that lists the tester's account.
     */
    @Test
    public void debugScreenOnlyForAllowedTesters() throws Exception {
        MainActivity activity = homeAs("demo@demo.example", "demo1234");
        View menu = openMenu(activity);
        assertNotEquals(View.VISIBLE, menu.findViewById(R.id.rlImgDebug).getVisibility());
        // The drawer is closed and its closing awaited before the account is switched and the menu
        // reopened.
        menu.findViewById(R.id.rlImgClose).performClick();
        waitFor(() -> !ScreenMgr.getInstance().hasDrawerOpen(), 2000);

        AuthMgr.getInstance().logout();
        AuthMgr.getInstance().login(null, "tester@demo.example", "test1234");
        loggedInAt("tester@demo.example");
        menu = openMenu(activity);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.rlImgDebug).getVisibility());
        menu.findViewById(R.id.rlImgDebug).performClick();
        View debug = screen(Type.DEBUG);
        assertTrue("debug rows", waitFor(() -> texts(debug).contains("tester@demo.example"), 5000));
    }
}
