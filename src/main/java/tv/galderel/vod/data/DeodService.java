/*
 * Runs as a bound Android service that owns the HSS download manager, a one-second timer and the
 * Chromecast state for the player. Bound clients reach it through LocalBinder and call its
 * download methods, which find a user's downloads by the DownloadableVideoData stored as each
 * download's extra. Each timer tick fires due programme reminders, then runs the
 * scheduled-download window: it opens a period at most once per day from the configured start
 * hour, resumes or starts entries from the stored queue, and pauses scheduled downloads when the
 * window closes. For casting, setPlayerSession supplies the session info that buildMediaInfo and
 * loadRemoteMedia read. The session listener loads media when a session connects and posts pause
 * and unload bookmarks when it ends, while the message callback answers receiver messages and
 * posts play bookmarks.
 */
package tv.galderel.vod.data;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.gson.Gson;
import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSConnectionManager;
import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;
import com.cytavex.hss.listeners.HSSDownloadListener;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.galderel.vod.auth.AuthMgr;
import tv.galderel.vod.data.models.AssetVideo;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.Asset;
import tv.galderel.vod.data.models.api.Reminder;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.User;
import tv.galderel.vod.data.models.api.Video;
import tv.galderel.vod.data.models.download.DownloadSettings;
import tv.galderel.vod.data.models.download.DownloadableVideoData;
import tv.galderel.vod.data.models.download.UserBasedAssetCache;
import tv.galderel.vod.download.ScheduledDownload;
import tv.galderel.vod.hssPlayer.HSSPlayerActivity;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Connectivity;
import tv.galderel.vod.utilities.DateUtils;
import tv.galderel.vod.utilities.Helper;
import tv.galderel.vod.utilities.notification.MessageNotificationHandler;
import tv.telkomone.vod.R;

/**
 * Implements HSSDownloadListener so that onCreate can register the service with the download
 * manager and receive progress, state, status and error callbacks for every download.
 */
public class DeodService extends Service implements HSSDownloadListener {

    /**
     * Obtained in onCreate and left null if that call throws; the download methods below check it
     * first and return early with an empty list, zero, false or null.
     */
    private HSSDownloadManager downloadManager;
    /**
     * The URL passed to addDownload: it starts as the rendition's own streamUrl and is replaced by
     * a matching video URL from the session info when one exists.
     */
    private String currentStreamUrl;
    /**
     * Set through setPlayerSession; while it is non-null, loadRemoteMedia takes the start position
     * from the player, and a new cast connection notifies it.
     */
    public HSSPlayerActivity playerActivity;
    private UserDataMgr userDataMgr;

    //Options and module settings
    private DownloadSettings downloadSettings;
    /**
     * One entry per user (matched on id and partnerId) listing the assets that user has
     * downloaded; loaded in onCreate, extended by cacheAsset and saved as a whole after each
     * change.
     */
    private ArrayList<UserBasedAssetCache> userAssetCaches = new ArrayList<>();

    //Scheduled download
    private ArrayList<ScheduledDownload> scheduledDownloads;
    /**
     * True while a scheduled-download period is open; the timer sets it when a period starts, and
     * pauseScheduledDownloads clears it.
     */
    private boolean downloadPeriodActive = false;
    /**
     * Epoch seconds of the last period start, initialised to one day back so that the timer's
     * 24-hour check passes on the first tick.
     */
    private long lastScheduleStart = (System.currentTimeMillis() / 1000) - 24 * 60 * 60; //24 hours in seconds
    /**
     * The video data for the download being prepared; the asynchronous session callback in
     * startDownload reads it, so a second startDownload before that reply arrives replaces what
     * the reply uses.
     */
    private DownloadableVideoData currentVideoData;
    /**
     * The queue entry whose session request is in flight; while it is non-null,
     * startScheduledDownloads starts no other entry. Volatile because the timer thread sets it and
     * main-thread callbacks clear it.
     */
    private volatile ScheduledDownload pendingScheduledDownload;
    private Timer timer;

    //Chromecast
    private CastContext castContext;
    /**
     * Built in initCast; getRouteSelector returns null until then.
     */
    private MediaRouteSelector routeSelector;
    /**
     * Taken from the session manager in initCast and reconnectCast, or from the listener when a
     * session starts or resumes.
     */
    private CastSession castSession;
    /**
     * Rebuilt by buildMediaInfo from sessionInfo before each remote load.
     */
    private MediaInfo mediaInfo;
    private MediaRouter mediaRouter;
    /**
     * The player's session; while it is null, loadRemoteMedia does nothing, and a session end
     * posts no bookmarks.
     */
    private SessionInfo sessionInfo;
    private MediaRouter.Callback routeCallback;
    private CastDevice selectedCastDevice;
    private SessionManagerListener<CastSession> sessionListener;
    /**
     * Created in onCreate with the cast-not-available message; returned to callers as is.
     */
    private CastStatus castStatus;


    IBinder binder = new LocalBinder();

    /**
     * Returns the service instance itself, so a bound client calls its public methods directly in
     * the same process.
     */
    public class LocalBinder extends Binder {
        public DeodService getService() {
            return DeodService.this;
        }
    }

    private static final String TAG = DeodService.class.getSimpleName();

    /**
     * Builds the cast session listener; initCast calls it before registering the listener with the
     * session manager, which would otherwise receive a null listener.
     */
    private void initSessionListener() {

        sessionListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionStarting(CastSession castSession) {
                Log.d(TAG, "onSessionStarting");
            }

            @Override
            public void onSessionStarted(CastSession castSession, String sessionId) {

                Log.d(TAG, "onSessionStarted");
                // A started session and a resumed session go through the same path, which stores
                // the session and loads the current media.
                connectApplication(castSession);
            }

            @Override
            public void onSessionSuspended(CastSession castSession, int error) {
                Log.d(TAG, "onSessionSuspended");
            }

            @Override
            public void onSessionStartFailed(CastSession castSession, int error) {
                Log.d(TAG, "onSessionStartFailed: " + error);
                // A session that fails to start is handled like one that has ended: bookmarks are
                // posted and the player session is dropped.
                disconnectApplication(castSession);
            }

            @Override
            public void onSessionResumed(CastSession castSession, boolean wasSuspended) {
                Log.d(TAG, "onSessionResumed");
                connectApplication(castSession);
            }

            @Override
            public void onSessionResumeFailed(CastSession castSession, int error) {
                Log.d(TAG, "onSessionResumeFailed: " + error);
                disconnectApplication(castSession);
            }

            @Override
            public void onSessionEnding(CastSession castSession) {
                Log.d(TAG, "onSessionEnding");
            }

            @Override
            public void onSessionEnded(CastSession castSession, int error) {
                Log.d(TAG, "onSessionEnded: " + error);
                disconnectApplication(castSession);
            }

            @Override
            public void onSessionResuming(CastSession castSession, String sessionId) {
                Log.d(TAG, "onSessionResuming");
            }

            private void connectApplication(CastSession castSession) {

                Log.d(TAG, "onApplicationConnected");
                DeodService.this.castSession = castSession;
                // Position 0 here is only a default, because loadRemoteMedia replaces it with the
                // player's position whenever a player is attached.
                loadRemoteMedia(0, true);
                if (playerActivity != null) {
                    playerActivity.onCastConnected();
                }

            }

            private void disconnectApplication(CastSession castSession) {

                Log.d(TAG, "onApplicationDisconnected");
                // Without session info there is nothing to bookmark and no player session to
                // clear.
                if (sessionInfo == null) {
                    return;
                }
                Log.d(TAG, "currentPos: " + String.valueOf(sessionInfo.seekTime));
                // Posts a pause bookmark first and sends the unload bookmark only from its
                // completion callback, so the two requests reach the server in that order; the
                // unload request still reads sessionInfo, so the session is cleared last.
                AuthMgr.getInstance().setBookmark(sessionInfo, "pause", new AuthMgr.OnBookmarkCompleted() {
                    @Override
                    public void onBookmarkCompleted(ApiResponse response) {

                        AuthMgr.getInstance().setBookmark(sessionInfo, "unload", new AuthMgr.OnBookmarkCompleted() {
                            @Override
                            public void onBookmarkCompleted(ApiResponse response) {
                                // Detaches the player and session info, so that later calls to
                                // loadRemoteMedia and later session ends return early.
                                setPlayerSession(null, null);
                            }
                        });
                    }
                });
            }
        };

    }

    /**
     * Applies the download manager's network policy to every download: Wi-Fi only, or any network.
     */
    public void setWifiOnly(boolean onlyWifi) {

        if (downloadManager == null) {
            return;
        }

        if (onlyWifi) {
            downloadManager.setNetworkPolicy(HSSDownloadManager.NETWORK_WIFI_ONLY);

        } else {
            downloadManager.setNetworkPolicy(HSSDownloadManager.NETWORK_ANY);
        }

    }

    /**
     * Deletes each of the user's downloads whose extra names this asset id, which covers every
     * rendition of the asset; downloads with no extra are skipped.
     */
    public void cancelAssetDownloads(User user, int assetId) {

        if (downloadManager == null) {
            return;
        }

        List<HSSDownload> downloads = getUserDownloads(user);

        for (HSSDownload moduleDownload : downloads) {

            DownloadableVideoData extra = (DownloadableVideoData) moduleDownload.getSerializableExtra();

            if (extra != null && extra.asset.id == assetId) {
                downloadManager.deleteDownload(moduleDownload.getId());
            }
        }
    }

    /**
     * Deletes every download that getUserDownloads attributes to this user.
     */
    public void cancelUserDownloads(User user) {

        if (downloadManager == null) {
            return;
        }

        List<HSSDownload> downloads = getUserDownloads(user);

        for (HSSDownload moduleDownload : downloads) {
            downloadManager.deleteDownload(moduleDownload.getId());
        }
    }

    /**
     * Counts across all users only downloads that are both in RUNNING state and in
     * STATUS_DOWNLOADING status; paused or finished downloads are not counted.
     */
    public int getRunningDownloadCount() {

        if (downloadManager == null) {
            return 0;
        }

        List<HSSDownload> downloads = downloadManager.getDownloads();

        int count = 0;

        for (HSSDownload download : downloads) {
            if (download.getState() == com.cytavex.hss.downloads.HSSDownloadState.RUNNING && download.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING) {
                count++;
            }
        }

        return count;
    }

    /**
     * Counts finished downloads whose extra matches the user on id and partnerId and the asset on
     * id; the user argument must be non-null, since its fields are read for every finished
     * download.
     */
    public int getFinishedDownloadCount(User user, int assetId) {

        if (downloadManager == null) {
            return 0;
        }

        List<HSSDownload> downloads = downloadManager.getDownloads();

        int count = 0;

        for (HSSDownload download : downloads) {

            if (download.getStatus() == HSSDownloadStatus.STATUS_FINISHED) {
                DownloadableVideoData extra = (DownloadableVideoData) download.getSerializableExtra();

                if (extra != null && user.id == extra.user.id && user.partnerId == extra.user.partnerId && assetId == extra.asset.id) {
                    count++;
                }
            }

        }

        return count;
    }

    /**
     * Returns the first download of the asset for this user in the manager's list order, in any
     * state, or null.
     */
    public HSSDownload findAssetDownload(User user, int assetId) {

        if (downloadManager == null) {
            return null;
        }

        List<HSSDownload> downloads = downloadManager.getDownloads();


        for (HSSDownload download : downloads) {
            DownloadableVideoData extra = (DownloadableVideoData) download.getSerializableExtra();

            if (extra != null && user.id == extra.user.id && user.partnerId == extra.user.partnerId && assetId == extra.asset.id) {
                return download;
            }

        }

        return null;
    }

    /**
     * Matches a single rendition on id, name and video role; the stored extra's name and role must
     * be non-null because contentEquals is called on them.
     */
    public HSSDownload findVideoDownload(User user, AssetVideo assetVideo) {

        if (downloadManager == null) {
            return null;
        }

        List<HSSDownload> downloads = downloadManager.getDownloads();


        for (HSSDownload download : downloads) {
            DownloadableVideoData extra = (DownloadableVideoData) download.getSerializableExtra();

            if (extra != null && user.id == extra.user.id && user.partnerId == extra.user.partnerId && extra.assetVideo.id == assetVideo.id && extra.assetVideo.name.contentEquals(assetVideo.name) && extra.assetVideo.videoRole.contentEquals(assetVideo.videoRole)) {
                return download;
            }

        }

        return null;
    }


    /**
     * Returns a new list that is empty when the manager is missing or the user is null; otherwise
     * it holds the downloads whose extra matches the user's id and partnerId.
     */
    public ArrayList<HSSDownload> getUserDownloads(User user) {

        ArrayList<HSSDownload> moduleDownloads = new ArrayList<>();

        if (downloadManager == null) {
            return moduleDownloads;
        }

        if (user != null) {
            List<HSSDownload> downloads = downloadManager.getDownloads();

            for (HSSDownload download : downloads) {
                DownloadableVideoData extra = (DownloadableVideoData) download.getSerializableExtra();

                if (extra != null && user.id == extra.user.id && user.partnerId == extra.user.partnerId) {

                    moduleDownloads.add(download);
                }

            }
        }

        return moduleDownloads;

    }

    /**
     * Holds whether casting is enabled and the message to show; onCreate fills it with the
     * not-available text.
     */
    public class CastStatus {
        public boolean enabled;
        public String statusMessage;

    }

    public MediaRouteSelector getRouteSelector() {
        return routeSelector;
    }

    public CastStatus getCastStatus() {
        return castStatus;
    }

    /**
     * Returns early without a cast session or player session info; otherwise it rebuilds the media
     * info, registers the message channel and starts loading on the receiver.
     */
    public void loadRemoteMedia(long position, boolean autoPlay) {

        Log.d(TAG, "loadRemoteMedia");
        if (castSession == null || sessionInfo == null) {
            return;
        }

        // Rebuilding here makes the load use the current sessionInfo, including its stream URL and
        // license data.
        buildMediaInfo();

        final RemoteMediaClient remoteClient = castSession.getRemoteMediaClient();
        if (remoteClient == null) {
            return;
        }


        //adding method invoked from Chromecast
        try {
            // Registers messageCallback for this namespace, so messages from the receiver reach it
            // while this session lasts.
            castSession.setMessageReceivedCallbacks("urn:x-cast:tv.deod.vod", messageCallback);
        } catch (IOException e) {
            Log.e(TAG, "Exception while creating channel", e);
        }

        // A one-shot callback: on the first status update it waits 500 ms on the callback's thread
        // and then unregisters itself.
        remoteClient.registerCallback(new RemoteMediaClient.Callback() {
            @Override
            public void onStatusUpdated() {

                try {
                    Thread.sleep(500);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                remoteClient.unregisterCallback(this);
            }
        });


        Log.d(TAG, "loading remote media");

        // The player's position replaces the position argument, so a cast started during playback
        // continues from where the local player was.
        if (playerActivity != null) {
            position = playerActivity.getCurrentPosition();
        }
        MediaInfo mediaInfo = this.mediaInfo;


        // Builds load options from the autoplay flag and the chosen position, then hands the media
        // info and options to the remote client.
        MediaLoadOptions options = new MediaLoadOptions.Builder().setAutoplay(autoPlay).setPlayPosition(position).build();
        remoteClient.load(mediaInfo, options);


    }

    /**
     * Marks the extra as paused by the user and writes it back to the download before pausing it;
     * startScheduledDownloads then neither resumes the download nor counts it as active. The
     * download must carry an extra.
     */
    public void pauseDownload(HSSDownload download) {

        if (downloadManager == null) {
            return;
        }

        DownloadableVideoData extra = (DownloadableVideoData) download.getSerializableExtra();
        extra.isPausedByUser = true;
        download.setSerializableExtra(extra);
        downloadManager.pauseDownload(download.getId());

    }

    /**
     * Closes the scheduled period and pauses each scheduled download, clearing isPausedByUser so
     * that the next period resumes them; downloads that the user paused become eligible for
     * resuming as well.
     */
    public void pauseScheduledDownloads() {

        if (downloadManager == null) {
            return;
        }
        downloadPeriodActive = false;

        List<HSSDownload> downloads = downloadManager.getDownloads();

        for (HSSDownload download : downloads) {

            DownloadableVideoData extra = (DownloadableVideoData) download.getSerializableExtra();

            if (extra != null && extra.isScheduled) {

                extra.isPausedByUser = false;
                download.setSerializableExtra(extra);
                downloadManager.pauseDownload(download.getId());
            }

        }

    }

    /**
     * Prepares a download from the video data: it picks the stream URL and then either adds the
     * download at once or, for a scheduled entry, first fetches fresh session info.
     */
    public void startDownload(DownloadableVideoData videoData, boolean isScheduled) {

        if (downloadManager == null) {
            return;
        }

        currentStreamUrl = null;

        currentVideoData = new DownloadableVideoData();
        // currentVideoData becomes the caller's own object, so setting isScheduled below also
        // changes the object that videoData refers to.
        currentVideoData = videoData;

        currentVideoData.user = videoData.user;
        currentVideoData.asset = videoData.asset;
        currentVideoData.assetVideo = videoData.assetVideo;
        currentVideoData.isScheduled = isScheduled;
        currentStreamUrl = videoData.assetVideo.streamUrl;

        // When the session lists videos, the first one that matches the rendition on quality,
        // format, role and identifier supplies the stream URL; with no match the rendition's own
        // streamUrl stays.
        if (!Helper.isEmpty(videoData.sessionInfo.videos)) {
            for (Video video : currentVideoData.sessionInfo.videos) {
                if (video.quality.contentEquals(currentVideoData.assetVideo.quality) && video.format.contentEquals(currentVideoData.assetVideo.format) && video.role.contentEquals(currentVideoData.assetVideo.videoRole) && video.identifier.contentEquals(currentVideoData.assetVideo.identifier)) {
                    currentStreamUrl = video.url;
                    break;
                }
            }
        }


        // The scheduled path restores the API base URI from shared preferences and the saved
        // token, then requests session info for the asset and role; the download is added only
        // when that reply arrives.
        if (isScheduled) {

            SharedPreferences settings = getSharedPreferences("tv.galderel.vod", MODE_PRIVATE);
            Gson gson = new Gson();
            String apiUri = gson.fromJson(settings.getString("API_URI", ""), String.class);
            AuthMgr.replaceToken(currentVideoData.token);
            DeodApiClient.setApiBaseUri(apiUri);
            // The request runs on the io scheduler and its callbacks run on the main thread, so
            // onNext and onError run there while the timer thread reads pendingScheduledDownload.
            DeodApiClient.getApiInterface().getSessionInfo(currentVideoData.asset.id, currentVideoData.assetVideo.videoRole, null, DataStore.getInstance().isSmartLibEnabled()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable error) {

                }
            }).subscribe(new Observer<ApiResponse>() {
                @Override
                public void onCompleted() {
                    Log.d(TAG, "onCompleted");
                }

                @Override
                public void onError(Throwable error) {
                    // A network failure leaves the entry queued; a refusal drops it.
                    if (!(error instanceof IOException) && pendingScheduledDownload != null) {
                        // Only a non-network error removes the pending entry from stored
                        // schedules.
                        userDataMgr.removeScheduledDownload(getApplicationContext(), pendingScheduledDownload);
                    }
                    // Clearing the entry lets a later tick of startScheduledDownloads start the
                    // next queue entry.
                    pendingScheduledDownload = null;
                }

                @Override
                public void onNext(ApiResponse apiResponse) {

                    // The queue entry is removed as soon as any response arrives, before the
                    // response is used.
                    if (pendingScheduledDownload != null) {
                        userDataMgr.removeScheduledDownload(getApplicationContext(), pendingScheduledDownload);
                    }
                    ApiResponse response = apiResponse;

                    int status = response.status;

                    // The result is cast to SessionInfo, and its encoded auth XML becomes the
                    // Widevine custom data of the new download.
                    currentVideoData.sessionInfo = (SessionInfo) response.result;
                    // The download is created from currentStreamUrl and then looked up by its id
                    // to attach the license settings and the video data extra; without the extra,
                    // the user and asset lookups above cannot find it.
                    long downloadId = downloadManager.addDownload(currentStreamUrl, false);

                    HSSDownload moduleDownload = downloadManager.getDownload(downloadId);
                    // Records the asset under the user, so that the asset details are kept with
                    // the saved asset caches.
                    cacheAsset(currentVideoData.user, currentVideoData.asset);
                    moduleDownload.setWidevineLicenseUrl("https://wv-keyos.licensekeyserver.com");
                    moduleDownload.setWidevineCustomData(currentVideoData.sessionInfo.encodedAuthXml);
                    moduleDownload.setRetrieveLicenseLater(false);
                    moduleDownload.setSerializableExtra(currentVideoData);
                    pendingScheduledDownload = null;


                }
            });

        } else {
            // The immediate path uses the session info that is already in the video data, so that
            // data must carry a session with its encoded auth XML.
            long downloadId = downloadManager.addDownload(currentStreamUrl, false);
            HSSDownload moduleDownload = downloadManager.getDownload(downloadId);
            cacheAsset(currentVideoData.user, currentVideoData.asset);
            moduleDownload.setWidevineLicenseUrl("https://wv-keyos.licensekeyserver.com");
            moduleDownload.setWidevineCustomData(currentVideoData.sessionInfo.encodedAuthXml);
            moduleDownload.setRetrieveLicenseLater(false);
            moduleDownload.setSerializableExtra(currentVideoData);
        }


    }

    /**
     * Resumes scheduled downloads that are still downloading and were not paused by the user; a
     * new queue entry starts only when none of them is active and no session request is pending.
     */
    public void startScheduledDownloads() {

        if (downloadManager == null) {
            return;
        }

        List<HSSDownload> downloads = downloadManager.getDownloads();
        int resumeCount = 0;

        for (HSSDownload download : downloads) {

            DownloadableVideoData extra = (DownloadableVideoData) download.getSerializableExtra();

            if (extra != null && extra.isScheduled) {

                // Let's restart it if its not error
                if (download.getError() == null && download.getStatus() == HSSDownloadStatus.STATUS_DOWNLOADING) {
                    if (download.getState() == HSSDownloadState.PAUSED && !extra.isPausedByUser) {
                        downloadManager.resumeDownload(download.getId());
                    }
                    if (!extra.isPausedByUser) {
                        resumeCount++;
                    }
                    Log.d(TAG, "Resumed already downloading scheduled download.");


                }

            }

        }

        // scheduledDownloads is the stored queue, loaded in onCreate and reloaded on each
        // connected timer tick, so it is non-null here.
        if (scheduledDownloads.size() == 0) {
            Log.d(TAG, "No scheduled downloads found");

        }


        // This starts one queue entry at a time; once its download is created and the entry is
        // removed from storage, the next reload makes the following entry the head.
        if (resumeCount == 0 && pendingScheduledDownload == null && scheduledDownloads.size() > 0) {

            ScheduledDownload scheduledDownload = scheduledDownloads.get(0);

            Log.d(TAG, "-----------------------------------------------------------");
            Log.d(TAG, "scheduledDownload.userId: " + String.valueOf(scheduledDownload.user.id));
            Log.d(TAG, "scheduledDownload.assetName: " + scheduledDownload.asset.name);
            Log.d(TAG, "scheduledDownload.assetVideo.videoRole: " + scheduledDownload.assetVideo.videoRole);
            Log.d(TAG, "-----------------------------------------------------------");

            // The queue entry is removed from storage once its session info arrives, or when the
            // request is refused; a network failure leaves it queued.
            pendingScheduledDownload = scheduledDownload;

            // Start download
            startDownload(scheduledDownload.videoData, true);


        }


    }

    /**
     * Deletes the rendition's download, and when the asset is not counted at least twice among the
     * user's downloads and stored schedules, also removes the user's scheduled entries for it.
     */
    public void removeDownload(User user, AssetVideo assetVideo) {

        if (downloadManager == null) {
            return;
        }

        HSSDownload renditionDownload = findVideoDownload(user, assetVideo);

        if (renditionDownload != null) {
            // Check if its just 1 download from the same asset, then also remove it from schedule
            List<HSSDownload> sameAssetDownload = getUserDownloads(user);

            int counter = 0;

            // count same assets in downloads
            for (HSSDownload downloadItem : sameAssetDownload) {
                DownloadableVideoData extra = (DownloadableVideoData) downloadItem.getSerializableExtra();

                // The count compares each download's asset id with assetVideo.id, and the schedule
                // loop below does the same; every one of the user's downloads must carry an extra
                // here.
                if (extra.asset.id == assetVideo.id) {
                    counter++;
                }
            }

            // count same assets in schedule downloads
            ArrayList<ScheduledDownload> schDownloads = userDataMgr.getScheduledDownloads(getApplicationContext());

            for (ScheduledDownload download : schDownloads) {
                if (download.user.id == user.id && download.user.partnerId == user.partnerId && download.asset.id == assetVideo.id) {
                    counter++;
                }
            }

            // A counter of 0 or 1 means this rendition is the only reference left, so the stored
            // schedules for it are cleared before the download is deleted.
            if (counter < 2) {
                userDataMgr.removeScheduledAssetDownloads(getApplicationContext(), user, assetVideo.id);
            }

            downloadManager.deleteDownload(renditionDownload.getId());
        }


    }


    /**
     * Adds the asset to the cache of the user with the same id and partnerId unless an asset with
     * that id is already listed; otherwise creates that user's cache, and in both cases saves all
     * caches.
     */
    public void cacheAsset(User user, Asset asset) {

        boolean userFound = false;
        boolean assetFound = false;

        for (UserBasedAssetCache assetCache : userAssetCaches) {
            if (assetCache.user.id == user.id && assetCache.user.partnerId == user.partnerId) {
                for (Asset assetItem : assetCache.assets) {
                    if (assetItem.id == asset.id) {
                        assetFound = true;
                    }
                }

                if (!assetFound) {
                    assetCache.assets.add(asset);
                }

                userFound = true;

            }
        }

        if (!userFound) {
            UserBasedAssetCache newCache = new UserBasedAssetCache();
            newCache.user = user;
            newCache.assets = new ArrayList<Asset>();
            newCache.assets.add(asset);
            userAssetCaches.add(newCache);
        }

        userDataMgr.saveAssetCaches(getApplicationContext(), userAssetCaches);

    }


    /**
     * Runs on the Timer's own thread once a second; each run handles reminders first and the
     * download schedule second.
     */
    private TimerTask scheduleTask = new TimerTask() {

        @Override
        public void run() {

            long systemTimeInSeconds = DateUtils.getCurrentTimeSeconds();
            boolean toSave = false;
            ArrayList<Reminder> reminders = userDataMgr.getReminders(getApplicationContext());

            for (Reminder reminder : reminders) {
                if (!reminder.isNotified) {

                    // tolerance of 10 seconds
                    long reminderTimeInSeconds = DateUtils.toEpochSeconds(reminder.startDate);

                    // Seconds left until the programme starts; it is negative once the start has
                    // passed.
                    long diff = reminderTimeInSeconds - systemTimeInSeconds;


                    int playBeforeSeconds = userDataMgr.getReminderOffsetSeconds(getApplicationContext());

                    // A reminder fires when diff lies in [offset - 10, offset]. With an offset of
                    // 300, a tick at diff 295 fires it, while a tick at diff 285 falls outside the
                    // window and fires nothing.
                    if ((diff <= playBeforeSeconds)) {

                        if (diff >= (playBeforeSeconds - 10)) {

                            String templateString = userDataMgr.getReminderTemplate(getApplicationContext());

                            // The reminder template is compiled on each firing and filled with the
                            // program title and channel name.
                            Template template = Mustache.compiler().compile(templateString);

                            Map<String, Object> scope = new HashMap<>();

                            scope.put("program", reminder.program.title);
                            scope.put("channel", reminder.channel.name);

                            String message = template.execute(scope);


                            // In the foreground the app receives a local "reminder" broadcast that
                            // carries the message; otherwise a notification is shown with the
                            // reminder's id.
                            if (userDataMgr.isAppInForeground()) {
                                Intent intent = new Intent("reminder");
                                intent.putExtra("message", message);


                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                            } else {
                                MessageNotificationHandler.getInstance(getApplicationContext()).showNotification(reminder.id, message);

                            }

                            // Marking the reminder stops it from firing again on later ticks; the
                            // whole list is saved once, after the loop.
                            reminder.isNotified = true;
                            toSave = true;
                        }
                    }
                }
            }

            // Save reminders if needed
            if (toSave) {
                userDataMgr.saveReminders(getApplicationContext(), reminders);
            }

            // Download scheduler
            downloadSettings = userDataMgr.getDownloadSettings(getApplicationContext());
            // downloadManagerStarted is reset while offline, so the first connected tick after
            // that restarts the download queue once.
            if (!Connectivity.isConnected(getApplicationContext())) {
                downloadManagerStarted = false;
            } else {
                if (!downloadManagerStarted) {
                    downloadManagerStarted = true;
                    if (downloadManager != null) {
                        downloadManager.restartQueue(0);
                    }
                }
                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Hour 0 becomes 24, and start or end settings of 0 become 24 below, so that
                // midnight compares as the latest hour of the day.
                if (currentHour == 0) {
                    currentHour = 24;
                }

                // Check if download time crosses from midnight
                int startTime = downloadSettings.schDownloadStartTime;
                int endTime = downloadSettings.schDownloadEndTime;
                boolean crossMidnight = false;

                if (downloadSettings.schDownloadStartTime == 0) {
                    startTime = 24;
                }

                if (downloadSettings.schDownloadEndTime == 0) {
                    endTime = 24;
                }

                // check is scheduled time crosses midnight
                int daySeconds = (endTime - startTime) * 3600;
                // Equal start and end hours also count as crossing midnight, which gives a window
                // of 24 hours.
                if (startTime >= endTime) {
                    daySeconds = (24 + endTime - startTime) * 3600;
                    crossMidnight = true;
                }

                long secondsPassedSinceLastSchedule = System.currentTimeMillis() / 1000 - lastScheduleStart;

                scheduledDownloads = userDataMgr.getScheduledDownloads(getApplicationContext());

                if (downloadSettings.schDownload) {

                    // Check if period is active
                    if (!downloadPeriodActive) {

                        // A period opens only after at least 86400 seconds since the last start
                        // and once the hour has reached the start hour; for example, with start
                        // 22, at 22:00 on the following day.
                        if (secondsPassedSinceLastSchedule >= 24 * 60 * 60 && currentHour >= startTime) {
                            lastScheduleStart = System.currentTimeMillis() / 1000;
                            Log.d(TAG, "Scheduled download period started: " + String.valueOf(lastScheduleStart));
                            downloadPeriodActive = true;
                            // start download that is scheduled
                            startScheduledDownloads();

                        }

                    } else {

                        // Stop download if it has passed the period
                        if (crossMidnight && currentHour >= endTime && secondsPassedSinceLastSchedule >= daySeconds) {
                            Log.d(TAG, "Scheduled download period ended.");
                            pauseScheduledDownloads();
                        } else if (!crossMidnight && currentHour >= endTime) {
                            Log.d(TAG, "Scheduled download period ended.");
                            pauseScheduledDownloads();
                        } else if (downloadPeriodActive) {
                            if (currentHour < startTime) {
                                // we didnt exceed midnight so stop download
                                downloadPeriodActive = false;
                                pauseScheduledDownloads();

                            } else {
                                // we are still downloading so continue
                                startScheduledDownloads();
                            }

                        }
                    }

                } else {
                    // Turning scheduled download off in the settings pauses scheduled downloads at
                    // once if a period was open.
                    if (downloadPeriodActive) {
                        Log.d(TAG, "Scheduled download turned OFF!");
                        pauseScheduledDownloads();
                    }
                }
            }

        }
    };


    /**
     * Removes the route callback that addRouteCallback added, if cast was set up.
     */
    public void removeRouteCallback() {

        if (mediaRouter != null && routeCallback != null) {
            mediaRouter.removeCallback(routeCallback);
        }
    }

    /**
     * Puts the last start one day back, so that the next tick can open a period as soon as the
     * start hour is reached.
     */
    public void resetScheduleStart() {
        lastScheduleStart = (System.currentTimeMillis() / 1000) - 24 * 60 * 60; //24 hours in seconds
    }

    /**
     * The download whose progress was reported last, until it stops running.
     */
    private HSSDownload runningDownload;

    /**
     * Compares by download id rather than by reference, and returns false when either download is
     * null.
     */
    public boolean isCurrentDownload(HSSDownload download) {
        return download != null && runningDownload != null && runningDownload.getId() == download.getId();
    }

    @Override
    public void onProgressChanged(HSSDownload download, long downloadedBytes, long totalBytes, double percent) {

        // Any progress report makes this download the running one until onStateChanged reports a
        // state other than RUNNING for it.
        runningDownload = download;
        double percentComplete = download.getPercentComplete();
        Log.d(TAG, "onDownloadProgressChanged: " + String.valueOf(percentComplete));


    }

    @Override
    public void onErrorChanged(HSSDownload download, HSSDownloadError error) {

        if (error != null) {
            Log.d(TAG, "onDownloadErrorChanged: " + error.type + " / " + error.extra);
        }

    }

    @Override
    public void onStateChanged(HSSDownload download, HSSDownloadState downloadState) {

        Log.d(TAG, "onDownloadStateChanged: " + downloadState);
        // Only the tracked download is cleared, so state changes of other downloads leave it in
        // place.
        if (downloadState != HSSDownloadState.RUNNING && isCurrentDownload(download)) {
            runningDownload = null;
        }

        if (!HSSConnectionManager.instance.isConnected()) {
            Log.d(TAG, "onDownloadStateChanged:  not connected");
        }

    }

    @Override
    public void onStatusChanged(HSSDownload download, HSSDownloadStatus downloadStatus) {

        Log.d(TAG, "onDownloadStatusChanged: " + downloadStatus);
        if (downloadStatus == HSSDownloadStatus.STATUS_INIT || downloadStatus == HSSDownloadStatus.STATUS_RETRIEVING_INFOS) {
            synchronized (DeodService.this) {


            }
        }

    }

    /**
     * Every bind receives the same LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Whether the timer has restarted the download queue since connectivity last came back.
     */
    private boolean downloadManagerStarted = false;

    /**
     * Gets the download manager and registers this service as its listener, swallowing any
     * exception so that the service still starts; then it starts the one-second timer and loads
     * the stored schedules, asset caches and download settings.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            downloadManager = HSSAgent.getDownloadManager();
            downloadManager.addListener(this);
        } catch (Exception e) {

        }

        // load user options
        userDataMgr = UserDataMgr.getInstance();

        timer = new Timer();

        //repeat the check every second
        timer.schedule(scheduleTask, 1000, 1000);

        scheduledDownloads = userDataMgr.getScheduledDownloads(getApplicationContext());

        userAssetCaches = userDataMgr.getAssetCaches(getApplicationContext());

        DownloadSettings downloadSettings = userDataMgr.getDownloadSettings(getApplicationContext());

        // Applies the stored Wi-Fi-only setting to the download manager at startup.
        setWifiOnly(downloadSettings.onlyOnWifi);

        // initCast reads appContext, so it must be set before initCast runs.
        this.appContext = getApplicationContext();

        DataStore.getInstance();

        castStatus = new CastStatus();
        castStatus.statusMessage = getString(R.string.cast_not_available);

        if (castStatus.enabled) {
            initCast();
        }

    }

    private Context appContext;

    /**
     * Unregisters the download listener and stops the timer, then sends a global broadcast with
     * the action "com.android.deod".
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (downloadManager != null) {
            downloadManager.removeListener(this);
        }
        try {
            timer.cancel();
            scheduleTask.cancel();


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // send brodcast that service is destroyed
        Intent intent = new Intent("com.android.deod");

        sendBroadcast(intent);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Called with the player and its session to enable casting of that session, or with nulls to
     * detach both.
     */
    public void setPlayerSession(HSSPlayerActivity playerActivity, SessionInfo sessionInfo) {
        this.playerActivity = playerActivity;
        this.sessionInfo = sessionInfo;
    }

    /**
     * Builds the route selector from the cast app id resource and creates the route callback, then
     * takes the current cast session and registers the session listener. When a session and
     * session info exist, it also registers the message channel, but only while the session is
     * connected.
     */
    public void initCast() {

        mediaRouter = MediaRouter.getInstance(appContext);

        routeSelector =
                new MediaRouteSelector.Builder()
                        .addControlCategory(
                                CastMediaControlIntent.categoryForCast(
                                        appContext.getResources().getString(R.string.chromecastAppId)))
                        .build();

        // Active only after addRouteCallback; selecting a route stores its cast device and reloads
        // media after a delay, and unselecting it clears the device.
        routeCallback = new MediaRouter.Callback() {
            @Override
            public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
                super.onRouteSelected(router, info);

                Log.d(TAG, "Connected to " + info.getName());
                selectedCastDevice = CastDevice.getFromBundle(info.getExtras());
                reconnectCast();


            }

            @Override
            public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
                super.onRouteUnselected(router, info);
                selectedCastDevice = null;

            }
        };

        castContext = CastContext.getSharedInstance(appContext.getApplicationContext());
        castSession = castContext.getSessionManager().getCurrentCastSession();
        initSessionListener();

        castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);


        if (castSession == null || sessionInfo == null) {
            return;
        }

        buildMediaInfo();

        final RemoteMediaClient remoteClient = castSession.getRemoteMediaClient();
        if (remoteClient == null) {
            return;
        }


        //adding method invoked from Chromecast
        try {
            if (castSession.isConnected()) {
                castSession.setMessageReceivedCallbacks("urn:x-cast:tv.deod.vod", messageCallback);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception while creating channel", e);
        }


    }

    /**
     * After 3000 ms on a Handler bound to the calling thread's looper, it takes the session
     * manager's current session and loads the remote media from it.
     */
    public void reconnectCast() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                castSession = castContext.getSessionManager().getCurrentCastSession();
                loadRemoteMedia(0, true);
            }
        }, 3000);

    }

    /**
     * Needs a non-null sessionInfo whose assetVideo and asset are set; it puts the asset id, video
     * role and stream URL into the metadata for the receiver, along with the title and an image
     * chosen by asset type.
     */
    public void buildMediaInfo() {
        AssetVideo assetVideo = sessionInfo.assetVideo;
        Asset asset = assetVideo.asset;
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);


        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, "ACME TV");
        movieMetadata.putString(MediaMetadata.KEY_TITLE, asset.name);
        movieMetadata.putInt("assetId", asset.id);
        movieMetadata.putString("videoRole", assetVideo.videoRole);
        movieMetadata.putString("streamUrl", assetVideo.streamUrl);


        // this images-> background etc
        String imageUrl;
        // A channel uses the channel image type and any other asset type uses the asset image
        // type; the URL comes from the asset's images.
        if (asset.type.contentEquals("channel")) {
            imageUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getImageTypes().channelImageType);
        } else {
            imageUrl = Helper.getImageUrl(asset.images, DisplayMgr.getInstance().getImageTypes().assetImageType);
        }

        movieMetadata.addImage(new WebImage(Uri.parse(imageUrl)));

        movieMetadata.addImage(new WebImage(Uri.parse(imageUrl)));

        // If a put throws, the exception is logged and jsonObj keeps the keys added before it, so
        // the media info is still built.
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();

            jsonObj.put("description", "ACME TV");
            jsonObj.put("licenseUrl", "https://wv-keyos.licensekeyserver.com");
            // The receiver gets the license URL, the session's encoded auth XML as license custom
            // data, and the heartbeat timeout as custom data.
            jsonObj.put("licenseCustomData", sessionInfo.encodedAuthXml);
            jsonObj.put("heartbeatTimeout", DisplayMgr.getInstance().getHeartbeatTimeout());


        } catch (JSONException e) {
            Log.e(TAG, "Failed to add description to the json object", e);
        }

        // The stream URL is loaded as DASH content with stream type NONE, together with the
        // metadata and custom data built above.
        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(assetVideo.streamUrl);
        mediaInfoBuilder.setContentType("application/dash+xml");
        mediaInfoBuilder.setStreamType(MediaInfo.STREAM_TYPE_NONE);


        mediaInfoBuilder.setMetadata(movieMetadata);

        mediaInfoBuilder.setCustomData(jsonObj);

        mediaInfo = mediaInfoBuilder.build();

    }

    /**
     * Starts route discovery for the selector; does nothing until initCast has created the router.
     */
    public void addRouteCallback() {

        if (mediaRouter != null) {
            mediaRouter.addCallback(routeSelector, routeCallback, 1);
        }
    }

    /**
     * True only when the manager reports a local file for this download's id.
     */
    public boolean isDownloadPresent(HSSDownload download) {

        if (downloadManager == null) {
            return false;
        }

        if (downloadManager.hasLocalFile(download.getId())) {
            return true;
        }

        return false;
    }

    /**
     * Resumes by id and leaves the isPausedByUser flag in the download's extra unchanged.
     */
    public void resumeDownload(HSSDownload download) {

        if (downloadManager == null) {
            return;
        }

        downloadManager.resumeDownload(download.getId());

    }


    // Chromecast message receiver
    public final Cast.MessageReceivedCallback messageCallback = new Cast.MessageReceivedCallback() {

        // Each receiver message gets an "AliveResponse" on the same namespace. When a session is
        // attached, the stream position in milliseconds becomes seconds (125400 ms gives 125),
        // which is posted as a play bookmark.
        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {

            Log.d(TAG, "**********************");
            Log.d(TAG, castDevice.getFriendlyName());
            Log.d(TAG, namespace);
            Log.d(TAG, message);
            Log.d(TAG, "**********************");


            castSession.sendMessage("urn:x-cast:tv.deod.vod", "AliveResponse");
            if (sessionInfo != null) {
                sessionInfo.seekTime = castSession.getRemoteMediaClient().getMediaStatus().getStreamPosition() / 1000;
                AuthMgr.getInstance().setBookmark(sessionInfo, "play", new AuthMgr.OnBookmarkCompleted() {
                    @Override
                    public void onBookmarkCompleted(ApiResponse response) {


                    }
                });
            }


        }

    };

}
