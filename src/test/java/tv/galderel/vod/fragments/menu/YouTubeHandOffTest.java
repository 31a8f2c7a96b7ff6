/*
 * Checks that a video with the "youtube" identifier is handed to an outside YouTube player through
 * an ACTION_VIEW intent. Helper.watchOnline is called on a bare Robolectric activity, and the
 * started intent is read from the activity's shadow.
 */
package tv.galderel.vod.fragments.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.utilities.Helper;

/** A YouTube video is handed to the YouTube player app (its stand-in's intent), not the app's player. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeHandOffTest {

    @Test
    public void youTubeVideoStartsThePlayerWithTheIdAfterTheLastSlash() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AssetVideo video = new AssetVideo();
        video.identifier = "youtube";
        video.streamUrl = "";
        Helper.watchOnline(video, activity);
        assertNull("no url, nothing started", shadowOf(activity).getNextStartedActivity());

        video.streamUrl = "https://youtu.be/clip/AbC-12_x";
        Helper.watchOnline(video, activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("vnd.youtube:AbC-12_x", started.getDataString());
        assertTrue(started.getBooleanExtra("autoplay", false));
    }
}
