package tv.galderel.vod.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.cytavex.hss.HSSDownload;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.User;

/**
 * Binds DeodService for the screens and hands out the bound service. MainActivity creates it and
 * unbinds it when it is destroyed. Until the binding completes getService() returns null; the
 * download helpers then answer as if there were no downloads.
 */
public class DeodServiceClient {
    private static final String TAG = DeodServiceClient.class.getSimpleName();
    private static DeodServiceClient instance;

    private final Context context;
    private DeodService service;
    private boolean bound = false;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "DeodService connected");
            // another process's service (or none) hands no LocalBinder
            service = binder instanceof DeodService.LocalBinder ? ((DeodService.LocalBinder) binder).getService() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "DeodService disconnected");
            service = null;
        }
    };

    private final Downloader downloader = new Downloader();
    private final Config config = new Config();

    public DeodServiceClient(Context context) {
        instance = this;
        this.context = context;
        bind();
    }

    public static DeodServiceClient getInstance() {
        return instance;
    }

    public void bind() {
        if (!bound) {
            bound = context.bindService(new Intent(context, DeodService.class), connection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "bind DeodService: " + bound);
        }
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
            service = null;
        }
    }

    public DeodService getService() {
        return service;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public Downloader getDownloadManager() {
        return getDownloader();
    }

    public Downloader getDownloadMgr() {
        return getDownloader();
    }

    public Config getConfig() {
        return config;
    }

    /**
     * The download operations of DeodService under the names the screens use.
     */
    public class Downloader {
        /** The user's download of the asset, in any state, or null. */
        public HSSDownload findDownload(User user, int assetId) {
            return service != null && user != null ? service.findAssetDownload(user, assetId) : null;
        }

        public HSSDownload getDownload(User user, int assetId) {
            return findDownload(user, assetId);
        }

        /** The user's download of this rendition, or null. */
        public HSSDownload getDownload(User user, AssetVideo assetVideo) {
            return service != null && user != null ? service.findVideoDownload(user, assetVideo) : null;
        }

        public void setOnlyOnWifi(boolean onlyOnWifi) {
            if (service != null) {
                service.setWifiOnly(onlyOnWifi);
            }
        }

        /** Cancels and deletes every download of the logged-in user with this id. */
        public void deleteAllDownloads(int userId) {
            User user = AuthMgr.getUser();
            if (service != null && user != null && user.id == userId) {
                service.cancelUserDownloads(user);
            }
        }
    }

    /**
     * What the bound service reports about its features.
     */
    public class Config {
        private final CastConfig castConfig = new CastConfig();

        public CastConfig getCastConfig() {
            DeodService.CastStatus status = service != null ? service.getCastStatus() : null;
            castConfig.disabled = status == null || !status.enabled;
            return castConfig;
        }
    }

    public static class CastConfig {
        /** True while Chromecast is not set up in the service. */
        public boolean disabled = true;
    }
}
