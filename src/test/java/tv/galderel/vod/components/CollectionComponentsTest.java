/*
 * Checks collection screens of the started app against the test server: each test starts the app
 * through ComponentTestSupport.start, opens a collection or screen through ComponentFactory,
 * CollectionMgr or ScreenMgr, waits for its fragment with screen() and then reads or drives the
 * views it built. The paging test shrinks page sizes through DisplayMgr settings and sets them
 * back to 20 in a finally block, so they are reset even when an assertion fails. Checks on timing
 * move Robolectric's main looper clock forward with idle, while waitFor polls for answers from the
 * server. Two tests also work on parts directly: adapters bound twice on a throwaway RecyclerView,
 * and a DataSource over a hand-made two-dimensional provider.
 */
package tv.galderel.vod.components;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.components.ComponentTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.galderel.vod.MainActivity;
import tv.galderel.vod.components.customViews.CustomNestedScrollView;
import tv.galderel.vod.components.rvDevice.DeviceAdapter;
import tv.galderel.vod.components.rvSearch.DelayAutoCompleteTextView;
import tv.galderel.vod.components.rvSlider.SliderTypes.TextSliderView;
import tv.galderel.vod.components.rvSubProfile.SubProfileAdapter;
import tv.galderel.vod.components.rvTVGuide.DataProvider2D;
import tv.galderel.vod.components.rvTVGuide.DataSource;
import tv.galderel.vod.components.rvTVGuide.TVGuideItem;
import tv.galderel.vod.data.CollectionMgr;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.EPGEventMgr;
import tv.galderel.vod.data.models.WebViewData;
import tv.galderel.vod.data.models.api.ApplicationSetting;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Banner;
import tv.galderel.vod.data.models.api.Collection;
import tv.galderel.vod.data.models.api.Device;
import tv.galderel.vod.data.models.api.SubProfile;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.asset.MovieAssetFr;
import tv.galderel.vod.fragments.collection.Steps;
import tv.galderel.vod.fragments.collection.VodCollectionFr;
import tv.galderel.vod.fragments.collection.WebLinkCollectionFr;
import tv.galderel.vod.fragments.collection.tv.TVGuideFr;
import tv.galderel.vod.fragments.menu.SearchFr;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.telkomone.vod.R;

/**
 * The collection parts built by the components in the screens of the started app: endless paged
 * grids, banner taps, in-app links (openUrl), the TV guide's hour row, list rows that are bound
 * again, and the search box's suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionComponentsTest {

    /**
     * Gives the general, asset and web-link grids one page size in a single applySettings call;
     * the value is a string, as settings carry it.
     */
    private static void pageSizes(String size) {
        ArrayList<ApplicationSetting> settings = new ArrayList<>();
        for (String key : new String[]{"page-size", "asset-page-size", "weblink-page-size"}) {
            ApplicationSetting setting = new ApplicationSetting();
            setting.key = key;
            setting.value = size;
            settings.add(setting);
        }
        DisplayMgr.getInstance().applySettings(settings);
    }

    /** Scrolls the screen's list away from and back to its end (in a window too short for a page). */
    private static void scrollToEnd(View screen) {
        CustomNestedScrollView scroll = screen.findViewById(R.id.scrollView);
        // The height is cut to 100 px only when taller, since a tall window would hold a whole
        // page and reaching the end could not be seen; weight 0 is needed so the LinearLayout uses
        // the fixed height instead of sharing the leftover space.
        if (scroll.getHeight() > 100) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scroll.getLayoutParams();
            params.weight = 0;
            params.height = 100;
            scroll.requestLayout();
            waitFor(() -> scroll.getHeight() == 100, 2000);
        }
        // Going to the top first makes the move to the end a real change of position even when the
        // view already sat at the end.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
    }

    /** Scrolls to the end until no page comes any more; returns the item counts seen after each scroll. */
    private static List<Integer> pageThrough(View screen, RecyclerView grid) {
        View loading = screen.findViewById(R.id.loadingPanel);
        List<Integer> counts = new ArrayList<>();
        // Three scrolls; each records the count once the panel hides, or -1 when the panel did not
        // show right after the scroll, meaning no page was asked for.
        for (int i = 0; i < 3; i++) {
            int before = grid.getAdapter().getItemCount();
            scrollToEnd(screen);
            boolean paging = loading.getVisibility() == View.VISIBLE;
            idle(1000);
            // Waiting 1 s on the looper clock must leave the count unchanged, because a page
            // request only goes out after the scroll has settled.
            assertEquals("no request before 1.5 s", before, grid.getAdapter().getItemCount());
            waitFor(() -> loading.getVisibility() != View.VISIBLE, 5000);
            counts.add(paging ? grid.getAdapter().getItemCount() : -1);
        }
        return counts;
    }

    @Test
    public void postersAndWebLinksLoadPageAfterPageAtTheEndUntilTheTotal() throws Exception {
        start(null, null);
        pageSizes("2");
        try {
            // With a page size of 2 the movies grid starts with 2 posters.
            ComponentFactory.getInstance().openUrl("movies");
            View movies = screen(VodCollectionFr.class);
            RecyclerView posters = movies.findViewById(R.id.rvPosterGrid);
            assertEquals(2, posters.getAdapter().getItemCount());
            // a page that fails hides the panel, so the next scroll asks again
            String api = DeodApiClient.getApiBaseUri();
            // The next page request goes to an unreachable base and fails; the real base is put
            // back right after so that the pages below load.
            DeodApiClient.setApiBaseUri("http://localhost:1/");
            scrollToEnd(movies);
            View loading = movies.findViewById(R.id.loadingPanel);
            assertTrue("panel hidden after a failed page", waitFor(() -> loading.getVisibility() != View.VISIBLE, 10000));
            // With pages of 2, the counts run 2 to 4 to 5, the last page holding the one remaining
            // poster.
            DeodApiClient.setApiBaseUri(api);
            // -1: at the total no page is asked for (the panel stays hidden)
            assertEquals(asList(4, 5, -1), pageThrough(movies, posters));

            ComponentFactory.getInstance().openUrl("links");
            View links = screen(WebLinkCollectionFr.class);
            RecyclerView webLinks = links.findViewById(R.id.rvWebLinkGrid);
            // The web links grow from 2 to 3 with one page, and the two later scrolls ask for
            // nothing.
            assertEquals(asList(3, -1, -1), pageThrough(links, webLinks));
        } finally {
            pageSizes("20");
        }
    }

    @Test
    public void bannerTapsOpenTheAssetTheResolvedPageLoginOrBrowser() throws Exception {
        MainActivity activity = start(null, null);
        ComponentFactory factory = ComponentFactory.getInstance();
        factory.openUrl("movies");
        View movies = screen(VodCollectionFr.class);
        View slider = movies.findViewById(R.id.slider);

        // Tapping a slide by its shown text: this one opens asset 104, the "Summer offer" slide
        // opens a web view whose URL ends in "/en/offer".
        click(slider, "Now showing: Glass Harbour");
        screen(MovieAssetFr.class);
        assertEquals(104, DataStore.getInstance().getHomeAsset().id);
        ScreenMgr.getInstance().goBack();
        screen(VodCollectionFr.class);
        click(slider, "Summer offer");
        assertTrue(waitFor(() -> showing(ScreenMgr.Type.WEB_VIEW), 10000));
        assertTrue(((WebViewData) ScreenMgr.getCurrentScreen().data).url.endsWith("/en/offer"));

        Banner banner = new Banner();
        banner.name = "Members";
        // The leading slash and trailing space are stripped from banner.url in place by the click,
        // as the later check for "105" shows.
        banner.url = "/105 ";
        banner.authenticationRequired = true;
        TextSliderView slide = new TextSliderView(activity);
        slide.setBanner(banner);
        factory.onSliderClick(slide);
        // The banner needs a login and nobody is logged in, so LOGIN opens instead of the asset.
        assertTrue(waitFor(() -> showing(ScreenMgr.Type.LOGIN), 10000));
        assertEquals("105", banner.url);

        banner.authenticationRequired = false;
        banner.urlNewPage = true;
        banner.url = "example.org/offer";
        factory.onSliderClick(slide);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.org/offer", browser.getDataString());
    }

    @Test
    public void openUrlOpensTheAssetOfANumberOrTheCollectionOfASlug() throws Exception {
        start(null, null);
        ComponentFactory factory = ComponentFactory.getInstance();
        // The number that starts the last path segment picks the asset, so
        // "movies/102-iron-orchard" opens 102.
        factory.openUrl("movies/102-iron-orchard");
        screen(MovieAssetFr.class);
        assertEquals(102, DataStore.getInstance().getHomeAsset().id);

        factory.openUrl("about");
        assertTrue(waitFor(() -> showing(ScreenMgr.Type.ABOUT), 10000));
        // "packages" opens PACKAGES with the collection whose slug is "all-packages" as its data.
        factory.openUrl("packages");
        assertTrue(waitFor(() -> showing(ScreenMgr.Type.PACKAGES), 10000));
        assertEquals("all-packages", ((Collection) ScreenMgr.getCurrentScreen().data).slug);
        // An "about/..." path opens a web view at the base host plus the language plus the path
        // plus "?ml=true".
        factory.openUrl("about/privacy");
        assertTrue(waitFor(() -> showing(ScreenMgr.Type.WEB_VIEW), 10000));
        assertEquals(DeodApiClient.getBaseHost() + DeodApiClient.getLanguage() + "/about/privacy?ml=true",
                ((WebViewData) ScreenMgr.getCurrentScreen().data).url);

        ScreenMgr.BackStackItem shown = ScreenMgr.getCurrentScreen();
        // An unknown path changes nothing: after a one-second pause the same back-stack item is
        // still on top.
        factory.openUrl("no-such-place");
        waitFor(() -> false, 1000);
        assertEquals(shown, ScreenMgr.getCurrentScreen());
    }

    @Test
    public void tvGuideHourRowHasACellPerHourAfterTheLeadingOne() throws Exception {
        start(null, null);
        CollectionMgr.getInstance().showCollection(DataStore.getInstance().findCollection("tv-guide", "tv-guide"));
        View guide = screen(TVGuideFr.class);
        RecyclerView hours = guide.findViewById(R.id.rvHours);
        List<String> labels = EPGEventMgr.getInstance().getTimelineHours();
        assertTrue(labels.size() > 1);
        // The hour row holds one leading cell and then one per label, so position i shows label
        // i-1; with 24 labels there are 25 cells and position 24 shows label 23.
        assertEquals(labels.size() + 1, hours.getAdapter().getItemCount());
        int last = labels.size();
        // the hours run along the whole timeline above the programmes, each laid out in place
        assertEquals(guide.findViewById(R.id.llPrograms).getWidth(), hours.getWidth());
        // The last cell may be laid out late, so its holder is awaited before its title is read.
        assertTrue(waitFor(() -> hours.findViewHolderForAdapterPosition(last) != null, 3000));
        assertEquals(labels.get(last - 1), ((TextView) hours.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.txtTitle)).getText().toString());

        // A flat index runs through the rows in order: rows of 3 and 2 items, index 4 is row 1, column 1.
        DataSource<TVGuideItem> source = new DataSource<>();
        // A provider with rows of 3 and 2 items, 5 in all; each item's title is "row:column" and
        // it spans column*60 to column*60+60.
        source.setProvider(new DataProvider2D<TVGuideItem>() {
            final int[] lengths = {3, 2};

            @Override
            public TVGuideItem getItemAt(int row, int column) {
                TVGuideItem item = new TVGuideItem(column * 60, column * 60 + 60);
                item.title = row + ":" + column;
                return item;
            }

            @Override
            public int getCount() {
                return 5;
            }

            @Override
            public int getRowCount() {
                return 2;
            }

            @Override
            public int getRowLength(int row) {
                return lengths[row];
            }
        });
        // Index 2 is still in row 0 (indexes 0 to 2), so it is column 2; index 4 is past row 0's
        // three items by one.
        assertEquals("0:2", source.getItem(2).title);
        assertEquals("1:1", source.getItem(4).title);
    }

    /** Lets the main looper's clock run on by the given time, as it does while the user waits. */
    private static void idle(long millis) {
        // Tasks posted with a delay that falls within the span run as the clock passes them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int count(View root, String text) {
        // Counts exact matches among the texts under root, so a button added twice counts 2.
        return Collections.frequency(texts(root), text);
    }

    private static RecyclerView.ViewHolder boundTwice(Activity activity, RecyclerView.Adapter adapter, int position) {
        // The holder is made in a throwaway RecyclerView outside any screen; binding the same
        // position twice is what a recycled row gets, so views added on each bind would show up
        // twice.
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void deviceAndProfileRowsKeepOneSetOfButtonsWhenBoundAgain() throws Exception {
        MainActivity activity = start("demo@demo.example", "demo1234");
        Device device = new Device();
        device.name = "Tablet";
        // what the device list's answer says (metaData.delete) when devices may be removed
        DataStore.getInstance().setAuthenticated(true);
        // After two binds each button label must appear exactly once in the device row.
        View row = boundTwice(activity, new DeviceAdapter(activity, new ArrayList<>(asList(device)), d -> false), 0).itemView;
        assertEquals(1, count(row, t("_Rename_")));
        assertEquals(1, count(row, t("_Remove_")));

        SubProfile profile = new SubProfile();
        profile.id = 7;
        profile.profileName = "Kids";
        // The row checked is at adapter position 1 of a one-profile list, and it must carry each
        // of its three buttons once.
        row = boundTwice(activity, new SubProfileAdapter(activity, new ArrayList<>(asList(profile))), 1).itemView;
        assertEquals(1, count(row, t("_Switch_To_This_")));
        assertEquals(1, count(row, t("_Edit_")));
        assertEquals(1, count(row, t("_Parental_Control_")));
    }

    @Test
    public void searchSuggestionsWaitForAPauseInTyping() throws Exception {
        start(null, null);
        ScreenMgr.getInstance().showScreen(ScreenMgr.Type.SEARCH, null, false);
        View search = screen(SearchFr.class);
        DelayAutoCompleteTextView input = search.findViewById(R.id.et_book_title);
        View indicator = search.findViewById(R.id.pb_loading_indicator);
        input.requestFocus();
        input.setText("Iron");
        Steps.readable(input);
        idle(500);
        // Half a second after the first text the loading indicator already shows, before any
        // suggestion is asked for.
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Changing the text again restarts the wait, so "Iron" is never searched.
        input.setText("Tide");
        // 1.1 s after the first key, 0.6 s after the last: still nothing asked for.
        idle(600);
        assertEquals(0, input.getAdapter().getCount());
        // The suggestions come after the pause, from the server.
        assertTrue(waitFor(() -> input.getAdapter().getCount() > 0, 10000));
        // "tide" is in the title of 101 and the summary of 2112; only "iron" would find 102
        assertEquals(2, input.getAdapter().getCount());
        assertEquals("The Long Tide", ((Asset) input.getAdapter().getItem(0)).name);
        // With the answer in, the indicator is hidden again.
        assertEquals(View.GONE, indicator.getVisibility());
    }
}
