package com.cytavex.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cytavex.hss.HSSLog;
import com.cytavex.hss.HSSSubtitleStyle;
import com.cytavex.hss.PlayerState;
import com.cytavex.hss.license.WidevineLicenseServer;
import com.cytavex.splayer.SPlayerModuleInitHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * STAND-IN for the Cytavex player engine, a native library that is not available here. It has the
 * members the SDK's backend calls and hands the real work to Android's MediaPlayer, which plays
 * progressive files and HLS (not DASH). States follow PlayerState's numbering and the engine's
 * info codes (1280 source loaded, 1281 play, 1282 paused, 1283 seeking, 1284 stopped, 1285 source
 * unloaded) go to the info listener. Protected content asks the Widevine licence server
 * (stand-in) for its keys.
 */
public class LgyPlayer
{
    public interface AdaptiveStreamingListener
    {
        void onNewAudioLevelSelected(int bufHealth, int bufLevel);

        void onNewVideoLevelSelected(int bufHealth, int bufLevel);
    }

    public interface OnSubtitleEventListener
    {
        void onHideSubtitle(int id);

        void onShowSubtitle(LgySubtitle subtitle);
    }

    public interface EventListener
    {
    }

    public interface ExtraInfoListener
    {
    }

    public static final int INFO_SOURCE_LOADED = 1280;
    public static final int INFO_PLAY = 1281;
    public static final int INFO_PAUSED = 1282;
    public static final int INFO_SEEKING = 1283;
    public static final int INFO_STOPPED = 1284;
    public static final int INFO_SOURCE_UNLOADED = 1285;

    /** extra of onError(MEDIA_ERROR_UNKNOWN, extra): the source could not be opened in time. */
    public static final int ERROR_CONNECT_TIMEOUT = -1100;
    /** extra of onError(MEDIA_ERROR_UNKNOWN, extra): the content's keys could not be obtained. */
    public static final int ERROR_DRM_LICENSE = -1101;

    /** Parameters read by the engine (others are kept). */
    public static final String PARAM_CONNECT_TIMEOUT = "connect_timeout";
    public static final String PARAM_LICENSE_URL = "drm_license_url";
    public static final String PARAM_LICENSE_PREFIX = "drm_license_param_";
    public static final String PARAM_OFFLINE_KEYSET = "drm_offline_keyset";
    public static final String PARAM_DRM_SECURITY_LEVEL = "drm_security_level";

    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final String TAG = "LgyPlayer";

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer mp;
    private PlayerState state = PlayerState.INITIALIZED;
    private PlayerState stateBeforeSeek = PlayerState.OPEN;
    private boolean prepared = false;
    private boolean paused = false;
    private boolean startWhenPrepared = false;
    private long pendingPosition = -1;
    private String url;
    private final ArrayList<String> sources = new ArrayList<String>();
    private int sourceIndex = 0;
    private final HashMap<String, String> params = new HashMap<String, String>();

    private float volume = 1f;
    private boolean screenOn = false;
    private boolean autoAdjustBluetoothDelay = false;
    private int bluetoothDelaySize = 0;
    private long ioCallback = 0;
    private int bufferPercent = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;

    private SurfaceHolder holder;
    private Surface surface;
    private FrameLayout subtitlesContainer;
    private TextView subtitleView;
    private HSSSubtitleStyle subtitleStyle = new HSSSubtitleStyle();
    private SPlayerModuleInitHandler moduleHandler;

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
    private AdaptiveStreamingListener adaptiveStreamingListener;
    private EventListener eventListener;
    private ExtraInfoListener extraInfoListener;
    private OnSubtitleEventListener onSubtitleEventListener;

    private final Runnable connectTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            if (mp != null && state == PlayerState.OPENING)
            {
                HSSLog.warn(TAG, "open timed out: " + url);
                fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, ERROR_CONNECT_TIMEOUT);
            }
        }
    };

    public LgyPlayer(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // ---- commands

    /**
     * Opens a source (URL or file path). Playback starts with start().
     *
     * @param forcepl2 kept for the engine's stereo downmix; MediaPlayer decides itself
     * @return 0, or -1 when the source cannot be opened
     */
    public int open(String url, boolean forcepl2)
    {
        sources.clear();
        sources.add(url);
        sourceIndex = 0;
        return openSource(url);
    }

    /** Adds a fallback source, opened when the ones before it fail to open. */
    public int addSource(String source)
    {
        if (source == null)
        {
            return -1;
        }
        sources.add(source);
        return 0;
    }

    private int openSource(String source)
    {
        releasePlayer(false);
        url = source;
        prepared = false;
        paused = false;
        pendingPosition = -1;
        videoWidth = 0;
        videoHeight = 0;
        try
        {
            mp = new MediaPlayer();
            attachListeners(mp);
            Uri uri = Uri.parse(source);
            String scheme = uri.getScheme();
            if ("content".equalsIgnoreCase(scheme) || "android.resource".equalsIgnoreCase(scheme))
            {
                mp.setDataSource(context, uri);
            }
            else
            {
                mp.setDataSource(source);
            }
            mp.setVolume(volume, volume);
            if (holder != null)
            {
                mp.setDisplay(holder);
            }
            else if (surface != null)
            {
                mp.setSurface(surface);
            }
            state = PlayerState.OPENING;
            mp.prepareAsync();
        }
        catch (Exception e)
        {
            HSSLog.error(TAG, "cannot open " + source + ": " + e);
            releasePlayer(false);
            state = PlayerState.ERROR;
            return -1;
        }
        int timeout = parseInt(params.get(PARAM_CONNECT_TIMEOUT), 0);
        handler.removeCallbacks(connectTimeout);
        if (timeout > 0)
        {
            handler.postDelayed(connectTimeout, timeout);
        }
        return 0;
    }

    public int start()
    {
        if (mp == null)
        {
            return -1;
        }
        if (!prepared)
        {
            startWhenPrepared = true;
            return 0;
        }
        if (state == PlayerState.PLAYING && !paused)
        {
            return 0;
        }
        try
        {
            mp.start();
        }
        catch (IllegalStateException e)
        {
            return -1;
        }
        paused = false;
        state = PlayerState.PLAYING;
        info(INFO_PLAY, 0);
        return 0;
    }

    public int pause()
    {
        if (mp == null)
        {
            return -1;
        }
        startWhenPrepared = false;
        if (!prepared || paused)
        {
            return 0;
        }
        try
        {
            mp.pause();
        }
        catch (IllegalStateException e)
        {
            return -1;
        }
        paused = true;
        state = PlayerState.OPEN;
        info(INFO_PAUSED, 0);
        return 0;
    }

    public int unpause()
    {
        if (mp == null || !prepared)
        {
            return -1;
        }
        return start();
    }

    public int stop()
    {
        if (mp == null)
        {
            return -1;
        }
        boolean hadSource = url != null;
        releasePlayer(false);
        state = PlayerState.INITIALIZED;
        info(INFO_STOPPED, 0);
        if (hadSource)
        {
            info(INFO_SOURCE_UNLOADED, 0);
        }
        return 0;
    }

    public void reset()
    {
        boolean hadSource = mp != null;
        releasePlayer(false);
        state = PlayerState.INITIALIZED;
        if (hadSource)
        {
            info(INFO_SOURCE_UNLOADED, 0);
        }
    }

    public void release()
    {
        releasePlayer(true);
        state = PlayerState.UNINITIALIZED;
    }

    private void releasePlayer(boolean all)
    {
        handler.removeCallbacks(connectTimeout);
        startWhenPrepared = false;
        prepared = false;
        paused = false;
        if (mp != null)
        {
            MediaPlayer old = mp;
            mp = null;
            try
            {
                old.reset();
            }
            catch (Exception e)
            {
            }
            old.release();
        }
        hideSubtitle(0);
        if (all)
        {
            onBufferingUpdateListener = null;
            onCompletionListener = null;
            onErrorListener = null;
            onInfoListener = null;
            onPreparedListener = null;
            onVideoSizeChangedListener = null;
            adaptiveStreamingListener = null;
            onSubtitleEventListener = null;
        }
    }

    /** Seeks to a position, ms. Before the source is loaded the position is applied once it is. */
    public boolean setPosition(long position)
    {
        if (mp == null)
        {
            return false;
        }
        if (!prepared)
        {
            pendingPosition = position;
            return true;
        }
        try
        {
            if (state != PlayerState.SEEKING)
            {
                stateBeforeSeek = state;
            }
            state = PlayerState.SEEKING;
            info(INFO_SEEKING, 0);
            mp.seekTo((int) Math.max(0, position));
            return true;
        }
        catch (IllegalStateException e)
        {
            state = stateBeforeSeek;
            return false;
        }
    }

    /** Selects a track by index; -1 deselects the selected timed-text track (subtitles off). */
    public boolean selectTrack(LgyTrack.TrackType type, int index)
    {
        if (mp == null || !prepared)
        {
            return false;
        }
        try
        {
            if (index == -1)
            {
                mp.deselectTrack(mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT));
                hideSubtitle(0);
                return true;
            }
            mp.selectTrack(index);
            return true;
        }
        catch (Exception e)
        {
            HSSLog.warn(TAG, "cannot select track " + index + ": " + e.getMessage());
            return false;
        }
    }

    public void setVolume(float volume)
    {
        this.volume = volume;
        if (mp != null)
        {
            mp.setVolume(volume, volume);
        }
    }

    public void setParam(String name, String value)
    {
        if (name != null)
        {
            params.put(name, value);
        }
    }

    public void setScreenOnWhilePlaying(boolean screenOn)
    {
        this.screenOn = screenOn;
        if (mp != null && holder != null)
        {
            mp.setScreenOnWhilePlaying(screenOn);
        }
    }

    /** Kept: MediaPlayer compensates Bluetooth latency itself. */
    public void setAutoAdjustBluetoothDelay(boolean autoAdjust, int size)
    {
        this.autoAdjustBluetoothDelay = autoAdjust;
        this.bluetoothDelaySize = size;
    }

    /** Kept: the native I/O hook has no use with MediaPlayer. */
    public void setIOCallback(long callback)
    {
        this.ioCallback = callback;
    }

    // ---- getters

    public long getDuration()
    {
        if (mp == null || !prepared)
        {
            return 0;
        }
        try
        {
            return Math.max(0, mp.getDuration());
        }
        catch (IllegalStateException e)
        {
            return 0;
        }
    }

    public long getPosition()
    {
        if (mp == null || !prepared)
        {
            return pendingPosition > 0 ? pendingPosition : 0;
        }
        try
        {
            return mp.getCurrentPosition();
        }
        catch (IllegalStateException e)
        {
            return 0;
        }
    }

    /** Position in a live stream, ms (MediaPlayer counts from the join point). */
    public long getLivePosition()
    {
        return getPosition();
    }

    /** MediaPlayer does not report the bandwidth it uses. */
    public double getCurrentBandwidth()
    {
        return 0;
    }

    public double getPictureAspectRatio()
    {
        if (videoWidth > 0 && videoHeight > 0)
        {
            return (double) videoWidth / videoHeight;
        }
        return 16. / 9.;
    }

    public double getSampleAspectRatio()
    {
        return 1.0;
    }

    public double getRate()
    {
        if (mp != null && prepared && Build.VERSION.SDK_INT >= 23)
        {
            try
            {
                return mp.getPlaybackParams().getSpeed();
            }
            catch (Exception e)
            {
            }
        }
        return 1.0;
    }

    public String getRedirectedUrl()
    {
        return url != null ? url : "";
    }

    /** @return the PlayerState ordinal */
    public int getState()
    {
        return state.ordinal();
    }

    public LgyTrack[] getTracks()
    {
        ArrayList<LgyTrack> tracks = new ArrayList<LgyTrack>();
        if (mp != null && prepared)
        {
            try
            {
                MediaPlayer.TrackInfo[] infos = mp.getTrackInfo();
                for (int i = 0; infos != null && i < infos.length; i++)
                {
                    LgyTrack.TrackType type;
                    switch (infos[i].getTrackType())
                    {
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO:
                            type = LgyTrack.TrackType.TYPE_VIDEO;
                            break;
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                            type = LgyTrack.TrackType.TYPE_AUDIO;
                            break;
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                            type = LgyTrack.TrackType.TYPE_SUBTITLE;
                            break;
                        default:
                            type = LgyTrack.TrackType.TYPE_DATA;
                            break;
                    }
                    LgyTrack track = new LgyTrack(type, i);
                    String language = infos[i].getLanguage();
                    track.setMetadata("language", language);
                    track.setMetadata("name", language);
                    tracks.add(track);
                }
            }
            catch (Exception e)
            {
                HSSLog.debug(TAG, "no track info: " + e.getMessage());
            }
        }
        return tracks.toArray(new LgyTrack[tracks.size()]);
    }

    public int getSelectedTrackIndex(LgyTrack.TrackType type)
    {
        if (mp == null || !prepared || Build.VERSION.SDK_INT < 21)
        {
            return -1;
        }
        int mediaType;
        switch (type)
        {
            case TYPE_VIDEO:
                mediaType = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO;
                break;
            case TYPE_AUDIO:
                mediaType = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO;
                break;
            case TYPE_SUBTITLE:
                mediaType = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT;
                break;
            default:
                mediaType = MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_METADATA;
                break;
        }
        try
        {
            return mp.getSelectedTrack(mediaType);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    public String getVideoCodecName()
    {
        return metric(Build.VERSION.SDK_INT >= 26 ? MediaPlayer.MetricsConstants.CODEC_VIDEO : null);
    }

    public String getAudioCodecName()
    {
        return metric(Build.VERSION.SDK_INT >= 26 ? MediaPlayer.MetricsConstants.CODEC_AUDIO : null);
    }

    private String metric(String key)
    {
        if (key == null || mp == null || !prepared)
        {
            return "";
        }
        try
        {
            PersistableBundle metrics = mp.getMetrics();
            String value = metrics != null ? metrics.getString(key) : null;
            return value != null ? value : "";
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public int getVideoWidth()
    {
        return videoWidth;
    }

    public int getVideoHeight()
    {
        return videoHeight;
    }

    public boolean isLive()
    {
        if (mp == null || !prepared)
        {
            return false;
        }
        try
        {
            return mp.getDuration() <= 0;
        }
        catch (IllegalStateException e)
        {
            return false;
        }
    }

    public boolean isPaused()
    {
        return paused;
    }

    public boolean isPlaying()
    {
        if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING)
        {
            return true;
        }
        return state == PlayerState.SEEKING && stateBeforeSeek == PlayerState.PLAYING;
    }

    // ---- output

    public void setSurface(Surface surface)
    {
        this.surface = surface;
        this.holder = null;
        if (mp != null)
        {
            mp.setSurface(surface);
        }
    }

    public void setDisplay(SurfaceHolder holder, int w, int h, int surfaceFormat)
    {
        this.holder = holder;
        this.surface = null;
        if (mp != null)
        {
            mp.setDisplay(holder);
            if (holder != null)
            {
                mp.setScreenOnWhilePlaying(screenOn);
            }
        }
    }

    public void setSubtitlesContainer(FrameLayout container)
    {
        hideSubtitle(0);
        this.subtitlesContainer = container;
    }

    public void setSubtitlesStyle(HSSSubtitleStyle style)
    {
        if (style != null)
        {
            this.subtitleStyle = style;
        }
    }

    public void setModuleHandler(SPlayerModuleInitHandler handler)
    {
        this.moduleHandler = handler;
    }

    // ---- listeners

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener)
    {
        onBufferingUpdateListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        onErrorListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
    {
        onInfoListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        onPreparedListener = listener;
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener)
    {
        onVideoSizeChangedListener = listener;
    }

    public void setAdaptiveStreamingListener(AdaptiveStreamingListener listener)
    {
        adaptiveStreamingListener = listener;
    }

    public void setEventListener(EventListener listener)
    {
        eventListener = listener;
    }

    public void setExtraInfoListener(ExtraInfoListener listener)
    {
        extraInfoListener = listener;
    }

    public void setOnSubtitleEventListener(OnSubtitleEventListener listener)
    {
        onSubtitleEventListener = listener;
    }

    // ---- MediaPlayer callbacks

    private void attachListeners(final MediaPlayer player)
    {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer p)
            {
                if (p != mp)
                {
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                prepared = true;
                state = PlayerState.OPEN;
                try
                {
                    videoWidth = p.getVideoWidth();
                    videoHeight = p.getVideoHeight();
                }
                catch (Exception e)
                {
                }
                info(INFO_SOURCE_LOADED, 0);
                if (adaptiveStreamingListener != null)
                {
                    // a progressive source has one level: the one selected now
                    adaptiveStreamingListener.onNewVideoLevelSelected(bufferPercent, 0);
                    adaptiveStreamingListener.onNewAudioLevelSelected(bufferPercent, 0);
                }
                if (pendingPosition > 0)
                {
                    long position = pendingPosition;
                    pendingPosition = -1;
                    try
                    {
                        p.seekTo((int) position);
                    }
                    catch (IllegalStateException e)
                    {
                    }
                }
                if (onPreparedListener != null)
                {
                    onPreparedListener.onPrepared(p);
                }
                if (startWhenPrepared && p == mp)
                {
                    startWhenPrepared = false;
                    start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer p)
            {
                if (p != mp)
                {
                    return;
                }
                if (state != PlayerState.ERROR)
                {
                    state = PlayerState.COMPLETED;
                }
                paused = false;
                if (onCompletionListener != null)
                {
                    onCompletionListener.onCompletion(p);
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra)
            {
                if (p != mp)
                {
                    return true;
                }
                HSSLog.error(TAG, "playback error " + what + "/" + extra + " on " + url);
                if (!prepared && sourceIndex + 1 < sources.size())
                {
                    // try the next source
                    final String next = sources.get(++sourceIndex);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (openSource(next) < 0)
                            {
                                fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                            }
                        }
                    });
                    return true;
                }
                handler.removeCallbacks(connectTimeout);
                state = PlayerState.ERROR;
                return onErrorListener != null && onErrorListener.onError(p, what, extra);
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener()
        {
            @Override
            public boolean onInfo(MediaPlayer p, int what, int extra)
            {
                if (p != mp)
                {
                    return false;
                }
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == PlayerState.PLAYING)
                {
                    state = PlayerState.BUFFERING;
                }
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == PlayerState.BUFFERING)
                {
                    state = PlayerState.PLAYING;
                }
                return onInfoListener != null && onInfoListener.onInfo(p, what, extra);
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            @Override
            public void onSeekComplete(MediaPlayer p)
            {
                if (p == mp && state == PlayerState.SEEKING)
                {
                    state = stateBeforeSeek;
                }
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
        {
            @Override
            public void onBufferingUpdate(MediaPlayer p, int percent)
            {
                if (p != mp)
                {
                    return;
                }
                bufferPercent = percent;
                if (onBufferingUpdateListener != null)
                {
                    onBufferingUpdateListener.onBufferingUpdate(p, percent);
                }
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
        {
            @Override
            public void onVideoSizeChanged(MediaPlayer p, int width, int height)
            {
                if (p != mp)
                {
                    return;
                }
                videoWidth = width;
                videoHeight = height;
                if (onVideoSizeChangedListener != null)
                {
                    onVideoSizeChangedListener.onVideoSizeChanged(p, width, height);
                }
            }
        });
        player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener()
        {
            @Override
            public void onTimedText(MediaPlayer p, TimedText text)
            {
                if (p != mp)
                {
                    return;
                }
                if (text == null || text.getText() == null || text.getText().length() == 0)
                {
                    hideSubtitle(0);
                }
                else
                {
                    showSubtitle(new LgySubtitle(0, text.getText()));
                }
            }
        });
        if (Build.VERSION.SDK_INT >= 26)
        {
            player.setOnDrmInfoListener(new MediaPlayer.OnDrmInfoListener()
            {
                @Override
                public void onDrmInfo(MediaPlayer p, MediaPlayer.DrmInfo drmInfo)
                {
                    if (p == mp)
                    {
                        provideKeys(p, drmInfo);
                    }
                }
            });
        }
    }

    /**
     * Gets the keys of protected content: restores stored offline keys, or asks the licence
     * server with the licence parameters. Runs in the DRM info callback, before prepared.
     */
    private void provideKeys(MediaPlayer p, MediaPlayer.DrmInfo drmInfo)
    {
        if (Build.VERSION.SDK_INT < 26)
        {
            return;
        }
        try
        {
            if (drmInfo.getPssh() == null || !drmInfo.getPssh().containsKey(WIDEVINE))
            {
                throw new IllegalStateException("no Widevine data in the content");
            }
            p.prepareDrm(WIDEVINE);
            String level = params.get(PARAM_DRM_SECURITY_LEVEL);
            if (level != null)
            {
                p.setDrmPropertyString("securityLevel", level);
            }
            String offlineKeys = params.get(PARAM_OFFLINE_KEYSET);
            if (offlineKeys != null)
            {
                p.restoreKeys(android.util.Base64.decode(offlineKeys, android.util.Base64.NO_WRAP));
                return;
            }
            String licenseUrl = params.get(PARAM_LICENSE_URL);
            if (licenseUrl == null)
            {
                throw new IllegalStateException("protected content without licence server");
            }
            HashMap<String, String> licenseParams = new HashMap<String, String>();
            for (String name : params.keySet())
            {
                if (name.startsWith(PARAM_LICENSE_PREFIX))
                {
                    licenseParams.put(name.substring(PARAM_LICENSE_PREFIX.length()), params.get(name));
                }
            }
            android.media.MediaDrm.KeyRequest request = p.getKeyRequest(null, drmInfo.getPssh().get(WIDEVINE), "video/mp4",
                    android.media.MediaDrm.KEY_TYPE_STREAMING, null);
            byte[] response = WidevineLicenseServer.requestLicense(licenseUrl, licenseParams, request.getData());
            p.provideKeyResponse(null, response);
        }
        catch (Exception e)
        {
            HSSLog.error(TAG, "no keys for protected content: " + e.getMessage());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, ERROR_DRM_LICENSE);
                }
            });
        }
    }

    /** Ends the current source with an error reported to the error listener. */
    private void fail(int what, int extra)
    {
        MediaPlayer p = mp;
        releasePlayer(false);
        state = PlayerState.ERROR;
        boolean handled = onErrorListener != null && onErrorListener.onError(p, what, extra);
        if (!handled && onCompletionListener != null)
        {
            onCompletionListener.onCompletion(p);
        }
    }

    private void info(int what, int extra)
    {
        if (onInfoListener != null)
        {
            onInfoListener.onInfo(mp, what, extra);
        }
    }

    private void showSubtitle(LgySubtitle subtitle)
    {
        if (onSubtitleEventListener != null)
        {
            onSubtitleEventListener.onShowSubtitle(subtitle);
        }
        if (subtitlesContainer != null)
        {
            if (subtitleView == null)
            {
                subtitleView = new TextView(subtitlesContainer.getContext());
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                subtitlesContainer.addView(subtitleView, lp);
            }
            subtitleView.setTextColor(subtitleStyle.textColor);
            subtitleView.setBackgroundColor(subtitleStyle.backgroundColor);
            subtitleView.setTextSize(subtitleStyle.textSizeSp);
            subtitleView.setText(subtitle.getText());
        }
    }

    private void hideSubtitle(int id)
    {
        if (subtitleView != null && subtitlesContainer != null)
        {
            subtitlesContainer.removeView(subtitleView);
            subtitleView = null;
            if (onSubtitleEventListener != null)
            {
                onSubtitleEventListener.onHideSubtitle(id);
            }
        }
        else if (onSubtitleEventListener != null && mp != null)
        {
            onSubtitleEventListener.onHideSubtitle(id);
        }
    }

    private static int parseInt(String value, int defaultValue)
    {
        try
        {
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }
}
