/*
 * Plays HSS items through a PlayerBackend created in the constructor, relays the backend's events
 * to the listeners the app sets, and decides before opening, before playing and on a repeating
 * main-thread tick whether playback may go on. open applies stored and DRM parameters, turns a
 * download into its local path and offline key set, opens the source and then calls
 * setActive(true), which registers the player in a weak map shared by all players and with the
 * SecurityManager, and schedules the tick. stopWithError is the common exit for every refusal, and
 * stopAll, called by HSSLibraryManager.block, runs it on each registered player. The stats session
 * is started on the backend's play info and ended on completion, error, stop or release.
 */
package com.cytavex.hss;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.cytavex.hss.data.HSSPlaylistItem;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;
import com.cytavex.tools.security.utils.CUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The SDK's player, over a PlayerBackend. Before an item is opened, and every second while it
 * plays, it applies the SDK's security rules: a blocked library, a rooted device (unless root is
 * allowed), an expired device fingerprint, video output to a TV (unless allowed) and missing or
 * expired offline keys all stop playback with an error (what = one of the ERROR_ codes).
 */
public class HSSPlayer implements PlaybackStateListener
{
    private static final String TAG = "HSSPlayer";

    /**
     * Codes that stopWithError passes as what to the error listener, always with extra 0 and a
     * null MediaPlayer.
     */
    public static final int ERROR_ROOTED = 5242885;
    public static final int ERROR_BLOCKED = 5242886;
    public static final int ERROR_FINGERPRINT = 5242887;
    public static final int ERROR_TV_OUT = 5242888;
    public static final int ERROR_LICENSE = 5242889;
    public static final int ERROR_OPEN = 5242890;

    /**
     * Delay before each security check; the tick reposts itself with it, so checks repeat at about
     * this interval while the player is active.
     */
    private static final long SECURITY_TICK_MS = 1000L;

    /** Players with an open item, stopped together when the library is blocked. */
    private static final WeakHashMap<HSSPlayer, Boolean> activePlayers = new WeakHashMap<HSSPlayer, Boolean>();

    private final Context context;
    /**
     * Main-looper handler, so the security tick and the stop on loss of activity run on the main
     * thread and the listeners they call are called there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PlayerBackend backend;
    /**
     * Parameters from setParam, kept so that each open applies them again to the backend.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();

    private HSSPlaylistItem item;
    /**
     * True by default, so a prepared item starts without a play call; playWhenReady records a play
     * call made while the item is still opening.
     */
    private boolean autoPlay = true;
    private boolean playWhenReady = false;
    private boolean widevineOfflineMode = false;
    private boolean released = false;
    /**
     * Keeps startSession and stopSession paired so the stats manager sees one start and one stop
     * per session.
     */
    private boolean sessionStarted = false;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private LgyPlayer.AdaptiveStreamingListener adaptiveStreamingListener;

    /**
     * Security loop: on each run while playing it applies checkPlaybackAllowed and the item's
     * maximum duration, then schedules itself again.
     */
    private final Runnable securityTick = new Runnable()
    {
        @Override
        public void run()
        {
            // Returning without reposting ends the loop; only setActive(true) starts it again.
            if (released || item == null)
            {
                return;
            }
            if (backend.isPlaying())
            {
                int refusal = checkPlaybackAllowed();
                if (refusal != 0)
                {
                    stopWithError(refusal);
                    return;
                }
                // Caps playback at the item's maximum duration, checked once per tick, so playback
                // may run up to one tick past it. Example: maxDuration 30000 and position 30400
                // pause the backend and report completion with a null MediaPlayer; afterwards
                // isPlaying is false, so the completion is not repeated.
                int maxDuration = item.getMaxDuration();
                if (maxDuration > 0 && backend.getPosition() >= maxDuration)
                {
                    backend.pause();
                    if (onCompletionListener != null)
                    {
                        onCompletionListener.onCompletion(null);
                    }
                }
            }
            // Reposted even while paused, so checks resume as soon as playback does.
            handler.postDelayed(this, SECURITY_TICK_MS);
        }
    };

    public HSSPlayer(Context context)
    {
        // Keeps the application context when there is one, so the player does not hold the
        // caller's Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.backend = new LgyPlayerBackend(this.context);
        backend.setScreenOnWhilePlaying(true);
        // The app's listener runs first; then autoPlay, or a play call made while opening, starts
        // playback.
        backend.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                if (onPreparedListener != null)
                {
                    onPreparedListener.onPrepared(mp);
                }
                if (autoPlay || playWhenReady)
                {
                    play();
                }
            }
        });
        backend.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra)
            {
                // Starts the stats session on the backend's play info; startSession ignores
                // repeats while a session is open.
                if (what == LgyPlayer.INFO_PLAY)
                {
                    startSession();
                }
                // Returns the app listener's answer, or false when none is set.
                return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
            }
        });
        backend.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Ends the stats session before the app hears of completion.
                stopSession();
                if (onCompletionListener != null)
                {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        backend.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                stopSession();
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        backend.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
        {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
            {
                if (onVideoSizeChangedListener != null)
                {
                    onVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
                }
            }
        });
        backend.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
        {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent)
            {
                if (onBufferingUpdateListener != null)
                {
                    onBufferingUpdateListener.onBufferingUpdate(mp, percent);
                }
            }
        });
        backend.setAdaptiveStreamingListener(new LgyPlayer.AdaptiveStreamingListener()
        {
            @Override
            public void onNewAudioLevelSelected(int bufHealth, int bufLevel)
            {
                if (adaptiveStreamingListener != null)
                {
                    adaptiveStreamingListener.onNewAudioLevelSelected(bufHealth, bufLevel);
                }
            }

            @Override
            public void onNewVideoLevelSelected(int bufHealth, int bufLevel)
            {
                if (adaptiveStreamingListener != null)
                {
                    adaptiveStreamingListener.onNewVideoLevelSelected(bufHealth, bufLevel);
                }
            }
        });
    }

    // ---- security

    /**
     * @return 0 when playback may go on, else the ERROR_ code that forbids it
     */
    int checkPlaybackAllowed()
    {
        // Rules are checked in a fixed order and the first failing one gives the code; for example
        // a blocked library on a rooted device gives ERROR_BLOCKED, not ERROR_ROOTED.
        HSSLibraryManager library = HSSLibraryManager.getInstance();
        if (library != null && library.isBlocked())
        {
            return ERROR_BLOCKED;
        }
        HSSAgent agent = HSSAgent.getInstance();
        SecurityManager securityManager = SecurityManager.getInstance();
        if (securityManager != null)
        {
            if (securityManager.isBlocked())
            {
                return ERROR_BLOCKED;
            }
            // A false result from checkRoot refuses playback with ERROR_ROOTED.
            if (!securityManager.checkRoot(null))
            {
                return ERROR_ROOTED;
            }
            if (!securityManager.isFingerprintValid())
            {
                return ERROR_FINGERPRINT;
            }
        }
        else
        {
            // without a security manager the root checks run here directly
            boolean rootAllowed = agent != null && agent.isRootAllowed();
            // Root is allowed only when an agent exists and allows it; otherwise either detector
            // reporting root refuses playback.
            if (!rootAllowed && (RootDetector.isDeviceRooted(context) || CUtils.nCR()))
            {
                return ERROR_ROOTED;
            }
        }
        // TV output permission comes from the security manager when there is one, else from the
        // agent, and is false when neither exists.
        boolean tvAllowed = securityManager != null ? securityManager.isTvAllowed() : (agent != null && agent.isTvAllowed());
        if (!tvAllowed && TvOutDetector.getInstance(context).isTvOutputGoing())
        {
            return ERROR_TV_OUT;
        }
        return 0;
    }

    @Override
    public void onActiveChanged(final boolean active)
    {
        // Only a loss of activity matters; the stop is posted to the main handler and checks item
        // and released again, since the player may have been released before the post runs.
        if (!active)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (item != null && !released)
                    {
                        stopWithError(ERROR_FINGERPRINT);
                    }
                }
            });
        }
    }

    @Override
    public void onReadyChanged(boolean ready)
    {
    }

    /** Stops every open player with this error. */
    static void stopAll(final int error)
    {
        // Runs on the main thread; the players are copied under the lock first because
        // stopWithError calls setActive(false), which removes each player from the map during the
        // loop.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                HSSPlayer[] players;
                synchronized (activePlayers)
                {
                    players = activePlayers.keySet().toArray(new HSSPlayer[0]);
                }
                for (HSSPlayer player : players)
                {
                    player.stopWithError(error);
                }
            }
        });
    }

    /**
     * Ends the session, stops the backend and deregisters the player (which cancels the tick)
     * before reporting. If no error listener is set or it returns false, the completion listener
     * is called with null instead. The item is kept.
     */
    private void stopWithError(int error)
    {
        HSSLog.warn(TAG, "playback stopped: " + error);
        stopSession();
        backend.stop();
        setActive(false);
        boolean handled = onErrorListener != null && onErrorListener.onError(null, error, 0);
        if (!handled && onCompletionListener != null)
        {
            onCompletionListener.onCompletion(null);
        }
    }

    private void setActive(boolean active)
    {
        // The map is shared by all players and read by stopAll, so it is changed only under its
        // own lock.
        synchronized (activePlayers)
        {
            if (active)
            {
                activePlayers.put(this, Boolean.TRUE);
            }
            else
            {
                activePlayers.remove(this);
            }
        }
        SecurityManager securityManager = SecurityManager.getInstance();
        if (securityManager != null)
        {
            if (active)
            {
                securityManager.addListener(this);
            }
            else
            {
                securityManager.removeListener(this);
            }
        }
        // Removing any pending tick first keeps at most one scheduled; opening twice still leaves
        // a single security loop.
        handler.removeCallbacks(securityTick);
        if (active)
        {
            handler.postDelayed(securityTick, SECURITY_TICK_MS);
        }
    }

    private void startSession()
    {
        // With no stats manager nothing starts and sessionStarted stays false, so a later
        // stopSession does nothing.
        if (!sessionStarted && HSSStatsManager.instance != null)
        {
            sessionStarted = true;
            HSSStatsManager.instance.startSession(this, item != null ? item.getUrl() : null);
        }
    }

    private void stopSession()
    {
        if (sessionStarted && HSSStatsManager.instance != null)
        {
            HSSStatsManager.instance.stopSession(this);
        }
        // Cleared in every case, so the next play info can start a new session.
        sessionStarted = false;
    }

    // ---- commands

    /**
     * Opens an item: checks the security rules, finds the local file of a download (and its
     * offline keys when it is protected), then opens the source. Errors go to the error listener.
     *
     * @return false when the item cannot be played
     */
    public boolean open(HSSPlaylistItem item)
    {
        if (released)
        {
            // A released player opens nothing.
            return false;
        }
        // The item is stored before the checks, and the previous item's stats session is ended,
        // even when this item is refused.
        this.item = item;
        stopSession();
        int refusal = checkPlaybackAllowed();
        if (refusal != 0)
        {
            stopWithError(refusal);
            return false;
        }

        String url = item.getUrl();
        // App parameters go first, so the DRM settings set after them replace any app parameter of
        // the same name.
        for (Map.Entry<String, String> param : params.entrySet())
        {
            backend.setParam(param.getKey(), param.getValue());
        }
        if (WidevineDrmHelper.getInstance().isL3Enabled())
        {
            backend.setParam(LgyPlayer.PARAM_DRM_SECURITY_LEVEL, "L3");
        }
        // Always set, to "1" or "0", so an earlier mode does not carry over to this item.
        backend.setParam("widevine_offline", widevineOfflineMode ? "1" : "0");

        if (item.isDownload())
        {
            HSSDownload download = HSSDownloadManager.getInstance() != null ? HSSDownloadManager.getInstance().getDownload(item.getDownloadId()) : null;
            // The download must be known to the download manager and its local path must be an
            // existing regular file; otherwise the open fails with ERROR_OPEN.
            if (download == null || download.getLocalPath() == null || !new File(download.getLocalPath()).isFile())
            {
                HSSLog.error(TAG, "no local file for download " + item.getDownloadId());
                stopWithError(ERROR_OPEN);
                return false;
            }
            if (download.isProtected())
            {
                // A protected download needs a key set restored from its stored PSSH through the
                // helper's MediaDrm; null means no usable offline keys and gives ERROR_LICENSE.
                byte[] keySetId = WidevineOfflineManager.loadPssh(download.getPssh(), WidevineDrmHelper.getInstance().getMediaDrm());
                if (keySetId == null)
                {
                    HSSLog.error(TAG, "no valid offline keys for download " + item.getDownloadId());
                    stopWithError(ERROR_LICENSE);
                    return false;
                }
                // The key set id is passed to the backend as Base64 without line breaks.
                backend.setParam(LgyPlayer.PARAM_OFFLINE_KEYSET, android.util.Base64.encodeToString(keySetId, android.util.Base64.NO_WRAP));
            }
            // The local file replaces the item's URL as the source to open.
            url = download.getLocalPath();
        }
        else
        {
            if (item.getLicenseUrl() != null)
            {
                backend.setParam(LgyPlayer.PARAM_LICENSE_URL, item.getLicenseUrl());
            }
            for (Map.Entry<String, String> param : item.getLicenseParams().entrySet())
            {
                // Each license parameter is passed under its key with PARAM_LICENSE_PREFIX in
                // front.
                backend.setParam(LgyPlayer.PARAM_LICENSE_PREFIX + param.getKey(), param.getValue());
            }
        }

        // A negative result from the backend's open counts as failure, as does a download path
        // that ended up null.
        if (url == null || backend.open(url, false) < 0)
        {
            stopWithError(ERROR_OPEN);
            return false;
        }
        // A start position is applied only when positive, after the source is opened.
        if (item.getStartPosition() > 0)
        {
            backend.setPosition(item.getStartPosition());
        }
        // The player is registered and its security loop started only after a successful open.
        setActive(true);
        return true;
    }

    /** Starts or resumes playback; before the item is loaded, playback starts once it is. */
    public void play()
    {
        if (released || item == null)
        {
            return;
        }
        // While opening, play is remembered and carried out by the prepared listener; in ERROR,
        // UNINITIALIZED or INITIALIZED it is ignored with no error.
        PlayerState state = backend.getState();
        if (state == PlayerState.OPENING)
        {
            playWhenReady = true;
            return;
        }
        if (state == PlayerState.ERROR || state == PlayerState.UNINITIALIZED || state == PlayerState.INITIALIZED)
        {
            return;
        }
        // Rules are checked again here, so a device state that changed since open stops playback
        // before it resumes.
        int refusal = checkPlaybackAllowed();
        if (refusal != 0)
        {
            stopWithError(refusal);
            return;
        }
        if (state == PlayerState.COMPLETED)
        {
            // A completed item restarts from the beginning.
            backend.setPosition(0);
        }
        if (backend.isPaused())
        {
            backend.unpause();
        }
        else
        {
            backend.start();
        }
    }

    public void pause()
    {
        // Clearing playWhenReady cancels a play call made while opening, though autoPlay still
        // starts the item when it is prepared.
        playWhenReady = false;
        if (!released)
        {
            backend.pause();
        }
    }

    public void stop()
    {
        // Stop keeps the item; whether play works afterwards depends on the backend's state.
        stopSession();
        setActive(false);
        backend.stop();
    }

    public void release()
    {
        if (released)
        {
            return;
        }
        stopSession();
        setActive(false);
        backend.release();
        // Set last; later calls to release do nothing and open and play refuse.
        released = true;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public void setWidevineOfflineMode(boolean offlineMode)
    {
        this.widevineOfflineMode = offlineMode;
    }

    /** Sets an engine parameter, applied when an item is opened. */
    public void setParam(String name, String value)
    {
        // Applied to the backend at once and stored so the next open applies it again.
        params.put(name, value);
        backend.setParam(name, value);
    }

    public void setDisplay(SurfaceHolder holder)
    {
        backend.setDisplay(holder, 0, 0, 0);
    }

    public void setSubtitlesContainer(FrameLayout container)
    {
        backend.setSubtitlesContainer(container);
    }

    public PlayerState getState()
    {
        return backend.getState();
    }

    public boolean isPaused()
    {
        return backend.isPaused();
    }

    public double getCurrentBandwidth()
    {
        return backend.getCurrentBandwidth();
    }

    public String getVideoCodecName()
    {
        return backend.getVideoCodecName();
    }

    public int getVideoWidth()
    {
        return backend.getVideoWidth();
    }

    public int getVideoHeight()
    {
        return backend.getVideoHeight();
    }

    public double getPictureAspectRatio()
    {
        return backend.getPictureAspectRatio();
    }

    public HSSPlaylistItem getItem()
    {
        return item;
    }

    // ---- playback state and tracks

    /** @return whether the player is playing */
    public boolean isPlaying()
    {
        return backend.isPlaying();
    }

    /** @return whether the item is a live stream */
    public boolean isLive()
    {
        return backend.isLive();
    }

    /** @return the position, ms */
    public long getPosition()
    {
        return backend.getPosition();
    }

    /** @return the duration, ms */
    public long getDuration()
    {
        return backend.getDuration();
    }

    /** @return the position in a live stream, ms */
    public long getLivePosition()
    {
        return backend.getLivePosition();
    }

    /** Seeks to a position, ms. */
    public boolean setPosition(long position)
    {
        return backend.setPosition(position);
    }

    /** @return the tracks of the item */
    public LgyTrack[] getTracks()
    {
        LgyTrack[] tracks = backend.getTracks();
        // A null track list from the backend becomes an empty array.
        return tracks != null ? tracks : new LgyTrack[0];
    }

    /** @return the index of the selected track of this type, or -1 */
    public int getSelectedTrackIndex(LgyTrack.TrackType type)
    {
        return backend.getSelectedTrackIndex(type);
    }

    /** Selects a track. */
    public boolean selectTrack(LgyTrack.TrackType type, int index)
    {
        return backend.selectTrack(type, index);
    }

    /**
     * Copies the player's logs to a file.
     *
     * @return false when the file cannot be written
     */
    public boolean dumpLogs(String path)
    {
        // Writes the SDK's shared journal, the latest 2000 lines of every tag and player, not only
        // this player's lines.
        return HSSLog.dump(path);
    }

    // ---- listeners

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
    {
        onInfoListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        onErrorListener = listener;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener)
    {
        onVideoSizeChangedListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener)
    {
        onBufferingUpdateListener = listener;
    }

    public void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener)
    {
        adaptiveStreamingListener = listener;
    }

    public void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener)
    {
        // Given to the backend directly, unlike the other listeners, which this player relays.
        backend.setOnSubtitleEventListener(listener);
    }

    public void setScreenOnWhilePlaying(boolean screenOn)
    {
        backend.setScreenOnWhilePlaying(screenOn);
    }

    /** Sets the audio volume, 0 to 1. */
    public void setVolume(float volume)
    {
        backend.setVolume(volume);
    }
}
