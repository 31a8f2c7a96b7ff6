package tv.galderel.vod.mediaplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galderel.vod.AppTestSupport.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tv.galderel.vod.AppTestSupport;
import tv.galderel.vod.MainActivity;
import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.fragments.ScreenMgr;
import tv.galderel.vod.mediaplayer.playback.LocalPlayback;
import tv.galderel.vod.mediaplayer.playback.PlaybackManager;

/** The started app with its MediaService, logged in as demo, for the player tests. */
public final class MediaTestSupport {
    private MediaTestSupport() {
    }

    /** The MediaService the app's media browsers are bound to. */
    public static MediaService service;

    /**
     * Starts the app logged in as demo@demo.example, with MediaService bound as Android binds it for
     * MainActivity's media browser, and waits until MainActivity holds its media controller.
     */
    public static MainActivity startApp() throws Exception {
        AppTestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        // A new process has neither the Cast context nor the media router of an earlier one (and
        // Robolectric clears the framework router under them between tests).
        ReflectionHelpers.setStaticField(CastContext.class, "instance", null);
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        service = Robolectric.buildService(MediaService.class).create().get();
        // Set for its intent: Robolectric hands a binder set without one to every binding.
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(new ComponentName(app, MediaService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, browse.getComponent(), service.onBind(browse));
        // The player singletons live as long as the JVM: give the local player back to the manager
        // (another test may have listened to it itself).
        LocalPlayback.getInstance().setCallback(PlaybackManager.getInstance());

        MainActivity activity = AppTestSupport.startApp();
        AuthMgr.getInstance().login(activity.getWindow().getDecorView(), "demo@demo.example", "demo1234");
        assertTrue("logged in", waitFor(AuthMgr::isLoggedIn, 15000));
        assertTrue("home after login", waitFor(() -> ScreenMgr.getCurrentScreen() != null
                && ScreenMgr.getCurrentScreen().type == ScreenMgr.Type.HOME, 30000));
        assertTrue("media controller", waitFor(() -> MediaControllerCompat.getMediaController(activity) != null, 5000));
        return activity;
    }

    public static Asset asset(int id) {
        return DeodApiClient.getApiInterface().getAsset(id, null, null, null, null).toBlocking().first().result;
    }

    public static ArrayList<Asset> children(int id) {
        return DeodApiClient.getApiInterface().getChildsOfAsset(id).toBlocking().first().result;
    }

    /** The host's MediaPlayer plays nothing: Robolectric's needs the length of each file it opens. */
    public static void mediaLength(String url, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }
}
