/*
 * Walks from HOME into each kind of collection screen and checks what it lists and where its items
 * lead: the movie grid and its genre filter, vod-info, web-link, generic and tabbed collections,
 * and the race archives with their filter overlay. Each test reaches HOME through Steps.home and
 * opens collections by slug with Steps.open, waiting with ScreenDriver.screen and waitFor because
 * loading runs asynchronously. The race test turns on Robolectric's real spinner selection so that
 * setSelection fires selection listeners; the @After method clears that property after every test.
 * The filter helper at the end waits until the filter overlay is resumed before any of its views
 * are used.
 */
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
import static tv.galderel.vod.fragments.collection.Steps.open;
import static tv.galderel.vod.fragments.collection.Steps.readable;
import static tv.galderel.vod.fragments.collection.Steps.tap;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.material.tabs.TabLayout;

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

    /**
     * Runs after every test, including failed ones, so the spinner property set by the race test
     * never carries into another test.
     */
    @After
    public void spinnersAsOnDevices() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void homeShowsTheRootCollectionsAndMoviesFilterByGenre() throws Exception {
        home(null, null);
        assertTrue(texts(screen(Type.HOME)).containsAll(Arrays.asList("Rent or buy", "In your packages", "Race calendar")));

        View movies = open("movies", Type.VOD_COLLECTION);
        assertTrue(texts(movies).containsAll(Arrays.asList("Now showing: Glass Harbour", "Summer offer")));
        RecyclerView grid = movies.findViewById(R.id.rvPosterGrid);
        // The grid starts with five movies; choosing Drama on the genre screen must bring it down
        // to two, and the button text must then show the genre.
        assertTrue(waitFor(() -> count(grid) == 5, 5000));
        tap(movies, "All genres");
        View genres = screen(Type.GENRE_FILTER);
        assertEquals(Arrays.asList("FILTER", "All Genres", "Drama", "Action", "Comedy", "Kids"), texts(genres));
        tap(genres, "Drama");
        screen(Type.VOD_COLLECTION);
        assertTrue("drama only", waitFor(() -> count(grid) == 2, 10000));
        assertTrue(texts(movies).contains("Drama"));

        // The second item of the filtered grid must open the movie with id 104.
        touch(item(grid, 1));
        readable(screen(Type.MOVIE_DETAILS));
        assertEquals(104, (int) ScreenMgr.getCurrentScreen().assetId);
    }

    @Test
    public void genericVodInfoWebLinkAndTabbedCollections() throws Exception {
        MainActivity activity = home(null, null);
        View music = open("music", Type.VOD_INFO_COLLECTION);
        assertTrue(waitFor(() -> texts(music).containsAll(Arrays.asList("Blue Hour Sessions", "Coastline")), 5000));

        View links = open("links", Type.WEBLINK_COLLECTION);
        assertTrue(texts(links).containsAll(Arrays.asList("Programme guide (web)", "Help centre", "Galderel blog")));
        tap(links, "Help centre");
        View page = screen(Type.WEB_VIEW);
        // The shadow records the last URL the WebView was asked to load; only its path ending is
        // checked, so the host part does not matter.
        String url = Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/en/help"));

        View sport = open("sport", Type.GENERIC_COLLECTION);
        assertTrue(texts(sport).containsAll(Arrays.asList("SPORT", "Race events", "Race calendar")));
        RecyclerView events = sport.findViewById(R.id.rvPosterGrid);
        touch(item(events, 0));
        // A poster in the generic collection opens a bottom sheet fragment, not a new screen, so
        // the test looks it up by tag and waits for its text.
        assertTrue("asset sheet", waitFor(() -> {
            Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("assetDetailBottomSheet");
            return sheet != null && sheet.getView() != null && texts(sheet.getView()).contains("Summer Cup");
        }, 5000));

        // a collection's children as tabs, one page each
        DataStore store = DataStore.getInstance();
        // The tabbed collection is shown directly as a sub-screen for the sport collection, which
        // has two children and so two tabs.
        ScreenMgr.getInstance().showSubScreen(TabCollectionFr.newInstance(store.findCollectionBySlug(store.getRootCollection(), "sport")));
        String tag = TabCollectionFr.class.getCanonicalName();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).isResumed(), 5000));
        View tabs = activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
        assertTrue(waitFor(() -> texts(tabs).containsAll(Arrays.asList("Race events", "Race calendar")), 5000));
        assertEquals(2, ((TabLayout) tabs.findViewById(R.id.tabLayout)).getTabCount());
    }

    @Test
    public void raceArchivesFilterByDateAndVenue() throws Exception {
        // Robolectric's real spinner selection makes setSelection call the listeners, which the
        // venue and location filters below rely on.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        MainActivity activity = home(null, null);
        // the race calendar drawn inline on HOME: its title opens it
        readable(screen(Type.HOME));
        tap(screen(Type.HOME), "Race calendar");
        View archives = screen(Type.RACE_ARCHIVES_COLLECTION);
        // Race days are computed in UTC and formatted in English so they match the archive labels;
        // with today being 10 June, the newer day reads "Sun 9 Jun" and the older "Sat 8 Jun",
        // followed by the year.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH);
        LocalDate day1 = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        String newer = format.format(day1);
        String older = format.format(day1.minusDays(1));
        assertTrue(texts(archives).containsAll(Arrays.asList(newer, older)));

        // from the newer race day on
        tap(archives, "Filter");
        View view = filter(activity).getView();
        view.findViewById(R.id.rlBeginDate).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing(), 3000));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so the month value is reduced by one.
        picker.updateDate(day1.getYear(), day1.getMonthValue() - 1, day1.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View beginDate = view.findViewById(R.id.txtBeginDate);
        // Waits until the picked date appears in the begin-date field, meaning the picker's result
        // has reached the filter.
        assertTrue("date picked", waitFor(() -> !texts(beginDate).isEmpty(), 3000));
        readable(view);
        tap(view, "APPLY");
        assertTrue(waitFor(() -> texts(archives).contains(newer) && !texts(archives).contains(older), 10000));

        // and at Ascot only, whose race was on the older day
        tap(archives, texts(archives).get(1));
        view = filter(activity).getView();
        Spinner venues = view.findViewById(R.id.spinnerVenues);
        // Index 3 of the venue adapter must be Ascot before it is selected.
        assertEquals("Ascot", venues.getAdapter().getItem(3));
        venues.setSelection(3);
        waitFor(() -> false, 300);
        tap(view, "APPLY");
        // The begin-date filter from the newer day is still active, and Ascot's race was on the
        // older day, so no race matches; the second text then carries the venue's short label.
        assertTrue(waitFor(() -> texts(archives).contains("No results found."), 10000));
        assertTrue(texts(archives).get(1), texts(archives).get(1).contains("ASC"));

        tap(archives, texts(archives).get(1));
        // CLEAR drops every filter, so both race days are listed again.
        tap(filter(activity).getView(), "CLEAR");
        assertTrue(waitFor(() -> texts(archives).containsAll(Arrays.asList(newer, older)), 10000));

        // SA races only: the newer day's races ran in South Africa, Ascot's did not
        tap(archives, texts(archives).get(1));
        view = filter(activity).getView();
        ((Spinner) view.findViewById(R.id.spinnerLocations)).setSelection(1);
        Spinner saVenues = view.findViewById(R.id.spinnerVenues);
        assertTrue(waitFor(() -> saVenues.getAdapter().getCount() == 3, 3000));
        tap(view, "APPLY");
        assertTrue("SA races only", waitFor(() -> texts(archives).contains(newer) && !texts(archives).contains(older), 10000));
    }
    /**
     * Waits until the filter overlay fragment is resumed with a view, then pauses 200 ms so its
     * views are ready before being tapped.
     */
    private static RaceArchivesFilterFr filter(MainActivity activity) {
        assertTrue("filter shown", waitFor(() -> {
            RaceArchivesFilterFr fr = (RaceArchivesFilterFr) activity.getSupportFragmentManager().findFragmentByTag(RaceArchivesFilterFr.class.getCanonicalName());
            return fr != null && fr.getView() != null && fr.isResumed();
        }, 5000));
        waitFor(() -> false, 200);
        return (RaceArchivesFilterFr) activity.getSupportFragmentManager().findFragmentByTag(RaceArchivesFilterFr.class.getCanonicalName());
    }
}
