package tv.galderel.vod.mediaplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.galderel.vod.AppTestSupport.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
        service = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        // The player singletons live as long as the JVM: give the local player back to the manager
        // (another test may have listened to it itself).
        LocalPlayback.getInstance().setCallback(PlaybackManager.getInstance());

        MainActivity activity = AppTestSupport.startApp();
        AuthMgr.getInstance().login(activity.getWindow().getDecorView(), "demo@demo.example", "demo1234");
        assertTrue("logged in", waitFor(AuthMgr::isLoggedIn, 15000));
        assertTrue("home after login", waitFor(() -> ScreenMgr.getCurrentScreen() != null
                && ScreenMgr.getCurrentScreen().type == ScreenMgr.Type.HOME, 30000));
        boolean c = waitFor(() -> MediaControllerCompat.getMediaController(activity) != null, 5000);
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mediaBrowser");
        f.setAccessible(true);
        android.support.v4.media.MediaBrowserCompat b = (android.support.v4.media.MediaBrowserCompat) f.get(activity);
        System.out.println("XX controller " + c + " browser connected " + b.isConnected() + " bound " + shadowOf(app).getBoundServiceConnections());
        Object impl = field(b, "mImpl");
        dump("impl", impl);
        Object fwk = field(impl, "mBrowserObj");
        dump("fwk", fwk);
        Object simpl = field(service, "mImpl");
        dump("simpl", simpl);
        Object sfwk = field(simpl, "mServiceObj");
        dump("sfwk", sfwk);
        b.disconnect();
        b.connect();
        c = waitFor(() -> MediaControllerCompat.getMediaController(activity) != null, 5000);
        System.out.println("XX controller2 " + c + " browser connected " + b.isConnected() + " bound " + shadowOf(app).getBoundServiceConnections());
        return activity;
    }

    static void dump(String label, Object o) {
        StringBuilder sb = new StringBuilder("XX " + label + " " + (o == null ? null : o.getClass()) + ":");
        for (Class<?> c = o == null ? null : o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                try { f.setAccessible(true); Object v = f.get(o); sb.append(" ").append(f.getName()).append("=").append(String.valueOf(v).length() > 150 ? String.valueOf(v).substring(0, 150) : v); } catch (Exception e) { sb.append(" ").append(f.getName()).append("=?"); }
            }
        }
        System.out.println(sb);
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
        }
        return "NOFIELD " + name;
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
