/*
 * Opens asset detail screens by id through NavAssetMgr.loadAsset and checks what the resulting
 * screen shows: its texts, its related and episode lists, its season tabs, and the actions share,
 * favourites, playlist and subscribe. Each test first reaches HOME through Steps.home, then uses
 * ScreenDriver.screen to wait for a screen and Steps helpers to tap by label, count list items and
 * query the backend. Screens replace one another, so each opened view is checked before the next
 * asset is loaded.
 */
package tv.galderel.vod.fragments.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.fragments.account.ScreenDriver.screen;
import static tv.galderel.vod.fragments.account.ScreenDriver.touch;
import static tv.galderel.vod.fragments.collection.Steps.answer;
import static tv.galderel.vod.fragments.collection.Steps.api;
import static tv.galderel.vod.fragments.collection.Steps.server;
import static tv.galderel.vod.fragments.collection.Steps.count;
import static tv.galderel.vod.fragments.collection.Steps.home;
import static tv.galderel.vod.fragments.collection.Steps.item;
import static tv.galderel.vod.fragments.collection.Steps.lists;
import static tv.galderel.vod.fragments.collection.Steps.tap;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgrTest;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.fragments.ScreenMgr.Type;
import tv.telkomone.vod.R;

/**
 * The asset detail screens from the app's start against the backend replacement: movie, episode,
 * race, music, show and race event with their season tabs, a season's episode list; share, add to
 * favourites and to a playlist, related items.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetScreensTest {

    /**
     * Loads the asset and waits for the screen type expected for it; the back stack's current
     * entry must then carry the same asset id, so a wrong screen or id fails here.
     */
    private static View openAsset(int id, Type type) {
        NavAssetMgr.getInstance().loadAsset(id);
        View view = screen(type);
        assertEquals(id, (int) ScreenMgr.getCurrentScreen().assetId);
        return view;
    }


    @Test
    public void movieShowsItsDetailsSharesAndOpensRelated() throws Exception {
        MainActivity activity = home(null, null);
        // The listed labels must all appear somewhere among the screen's texts; order is not
        // checked.
        View movie = openAsset(101, Type.MOVIE_DETAILS);
        assertTrue(texts(movie).containsAll(Arrays.asList("The Long Tide", "2019 . 97 Min", "Director", "Ana Ruiz", "Actors",
                "Tom Hale", "Mia Chen", "Drama", "Login", "Storyline", "PG", "More like this")));
        tap(movie, "Share");
        // The share action starts an activity whose intent wraps another intent in EXTRA_INTENT,
        // and the link is read from that inner intent's EXTRA_TEXT.
        Intent share = Shadows.shadowOf(activity).getNextStartedActivity();
        String link = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.endsWith("/search/101/the-long-tide"));

        // The related list is taken to be the last list on the screen, and it must hold exactly
        // one item.
        RecyclerView related = lists(movie).get(lists(movie).size() - 1);
        assertEquals(1, count(related));
        touch(item(related, 0));
        // Touching the related item must move the current screen to asset 104 within ten seconds;
        // its Login button then leads to LOGIN because no one is logged in.
        assertTrue(waitFor(() -> Integer.valueOf(104).equals(ScreenMgr.getCurrentScreen().assetId), 10000));
        tap(screen(Type.MOVIE_DETAILS), "Login");
        screen(Type.LOGIN);
    }

    @Test
    public void movieAddsToFavouritesAndToANewPlaylistAndSubscribes() throws Exception {
        MainActivity activity = home(null, null);
        // Signs up a user first, because favourites and playlists belong to a logged-in user.
        AuthMgrTest.signUp(activity);
        View movie = openAsset(101, Type.MOVIE_DETAILS);
        tap(movie, "Add To My Favorites");
        // The backend must now list asset 101 among the user's favourites.
        assertTrue(server("me/containers/favorites", "\"id\":101"));

        tap(movie, "Add To My Playlist");
        View add = screen(Type.ADD_TO_MY_PLAYLIST);
        RecyclerView playlists = add.findViewById(R.id.rvContainer);
        // With no playlists yet, the screen shows only its title and the create row, so item 0 is
        // the create row; answering the prompt adds a second row, which is then touched to add the
        // movie.
        assertEquals(Arrays.asList("MY PLAYLISTS", "Create Playlist"), texts(add));
        touch(item(playlists, 0));
        answer("Road trip");
        assertTrue(waitFor(() -> count(playlists) == 2, 5000));
        touch(item(playlists, 1));
        screen(Type.MOVIE_DETAILS);
        assertTrue(server("me/playlists", "\"title\":\"Road trip\""));
        // The new playlist's summary must count the one added movie.
        assertTrue(api("me/playlists").contains("\"summaryShort\":\"1 items\""));

        // not in a package of the user: subscribe opens all packages (not the last TV collection)
        tap(movie, "Subscribe Now");
        assertTrue(texts(screen(Type.PACKAGES)).contains("All packages"));
    }

    @Test
    public void episodeRaceAndMusicDetails() throws Exception {
        home(null, null);
        // Both ids open EPISODE_DETAILS: one is an episode and the other a race with its results,
        // which share that screen type.
        assertTrue(texts(openAsset(2111, Type.EPISODE_DETAILS)).containsAll(Arrays.asList("Arrival", "25 Min", "A newcomer arrives on the last ferry.")));
        assertTrue(texts(openAsset(5111, Type.EPISODE_DETAILS)).containsAll(Arrays.asList("Race 1 - Sprint", "Race results", "Storm Runner", "Blue Comet", "Night Owl")));
        assertTrue(texts(openAsset(301, Type.MUSIC_DETAILS)).containsAll(Arrays.asList("Blue Hour Sessions", "2020 . 40 Min", "Artist", "Nora Bell Trio", "Jazz", "More like this")));
    }

    @Test
    public void showAndRaceEventHaveSeasonTabsAndSeasonsListEpisodes() throws Exception {
        home(null, null);
        View show = openAsset(201, Type.SHOW_DETAILS);
        // Two seasons give two tabs; touching the second episode row of the first season must open
        // asset 2112.
        assertEquals(2, ((TabLayout) show.findViewById(R.id.tabLayout)).getTabCount());
        assertTrue(texts(show).containsAll(Arrays.asList("Harbour Lights", "Season 1", "Season 2", "Arrival", "Low Water", "Return")));
        touch(item(show.findViewById(R.id.rvCommon), 1));
        assertTrue(waitFor(() -> Integer.valueOf(2112).equals(ScreenMgr.getCurrentScreen().assetId), 10000));

        assertTrue(texts(openAsset(501, Type.SHOW_DETAILS)).containsAll(Arrays.asList("Summer Cup", "Day 1", "Day 2", "Race 1 - Cup")));

        // Opening the season by id shows its own episode list with two items and their S1 E1 and
        // S1 E2 labels.
        View season = openAsset(211, Type.SEASON);
        assertTrue(texts(season).containsAll(Arrays.asList("Season 1", "The first season.", "Arrival", "S1 E1", "Low Water", "S1 E2")));
        assertEquals(2, count(season.findViewById(R.id.rvEpisode)));
    }
}
