/*
 * Drives the TV screens end to end in Robolectric. Each test starts on HOME through Steps.home,
 * reaches a screen through the navigation tree, the menu or NavAssetMgr, then acts on it with the
 * Steps and ScreenDriver helpers and asserts on the texts shown. After every step the expected
 * ScreenMgr type is checked with screen(), so a tap that opens the wrong screen fails at once.
 * Changes sent to the backend are confirmed through Steps.server, which polls a GET for up to 5 s
 * with the logged-in user's token, so those tests call AuthMgrTest.signUp first.
 */
package tv.galderel.vod.fragments.collection.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.galderel.vod.AppTestSupport.texts;
import static tv.galderel.vod.AppTestSupport.waitFor;
import static tv.galderel.vod.fragments.account.ScreenDriver.openMenu;
import static tv.galderel.vod.fragments.account.ScreenDriver.row;
import static tv.galderel.vod.fragments.account.ScreenDriver.screen;
import static tv.galderel.vod.fragments.account.ScreenDriver.touch;
import static tv.galderel.vod.fragments.collection.Steps.api;
import static tv.galderel.vod.fragments.collection.Steps.server;
import static tv.galderel.vod.fragments.collection.Steps.click;
import static tv.galderel.vod.fragments.collection.Steps.count;
import static tv.galderel.vod.fragments.collection.Steps.home;
import static tv.galderel.vod.fragments.collection.Steps.item;
import static tv.galderel.vod.fragments.collection.Steps.open;
import static tv.galderel.vod.fragments.collection.Steps.tap;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgrTest;
import tv.galderel.vod.components.customViews.DialogTVDropDownOptions;
import tv.galderel.vod.data.NavAssetMgr;
import tv.galderel.vod.fragments.ScreenMgr.Type;
import tv.telkomone.vod.R;

/**
 * The TV screens from the app's start against the backend replacement: the channel list, now/next
 * and the guide with their genre filter, a channel's and a program's detail (record, reminder) and the
 * reminders list.
 */
@RunWith(RobolectricTestRunner.class)
public class TvScreensTest {


    /**
     * The list starts with all four channels. Picking Kids leaves the genre heading and the one
     * kids channel, and All Channels brings the count back to 4. The channels reference is taken
     * before filtering and read again afterwards, so the same RecyclerView must still be on the
     * screen.
     */
    @Test
    public void channelListFiltersByGenre() throws Exception {
        home(null, null);
        View tv = open("live-tv", Type.TV_COLLECTION);
        assertEquals(Arrays.asList("Galderel One", "Galderel Kids", "Galderel Sport", "Galderel Radio"), texts(tv));
        RecyclerView channels = tv.findViewById(R.id.rvLiveTv);
        click(tv.findViewById(R.id.txtDropdown));
        // On the channel list the dropdown opens the genre filter directly, as its own screen. Its
        // first text is the FILTER heading, followed by the genres in order.
        View genres = screen(Type.GENRE_FILTER);
        assertEquals(Arrays.asList("FILTER", "All Channels", "News", "Kids", "Sport", "Music"), texts(genres));
        tap(genres, "Kids");
        // The return to TV_COLLECTION is checked before polling, because the filtered list arrives
        // asynchronously; waitFor allows up to 10 s.
        screen(Type.TV_COLLECTION);
        assertTrue("kids only", waitFor(() -> texts(tv).equals(Arrays.asList("Kids", "Galderel Kids")), 10000));

        click(tv.findViewById(R.id.txtDropdown));
        tap(screen(Type.GENRE_FILTER), "All Channels");
        screen(Type.TV_COLLECTION);
        assertTrue("all again", waitFor(() -> count(channels) == 4, 10000));
    }

    @Test
    public void nowNextAndGuideShowTheProgrammes() throws Exception {
        MainActivity activity = home(null, null);
        // from the menu's TV listings, whose rows' titles open the collections
        touch(row(openMenu(activity).findViewById(R.id.rvCommon), "TV LISTINGS"));
        // The TV listings collection shows its children by title, and tapping a title opens that
        // child collection.
        tap(screen(Type.GENERIC_COLLECTION), "Now & Next");
        View nowNext = screen(Type.TV_NOW_NEXT);
        RecyclerView rows = nowNext.findViewById(R.id.rvLiveTv);
        // The now/next list holds one row per channel, 4 here.
        assertTrue(waitFor(() -> count(rows) == 4, 5000));
        // the programme on now, with the minutes left, and the next one
        List<String> radio = texts(item(rows, 3));
        assertEquals(radio.toString(), 4, radio.size());
        assertTrue(radio.get(1).endsWith("Min left"));

        // Back returns to the listings collection, and the guide is opened from there.
        activity.onBackPressed();
        tap(screen(Type.GENERIC_COLLECTION), "TV Guide");
        View guide = screen(Type.TV_GUIDE);
        assertTrue(texts(guide).containsAll(Arrays.asList("Today", "Tomorrow", "Cartoon Club", "Jazz Hour")));
        ViewGroup programs = guide.findViewById(R.id.llPrograms);
        // The guide adds one child to llPrograms per channel, 4 here. The first channel's row must
        // hold more than ten programme views.
        assertEquals(4, programs.getChildCount());
        assertTrue(((ViewGroup) programs.getChildAt(0)).getChildCount() > 10);
    }

    /**
     * In the guide and in now/next, the genre filter is reached through the options dropdown's
     * Filter Channels entry, unlike on the channel list.
     */
    @Test
    public void guideAndNowNextFilterByGenre() throws Exception {
        MainActivity activity = home(null, null);
        touch(row(openMenu(activity).findViewById(R.id.rvCommon), "TV LISTINGS"));
        tap(screen(Type.GENERIC_COLLECTION), "TV Guide");
        filterChannels(screen(Type.TV_GUIDE), "Kids");
        // screen() is called inside the lambda, so each poll reads whichever guide view is current
        // after the filter redraws it.
        assertTrue("kids only", waitFor(() -> ((ViewGroup) screen(Type.TV_GUIDE).findViewById(R.id.llPrograms)).getChildCount() == 1
                && texts(screen(Type.TV_GUIDE)).containsAll(Arrays.asList("Kids", "Cartoon Club")), 10000));

        activity.onBackPressed();
        tap(screen(Type.GENERIC_COLLECTION), "Now & Next");
        filterChannels(screen(Type.TV_NOW_NEXT), "Music");
        assertTrue("music only", waitFor(() -> count(screen(Type.TV_NOW_NEXT).findViewById(R.id.rvLiveTv)) == 1
                && texts(screen(Type.TV_NOW_NEXT)).contains("Music"), 10000));
        // The single music row must name one of the two programmes, and either one passes.
        List<String> radio = texts(item(screen(Type.TV_NOW_NEXT).findViewById(R.id.rvLiveTv), 0));
        assertTrue(radio.toString(), radio.contains("Morning Show") || radio.contains("Jazz Hour"));
    }

    /** Picks the genre in the options' Filter Channels of the guide or now/next. */
    private static void filterChannels(View screen, String genre) {
        // The options dialog is a singleton that appears after the dropdown is clicked, so it is
        // awaited before its dialog is read. Its decor view is searched because the dialog's views
        // are not under the screen's view.
        click(screen.findViewById(R.id.txtDropdown));
        assertTrue(waitFor(() -> DialogTVDropDownOptions.getInstance().getDialog() != null, 3000));
        tap(DialogTVDropDownOptions.getInstance().getDialog().getWindow().getDecorView(), "Filter Channels");
        tap(screen(Type.GENRE_FILTER), genre);
    }

    /**
     * Opens asset 401 directly and expects its channel detail screen. Share starts an intent whose
     * link is the EXTRA_TEXT of the intent wrapped under EXTRA_INTENT, and that link ends in the
     * asset's id and slug.
     */
    @Test
    public void channelDetailSharesAndAddsToFavourites() throws Exception {
        MainActivity activity = home(null, null);
        AuthMgrTest.signUp(activity);
        NavAssetMgr.getInstance().openAssetWithFlag(401, null, true);
        View channel = screen(Type.TV_CHANNEL);
        assertTrue(texts(channel).containsAll(Arrays.asList("Galderel One", "News and films around the clock.")));
        tap(channel, "Share");
        Intent share = Shadows.shadowOf(activity).getNextStartedActivity();
        String link = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.endsWith("/search/401/galderel-one"));
        tap(channel, "Add To My Favorites");
        // The favourite is confirmed on the backend when the asset's id appears in the favorites
        // container's JSON.
        assertTrue(server("me/containers/favorites", "\"id\":401"));
    }

    @Test
    public void programDetailSetsReminderAndRecording() throws Exception {
        MainActivity activity = home(null, null);
        AuthMgrTest.signUp(activity);
        View guide = open("tv-guide", Type.TV_GUIDE);
        // The first child of llPrograms is the first channel's row. Its last child, the last
        // programme view in that row, is clicked to open the programme's detail.
        ViewGroup row = (ViewGroup) ((ViewGroup) guide.findViewById(R.id.llPrograms)).getChildAt(0);
        click(row.getChildAt(row.getChildCount() - 1));
        View program = screen(Type.TV_PROGRAM);
        // On the programme screen the second text is the channel name and the third is the
        // programme title. That title is then looked for in the server's reminders and recordings
        // and in the reminders list.
        String title = texts(program).get(2);
        assertEquals("Galderel One", texts(program).get(1));
        tap(program, "Set Reminder");
        // Each button changes its label once its change succeeds: Set Reminder becomes Remove
        // Reminder, and Add Recording becomes Remove Recording.
        assertTrue(waitFor(() -> texts(program).contains("Remove Reminder"), 5000));
        assertTrue(server("me/reminders", title));
        tap(program, "Add Recording");
        assertTrue(waitFor(() -> texts(program).contains("Remove Recording"), 5000));
        assertTrue(server("me/recordings", title));

        // Back returns to the guide view still held in guide. Its dropdown now offers the
        // Reminders entry, which must list the title.
        activity.onBackPressed();
        screen(Type.TV_GUIDE);
        click(guide.findViewById(R.id.txtDropdown));
        assertTrue(waitFor(() -> DialogTVDropDownOptions.getInstance().getDialog() != null, 3000));
        tap(DialogTVDropDownOptions.getInstance().getDialog().getWindow().getDecorView(), "Reminders");
        assertTrue(texts(screen(Type.TV_PROGRAM_REMINDERS)).contains(title));
    }
}
