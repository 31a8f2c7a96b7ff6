package tv.galderel.vod;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import com.cytavex.hss.HSSAgent;
import com.google.firebase.analytics.FirebaseAnalytics;

import tv.galderel.vod.mediaplayer.model.MediaProvider;
import tv.galderel.vod.mediaplayer.playback.LocalPlayback;
import tv.galderel.vod.mediaplayer.playback.PlaybackManager;
import tv.galderel.vod.mediaplayer.playback.QueueManager;

/**
 * The application: starts the HSS player/DRM SDK and the media playback singletons, and holds
 * what lives longer than a screen: the SDK's start outcome (read by Helper.checkLicenseAndPlay),
 * the deep link waiting for the start-up (pendingSearchUri) and the analytics client.
 */
public class DeodApplication extends Application {
    private static final String TAG = DeodApplication.class.getSimpleName();

    /** True once the HSS SDK started with a valid licence. */
    public boolean hssReady = false;
    /** Why the HSS SDK could not start (0 while none is known). */
    public int hssErrorCode = 0;
    /** A link the app was opened with; Helper.initializeApp opens its asset and clears it. */
    public Uri pendingSearchUri;

    private FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);

        // MediaService and the screens use these; the order matters (each uses the ones before).
        MediaProvider.initialize(this);
        QueueManager.initialize(this);
        LocalPlayback.initialize(this);
        PlaybackManager.initialize(this);

        startHss();
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    /**
     * Starts the HSS SDK; its licence check decides hssReady and hssErrorCode.
     */
    private void startHss() {
        try {
            HSSAgent.initialize(this, new HSSAgent.InitListener() {
                @Override
                public void onInitDone(int errorCode) {
                    hssErrorCode = errorCode;
                    hssReady = errorCode == HSSAgent.INIT_OK;
                    Log.d(TAG, "HSS ready: " + hssReady + " error: " + hssErrorCode);
                }
            });
        } catch (RuntimeException e) {
            Log.e(TAG, "HSS could not start", e);
            hssReady = false;
            hssErrorCode = HSSAgent.INIT_FAILED;
        }
    }
}
