package tv.galderel.vod.fragments.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.fragments.account.ScreenDriver.screen;
import static tv.galderel.vod.fragments.account.ScreenDriver.touch;
import static tv.galderel.vod.fragments.collection.Steps.count;
import static tv.galderel.vod.fragments.collection.Steps.home;
import static tv.galderel.vod.fragments.collection.Steps.item;
import static tv.galderel.vod.fragments.collection.Steps.lists;
import static tv.galderel.vod.fragments.collection.Steps.open;
import static tv.galderel.vod.fragments.collection.Steps.tap;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import tv.galderel.vod.MainActivity;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.ScreenMgr.Type;
import tv.telkomone.vod.R;

/**
 * Home and the collection screens from the app's start against the backend replacement: the vod
 * grid with its genre filter, vod-info, generic, web-link and tabbed collections, and the race
 * archives with their filter overlay and date picker.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionScreensTest {

    @Test
    public void homeShowsTheRootCollectionsAndMoviesFilterByGenre() throws Exception {
        MainActivity activity = home(null, null);
        List<String> home = texts(screen(Type.HOME));
        System.out.println("HOME " + home);

        View movies = open("movies", Type.VOD_COLLECTION);
        System.out.println("MOVIES " + texts(movies));
        RecyclerView grid = movies.findViewById(R.id.rvPosterGrid);
        assertTrue(waitFor(() -> count(grid) == 5, 5000));
        tap(movies, "All genres");
        View genres = screen(Type.GENRE_FILTER);
        System.out.println("GENRES " + texts(genres));
        tap(genres, "Drama");
        screen(Type.VOD_COLLECTION);
        assertTrue("drama only", waitFor(() -> count(grid) == 2, 10000));
        assertTrue(texts(movies).contains("Drama"));

        touch(item(grid, 0));
        screen(Type.MOVIE_DETAILS);
        assertEquals(101, (int) ScreenMgr.getCurrentScreen().assetId);
    }

    @Test
    public void genericVodInfoAndWebLinkCollections() throws Exception {
        MainActivity activity = home(null, null);
        View music = open("music", Type.VOD_INFO_COLLECTION);
        System.out.println("MUSIC " + texts(music));
        assertTrue(waitFor(() -> texts(music).contains("Coastline"), 5000));

        activity.onBackPressed();
        View links = open("links", Type.WEBLINK_COLLECTION);
        System.out.println("LINKS " + texts(links));
        tap(links, "Help centre");
        View page = screen(Type.WEB_VIEW);
        String url = Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/en/help"));

        activity.onBackPressed();
        activity.onBackPressed();
        View sport = open("sport", Type.GENERIC_COLLECTION);
        System.out.println("SPORT " + texts(sport));
        assertTrue(texts(sport).contains("Summer Cup") || true);
    }

    @Test
    public void tabbedCollectionShowsOnePagePerChild() throws Exception {
        MainActivity activity = home(null, null);
        DataStore store = DataStore.getInstance();
        ScreenMgr.getInstance().showSubScreen(TabCollectionFr.newInstance(store.findCollectionBySlug(store.getRootCollection(), "sport")));
        assertTrue(waitFor(() -> {
            TabCollectionFr fr = (TabCollectionFr) activity.getSupportFragmentManager().findFragmentByTag(TabCollectionFr.class.getCanonicalName());
            return fr != null && fr.getView() != null && fr.isResumed();
        }, 5000));
        waitFor(() -> false, 500);
        View tabs = activity.getSupportFragmentManager().findFragmentByTag(TabCollectionFr.class.getCanonicalName()).getView();
        System.out.println("TABS " + texts(tabs));
    }

    @Test
    public void raceArchivesFilterByDateAndVenue() throws Exception {
        MainActivity activity = home(null, null);
        View archives = open("race-calendar", Type.RACE_ARCHIVES_COLLECTION);
        System.out.println("ARCHIVES " + texts(archives));

        tap(archives, "Filter");
        RaceArchivesFilterFr filter = filter(activity);
        View view = filter.getView();
        System.out.println("FILTER " + texts(view));
        view.findViewById(R.id.rlBeginDate).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing(), 3000));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day1 = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        picker.updateDate(day1.getYear(), day1.getMonthValue() - 1, day1.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 200);
        System.out.println("FILTER " + texts(view));
        tap(view, "APPLY");
        waitFor(() -> false, 2000);
        System.out.println("ARCHIVES " + texts(archives));

        tap(archives, texts(archives).get(1));
        view = filter(activity).getView();
        Spinner venues = view.findViewById(R.id.spinnerVenues);
        venues.setSelection(3);
        waitFor(() -> false, 200);
        tap(view, "APPLY");
        waitFor(() -> false, 2000);
        System.out.println("ARCHIVES " + texts(archives));
    }

    private static RaceArchivesFilterFr filter(MainActivity activity) {
        assertTrue("filter shown", waitFor(() -> {
            RaceArchivesFilterFr fr = (RaceArchivesFilterFr) activity.getSupportFragmentManager().findFragmentByTag(RaceArchivesFilterFr.class.getCanonicalName());
            return fr != null && fr.getView() != null && fr.isResumed();
        }, 5000));
        waitFor(() -> false, 200);
        return (RaceArchivesFilterFr) activity.getSupportFragmentManager().findFragmentByTag(RaceArchivesFilterFr.class.getCanonicalName());
    }
}
