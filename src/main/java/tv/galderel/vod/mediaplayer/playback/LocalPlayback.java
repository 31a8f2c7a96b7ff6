/*
 * Plays one media item at a time through a single shared ad-capable player and reports progress to
 * a Playback.Callback. play reloads media when the id changes, when no player exists or when the
 * last reported state was ERROR; otherwise it only reapplies audio focus. loadMedia either opens a
 * downloaded item by its download id or fetches session info from the backend off the main thread,
 * then opens the URL that the streaming session returns. The player's state, playing flag and rate
 * arrive through AdsPlayerListener, which fills the fields that getState and isPlaying read. Audio
 * focus changes and the headphones-unplugged broadcast feed back into configurePlayerState and a
 * pause command, and initialize must run before getInstance.
 */
package tv.galderel.vod.mediaplayer.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cytevan.ads.AdsPlayerLegacy;
import com.cytevan.ads.IAdsPlayer;
import com.cytevan.ads.IAdsPlayerListener;
import com.cytevan.ads.model.IAd;
import com.cytevan.ads.model.IAdTunnel;
import com.cytavex.hss.PlayerState;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgySubtitle;
import com.cytavex.player.LgyTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tv.broadpeak.smartlib.SmartLib;
import tv.broadpeak.smartlib.session.streaming.StreamingSession;
import tv.broadpeak.smartlib.session.streaming.StreamingSessionResult;
import tv.galderel.vod.data.DataStore;
import tv.galderel.vod.data.DeodApiClient;
import tv.galderel.vod.data.models.api.ApiResponse;
import tv.galderel.vod.data.models.api.AssetMarker;
import tv.galderel.vod.data.models.api.SessionInfo;
import tv.galderel.vod.data.models.api.Video;
import tv.galderel.vod.mediaplayer.MediaService;
import tv.galderel.vod.mediaplayer.model.MediaProvider;
import tv.galderel.vod.mediaplayer.model.MutableMediaMetadata;
import tv.galderel.vod.mediaplayer.utils.LogHelper;
import tv.galderel.vod.mediaplayer.utils.MediaIdHelper;
import tv.galderel.vod.uiconfig.DisplayMgr;
import tv.galderel.vod.utilities.Helper;

/**
 * An Playback class for a local playback.
 */
public final class LocalPlayback implements Playback {

    private static final String LOG_TAG = LogHelper.makeLogTag(LocalPlayback.class);

    // Audio focus states kept in audioFocusState.
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;

    private final Context context;

    /**
     * Matches only the audio-becoming-noisy broadcast, so noisyReceiver sees nothing else while it
     * is registered.
     */
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Does not pause the player directly: while isPlaying reports true it sends a CMD_PAUSE
     * command to MediaService, so the pause is routed through the service rather than acting on
     * the player here.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) ) {
                LogHelper.debug(LOG_TAG, "Headphones disconnected.");
                if (isPlaying()) {
                    Intent i = new Intent(context, MediaService.class);
                    i.setAction("tv.galderel.vod.mediaplayer.ACTION_CMD");
                    i.putExtra("CMD_NAME", "CMD_PAUSE");
                    LocalPlayback.this.context.startService(i);
                }
            }
        }
    };
    /**
     * Guards both registration calls so each happens once; Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered;

    private final MediaProvider mediaProvider;

    /**
     * Null until loadMedia creates it and again after releaseResources(true); methods such as
     * getTracks, seekTo and getCurrentPosition check for null before using it.
     */
    private AdsPlayerLegacy player;
    private final AudioManager audioManager;
    /**
     * Last state reported by onPlayerStateChange, set to UNINITIALIZED on release; it stays null
     * until a player first reports, which getState maps to STATE_NONE.
     */
    private PlayerState playerState;
    /**
     * Refreshed from the player on every state or volume callback; together with playbackRate it
     * decides isPlaying.
     */
    private boolean playing;

    // Type of audio focus we have:
    private int audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;

    private Playback.Callback callback;
    private String currentMediaId;
    /**
     * Set by play and by a transient focus loss while playing. configurePlayerState consumes it by
     * starting playback once and clearing it, and isPlaying already counts it as playing before
     * the player has started.
     */
    private boolean resumeOnFocusGain;

    /**
     * Written from player.getVolume() in the listener callbacks; isPlaying needs it above zero, so
     * it starts at 0 and is reset to 0 on release.
     */
    private double playbackRate = 0;

    /**
     * Copied from loadMedia's argument so the OPEN handler can decide whether to start playback
     * once the stream is open.
     */
    private boolean autoplay = false;
    /**
     * Pending start position in milliseconds, or null for none. Filled by setPendingPosition or
     * from the session's seek time, applied and cleared on OPEN, and cleared on release.
     */
    private Long seekPosition = null;

    private Playback.PlaybackMediaType mediaType = Playback.PlaybackMediaType.UNKNOWN;
    /**
     * Kept even while no player exists, so loadMedia can attach it when video loads later;
     * subtitle views are also drawn into it.
     */
    private FrameLayout videoContainer;
    /**
     * Filled from the session's markers in onNext and cleared by releaseResources(true).
     */
    private ArrayList<MarkerInfo> markers = new ArrayList<>();
    /**
     * Set when an ad starts, cleared when it ends or when the player is released.
     */
    private AdInfo adInfo;

    /**
     * Views currently added to videoContainer for the shown subtitle, so a hide can remove them
     * and the next show can replace them.
     */
    private ArrayList<View> subtitleViews = new ArrayList<>();

    /**
     * The listener objects are created once and attached to every new player that loadMedia
     * builds.
     */
    private IAdsPlayerListener adsPlayerListener = new AdsPlayerListener();

    private AdsPlayerLegacyListener legacyListener =
            new AdsPlayerLegacyListener();

    private AdsPlayerSubtitleEventListener subtitleListener = new AdsPlayerSubtitleEventListener();

    /**
     * Maps each system focus change to one of the three internal states. Only a transient loss
     * records whether to resume, so a permanent loss leaves resumeOnFocusGain as it was.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            focusChange -> {
                LogHelper.debug(LOG_TAG, "AudioManager.onAudioFocusChange() focusChange: ", focusChange);
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        audioFocusState = AUDIO_FOCUSED;
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        audioFocusState = AUDIO_NO_FOCUS_CAN_DUCK;
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
                        // Recorded before the pause that follows, so a later AUDIOFOCUS_GAIN
                        // restarts playback through configurePlayerState; pause keeps this flag
                        // because it calls releaseResources(false).
                        resumeOnFocusGain = player != null && player.isPlaying();
                        break;
                    default:
                        break;
                }

                // Focus can change while no player is loaded, and the ducking and focused paths of
                // configurePlayerState use player without a check.
                if (player != null) {
                    // Update the player state based on the change ;
                    configurePlayerState();
                }
            };

    /**
     * Created together with each new player and stopped when that player is released; loadMedia
     * asks it for the URL to open for streamed media.
     */
    private StreamingSession streamingSession;

    private static LocalPlayback instance;
    /**
     * Held only while a streamed source is open; both release paths drop it, and the isHeld check
     * keeps it from being released when it is not held.
     */
    private final WifiManager.WifiLock wifiLock;

    /**
     * Private so the only instance comes from initialize; the Wi-Fi lock is created here but
     * acquired only once a stream has opened.
     */
    private LocalPlayback(Context context) {
        this.context = context;
        mediaProvider = MediaProvider.getInstance();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        this.wifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "uAmp_lock");
    }

    /**
     * Synchronized so concurrent first calls create just one instance; later calls keep the first
     * context and ignore the new one, but a null context throws even when an instance exists.
     */
    public static synchronized void initialize(Context context) {
        if (context == null)
            throw new NullPointerException("Provided application context is null");

        if (instance == null)
            instance = new LocalPlayback(context);
    }

    /**
     * Throws NullPointerException carrying the hint message when initialize has not run yet.
     */
    public static LocalPlayback getInstance() {
        return Objects.requireNonNull(instance, "Please call initialize() before getting the instance.");
    }

    /**
     * Only logs; playback actually begins through play.
     */
    @Override
    public void start() {
        LogHelper.debug(LOG_TAG, "start()");
    }

    /**
     * Stop the local player.
     * @param notifyListeners only logged
     */
    @Override
    public void stop(boolean notifyListeners) {
        LogHelper.debug(LOG_TAG, "stop() notifylisteners: " + notifyListeners);
        giveUpAudioFocus();
        unregisterNoisyReceiver();
        releaseResources(true);
    }

    /**
     * Nothing to synchronise for local playback; getCurrentPosition reads the position from the
     * player on demand.
     */
    @Override
    public void syncPosition() {
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    /**
     * Translates the player's state into a session state. PLAYING is reported as paused when
     * isPlaying is false, so playing true with playbackRate 0 gives STATE_PAUSED. ERROR and any
     * state not listed fall through to STATE_NONE.
     */
    @Override
    public int getState() {
        if (playerState == null) {
            return PlaybackStateCompat.STATE_NONE;
        }

        switch (playerState) {
            case INITIALIZED:
            case OPENING:
                return  PlaybackStateCompat.STATE_CONNECTING;

            case OPEN:
                return PlaybackStateCompat.STATE_PAUSED;

            case COMPLETED:
                return  PlaybackStateCompat.STATE_STOPPED;

            case PLAYING:
                return isPlaying() ? PlaybackStateCompat.STATE_PLAYING :
                        PlaybackStateCompat.STATE_PAUSED;

            case SEEKING:
                return PlaybackStateCompat.STATE_PAUSED;

            case BUFFERING:
                return PlaybackStateCompat.STATE_BUFFERING;

            case UNINITIALIZED:
                return  PlaybackStateCompat.STATE_STOPPED;

            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    /**
     * && binds tighter than ||: resumeOnFocusGain true gives true even when playing is false,
     * while with it false, playing true and playbackRate 0.0 give false.
     */
    @Override
    public boolean isPlaying() {
        return resumeOnFocusGain || playing && playbackRate > 0;
    }

    @Override
    public void setMediaId(String mediaId) {
        currentMediaId = mediaId;
    }

    /**
     * Sets resumeOnFocusGain first so configurePlayerState, reached directly below or after a
     * download opens, starts playback.
     */
    @Override
    public void play(MediaSessionCompat.QueueItem item) {
        resumeOnFocusGain = true;
        tryToGetAudioFocus();
        registerNoisyReceiver();

        String mediaId = item.getDescription().getMediaId();
        // TextUtils.equals treats two nulls as equal, so a null id with no current id counts as
        // unchanged; the null-player check below still forces a load.
        boolean mediaHasChanged = !TextUtils.equals(mediaId, currentMediaId);
        if (mediaHasChanged) {
            currentMediaId = mediaId;
        }

        // A player that last reported ERROR is discarded and reloaded even for the same media.
        boolean inError = playerState == PlayerState.ERROR;

        if (mediaHasChanged || player == null || inError) {
            releaseResources(true);
            loadMedia(mediaId, true);
        } else {
            // Same media on a healthy player: the player is kept and only volume and resume are
            // reapplied according to focus.
            configurePlayerState();
        }
    }

    /**
     * With no player but a known media id, the media is loaded without autoplay so it opens
     * paused. releaseResources(false) then drops only the Wi-Fi lock, and the noisy receiver is
     * removed.
     */
    @Override
    public void pause() {
        LogHelper.debug(LOG_TAG, "pause()");

        if (player != null) {
            player.pause();
        } else {
            if (currentMediaId != null) {
                loadMedia(currentMediaId, false);
            }
        }

        // While paused, retain the A/V player but release everything else.
        releaseResources(false);
        unregisterNoisyReceiver();
    }

    @Override
    public double getPlaybackSpeed() {
        return playbackRate;
    }

    @Override
    public PlaybackMediaType getMediaType() {
        return mediaType;
    }

    /**
     * Takes effect only when the next stream reaches OPEN. A value set here wins over the
     * session's seek time, because onNext fills seekPosition only when it is null.
     */
    @Override
    public void setPendingPosition(long pos) {
        seekPosition = pos;
    }

    @Override
    public PlaybackSourceType getSourceType() {
        return PlaybackSourceType.LOCAL;
    }

    /**
     * Attached at once only for loaded video; the container is stored in every case so loadMedia
     * can attach it later and subtitles can be drawn into it. Passing null stops subtitle drawing.
     */
    @Override
    public void setVideoLayout(FrameLayout container) {
        if (player != null && mediaType == PlaybackMediaType.VIDEO) {
            player.setContainer(container);
        }
        videoContainer = container;
    }

    @Override
    public ArrayList<MarkerInfo> getMarkers() {
        // Returns the internal list itself, so callers see it emptied when releaseResources(true)
        // runs.
        return markers;
    }

    /**
     * Returns an empty list with no player or when the player reports no tracks. Each player track
     * becomes a Track whose id is the player's track index.
     */
    @Override
    public ArrayList<Playback.Track> getTracks() {
        ArrayList<Playback.Track> ret = new ArrayList<>();

        if (player != null) {
            LgyTrack[] comtrks = player.getTracks();
            if (comtrks != null) {
                for (LgyTrack atrk : comtrks) {
                    // Types not matched in the switch below, including the video type, stay VIDEO.
                    Track.TrackType vttrk = Track.TrackType.VIDEO;

                    switch (atrk.getType()) {
                        case TYPE_DATA:
                            vttrk = Track.TrackType.DATA;
                            break;
                        case TYPE_AUDIO:
                            vttrk = Track.TrackType.AUDIO;
                            break;
                        case TYPE_SUBTITLE:
                            vttrk = Track.TrackType.SUBTITLE;
                            break;
                    }

                    String lg = atrk.getMetadata("language");
                    // A missing language becomes "Undefined" and a missing name is built from the
                    // index, e.g. index 2 with language "en" gives "Track #2 - en".
                    if (lg == null) lg = "Undefined";

                    String nm = atrk.getMetadata("name");
                    if (nm == null) nm = "Track #" + atrk.getIndex() + " - " + lg;

                    Playback.Track vtrk = new Track(vttrk, nm, atrk.getIndex(), lg);
                    ret.add(vtrk);
                }

            }
        }

        return ret;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns false without a player; otherwise returns the player's result for the matching type.
     * trackId is passed through unchanged, so it should be the index getTracks placed in the
     * Track.
     */
    @Override
    public boolean selectTrack(Track.TrackType type, int trackId) {
        boolean ret = false;

        if (player != null) {
            switch (type) {
                case VIDEO:
                    ret =  player.selectTrack(LgyTrack.TrackType.TYPE_VIDEO, trackId);
                    break;

                case AUDIO:
                    ret =  player.selectTrack(LgyTrack.TrackType.TYPE_AUDIO, trackId);
                    break;

                case DATA:
                    ret =  player.selectTrack(LgyTrack.TrackType.TYPE_DATA, trackId);
                    break;

                case SUBTITLE:
                    ret =  player.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, trackId);
                    break;
            }
        }

        return ret;
    }

    @Override
    public String getCurrentMediaId() {
        return currentMediaId;
    }

    /**
     * Live streams report the player's live position instead of its plain position; 0 is returned
     * when no player exists.
     */
    @Override
    public long getCurrentPosition() {
        long ret = 0;

        if (player != null) {
            ret = player.isLive() ? player.getLivePosition() : player.getPosition();
        }

        return ret;
    }

    @Override
    public AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * Ignored without a player. The noisy receiver is registered again because pause removes it;
     * registering is a no-op when it is already registered.
     */
    @Override
    public void seekTo(long position) {
        LogHelper.debug(LOG_TAG, "seekTo() position: " + position);

        if (player != null) {
            registerNoisyReceiver();
            player.setPosition(position);
        }
    }

    // Error handling.
    protected String getErrorMessage(long errorCode, String errorDescription)
    {
        String errK = "Unknown error";

        switch ((int)errorCode) {
            case -12:
                errK = "Out of memory error";
                break;

            case -11:
                errK = "Timeout error";
                break;

            case -5:
                errK = "Network or file access error";
                break;

            case -2:
                errK = "File does not exist";
                break;

            case 2:
                errK = "File or remote resources not available";
                break;

            case 3:
                errK = "Stream container not supported/recognized";
                break;

            case 4:
                errK = "Unknown codecs used in the stream";
                break;

            case 5:
                errK = "Player is not initialized properly";
                break;

            case 6:
                errK = "No stream opened, the operation cannot be completed";
                break;

            case 7:
                errK = "Not playing, the operation cannot be completed";
                break;

            case 8:
                errK = "DRM error - the stream cannot be decoded";
                break;

            case 9:
                errK = "Invalid parameters where provided";
                break;

            case 10:
                errK = "Invalid operation";
                break;

            case 11:
                errK = "Out of memory";
                break;

            case 12:
                errK = "Unsupported operation";
                break;

            case 13:
                errK = "Timeout";
                break;

            case 22:
                errK = "The stream could not be played due to HTTP 401/Unauthorized errors";
                break;

            case 23:
                errK = "The device is offline and cannot play the stream";
                break;

            case 24:
                errK = "A live stream ended unexpectedly";
                break;

            case 256:
                errK = "Token consumption failed, the token could not be used";
                break;

            case 257:
                errK = "The stream is protected by Playready and the Playready certificates could not be downloaded from HSS servers";
                break;

            case 258:
                errK = "The rights of the download have expired";
                break;

            case 272:
                errK = "TV output in ON and not allowed";
                break;

            case 273:
                errK = "A unique device ID could not be obtained";
                break;

            case 288:
                errK = "Device is rooted and root is not allowed";
                break;

            case 320:
                errK = "Device has been blocked by HSS servers";
                break;

            case 321:
                errK = "Device must be authenticated by HSS servers before it can play a protected stream";
                break;

            case 336:
                errK = "No compatible DRM agent was available to decode the stream";
                break;
        }

        errK += " (" + errorCode + ":" + errorDescription + ")";

        return errK;
    }

    // AdsPlayer event handling.
    protected void logEvent (
            int evtId,
            Map<String, Object> evtData)
    {
        // Stays NETWORK_ERROR only for the two URL-loading branches, which set no category of
        // their own.
        String eventCategory = "NETWORK_ERROR";
        String eventText;
        // Red unless a branch below sets another colour.
        String eventColor = "#ff0000";

        switch (evtId) {
            case 268436225:
                eventCategory = "VAST_ERROR";
                eventText = "#" + (int)evtData.get("code") + " " + (String)evtData.get("description");
                break;

            case 268436226:
                eventCategory = "VMAP_ERROR";
                eventText = "#" + (int)evtData.get("code") + " " + (String)evtData.get("description");
                break;

            case 268436227:
                eventText = "Could not parse/recognize file at URL " + formatUrl((String)evtData.get("url")) +
                        " from domain " + formatUrl((String)evtData.get("domain"));
                break;

            case 268436228:
                eventText = "Could not load file at URL " + formatUrl((String)evtData.get("url")) +
                        " from domain " + formatUrl((String)evtData.get("domain"));
                break;

            case 268436229:
                eventCategory = "PLAYER_ERROR";
                eventText = "#" + (int)evtData.get("code") + " " + (String)evtData.get("description");
                break;

            case 268436480:
                eventCategory = "CLICKTHROUGH";
                eventText = "Clickthrough to " + formatUrl((String)evtData.get("clickThrough")) + " available";
                eventColor = "#00ff00";
                break;

            case 268436481:
                eventCategory = "AD";
                eventText = "Starting Ad " + buildAdText(
                        (String)evtData.get("adID"),
                        (String)evtData.get("adTitle"),
                        (IAd)evtData.get("ad"));
                eventColor = "#00ff00";
                break;

            case 268436482:
                eventCategory = "TUNNEL";
                String tunnelType = (String)evtData.get("tunnel_type");
                long startPosition = (long)evtData.get("startPosition");
                eventText = "Starting " + tunnelType;
                eventColor = "#00ff00";
                break;

            case 268436484:
                eventCategory = "STREAM";
                eventText = "Resumed";
                eventColor = "#00ff00";
                break;

            case 268436485:
                eventCategory = "STREAM";
                eventText = "Loaded media from " + formatUrl((String)evtData.get("mediaUrl"));
                eventColor = "#00ff00";
                break;

            case 268436486:
                eventCategory = "TUNNEL";
                String preloadTunnelType = (String)evtData.get("tunnel_type");
                long preloadStartPosition = (long)evtData.get("startPosition");
                eventText = "Preloading " + preloadTunnelType;
                eventColor = "#00ff00";
                break;

            case 268436487:
                eventCategory = "AD";
                eventText = "Preloading Ad " + buildAdText(
                        (String)evtData.get("adID"),
                        (String)evtData.get("adTitle"),
                        (IAd)evtData.get("ad"));
                eventColor = "#00ff00";
                break;

            case 268436488:
                // Counts what the ad XML load produced; midrolls must be non-null because isEmpty
                // is called on it. With a preroll and two midrolls the text becomes "Loaded Ads
                // XML(s): preroll 2 midroll(s) ".
                IAdTunnel preroll = (IAdTunnel)evtData.get("preroll");
                List<IAdTunnel> midrolls = (List<IAdTunnel>)evtData.get("midrolls");
                IAdTunnel postroll = (IAdTunnel)evtData.get("endroll");

                eventCategory = "ADS";
                eventText = "Loaded Ads XML(s): ";
                eventColor = "#00ff00";

                if (preroll != null) {
                    eventText += "preroll ";
                }
                if (!midrolls.isEmpty()) {
                    eventText += midrolls.size() + " midroll(s) ";
                }
                if (postroll != null) {
                    eventText += "endroll";
                }

                break;

            case 268436489:
                eventCategory = "STREAM";
                eventText = "Interrupted";
                eventColor = "#00ff00";
                break;

            case 268436490:
                eventCategory = "AD";
                eventText = "Ending Ad " + buildAdText(
                        (String)evtData.get("adID"),
                        (String)evtData.get("adTitle"),
                        null);
                eventColor = "#00ff00";
                break;

            case 268436491:
                eventCategory = "TUNNEL";
                eventText = "Ending " + (String)evtData.get("tunnel_type");
                eventColor = "#00ff00";
                break;

            default:
                eventCategory = "UNKNOWN";
                eventText = "Unknown event";
                eventColor = "a9a9a9";
                break;
        }

        // This runs before the tracking override below, so tracking ids are logged here as
        // "Unknown event".
        LogHelper.debug(LOG_TAG, "AdsPlayerListener.logEvent():" + eventText);

        // Tracking events fall into the default branch above and get their text here.
        if (evtId >= 268436736 && evtId <= 268436992) {
            // Ids inside the range that no case matches keep the default "Unknown event" text as
            // the prefix of the message built below.
            switch (evtId) {
                case 268436736:
                    eventText = "Impression";
                    break;
                case 268436737:
                    eventText = "Event 'creativeView'";
                    break;
                case 268436738:
                    eventText = "Event 'start'";
                    break;
                case 268436739:
                    eventText = "Event 'firstQuartile'";
                    break;
                case 268436740:
                    eventText = "Event 'midpoint'";
                    break;
                case 268436741:
                    eventText = "Event 'thirdQuartile'";
                    break;
                case 268436742:
                    eventText = "Event 'complete'";
                    break;
                case 268436745:
                    eventText = "Event 'error' for VAST #" + (int)evtData.get("code");
                    break;
                case 268436752:
                    eventText = "Event 'error' for VMAP #" + (int)evtData.get("code");
                    break;
            }

            // Every tracking message gets the target URL and the ad label appended, and its colour
            // and category override those set by the default branch.
            eventText = eventText + " sent to URL " + formatUrl((String)evtData.get("url")) + " for " +
                    "Ad " + buildAdText(
                    (String)evtData.get("adID"),
                    (String)evtData.get("adTitle"),
                    null);
            eventColor = "#ffa500";
            eventCategory = "TRACKING";
        }

        Html.fromHtml("<font color='" + eventColor + "'>[" + eventCategory + "]</font> " + eventText + "<br/>");
        LogHelper.debug(LOG_TAG, eventText);
    }

    // Helper in building Ad related logs.
    private String buildAdText(
            String adId,
            String adTitle,
            IAd ad)
    {
        StringBuilder aret = new StringBuilder();

        aret.append("<b>");
        if (adTitle != null) {
            aret.append(adTitle);
        }
        if (adId != null) {
            if (aret.length() > 0) {
                aret.append(" ");
            }
            aret.append("(");
            aret.append(adId);
            aret.append(")");
        }

        aret.append("</b>");

        if (ad != null) {
            if (aret.length() > 0) {
                aret.append(" ");
            }

            aret.append("with URL ");
            aret.append(formatUrl(ad.getMediaFile().getUrl()));
        }

        return aret.toString();
    }

    // Utility for log.
    private String formatUrl(String url) {
        String ret = "";

        if (url == null) {
            return ret;
        }

        return "<font color='#a9a9a9'>" + url + "</font>";
    }

    // Abandon audio focus.
    private void giveUpAudioFocus() {
        LogHelper.debug(LOG_TAG, "giveUpAudioFocus()");
        if (audioManager.abandonAudioFocus(focusListener) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Release resources.
     * @param releasePlayer Indicates whether the player should be released or not
     */
    private void releaseResources(boolean releasePlayer) {
        LogHelper.debug(LOG_TAG, "releaseResources() releasePlayer: ", releasePlayer);

        if (releasePlayer) {
            if (player != null) {
                if (streamingSession != null) {
                    streamingSession.stopStreamingSession();
                }
                // Set before the player is released, so getState reports STATE_STOPPED from here
                // on.
                playerState = PlayerState.UNINITIALIZED;
                player.setContentUrl(null);
                player.release();
                player = null;
                resumeOnFocusGain = false;
                seekPosition = null;
                playing = false;
                playbackRate = 0;
                mediaType = PlaybackMediaType.UNKNOWN;
                adInfo = null;
                markers.clear();
            }
        }

        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    // Request audio focus.
    private void tryToGetAudioFocus() {
        LogHelper.debug(LOG_TAG, "tryToGetAudioFocus()");

        int result =
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusState = AUDIO_FOCUSED;
        } else {
            audioFocusState = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Reports CONNECTING, creates and wires a player on first use, then branches on the stored
     * metadata: a download id above -1 opens the download at once, otherwise session info is
     * fetched on an I/O thread and handled on the main thread. Failures release the player and
     * report a translated message through callback.onError.
     */
    private void loadMedia(String mediaId, boolean autoPlay) {
        LogHelper.debug(LOG_TAG, "loadMedia() mediaId: " + mediaId + " autoplay: " + autoPlay);

        autoplay = autoPlay;

        if (callback != null) {
            callback.onStateChanged(PlaybackStateCompat.STATE_CONNECTING);
        }

        // A player kept from an earlier load keeps its listeners and streaming session; only a new
        // player gets them.
        if (player == null) {
            player = new AdsPlayerLegacy(context);
            player.addListener(adsPlayerListener);
            player.setOnSubtitleEventListener(subtitleListener);
            player.setAdsPlayerLegacyListener(legacyListener);
            // The same legacyListener object serves several listener roles here and is also handed
            // to the streaming session.
            player.setOnPreparedListener(legacyListener);
            player.setOnErrorListener(legacyListener);
            player.setOnBufferingUpdateListener(legacyListener);
            player.setOnCompletionListener(legacyListener);

            // The license server URL is fixed per player; the per-session custom data is set later
            // in onNext.
            player.setWidevineLicenseUrl("https://wv-keyos.licensekeyserver.com");

            streamingSession = SmartLib.getInstance().createStreamingSession();
            streamingSession.attachPlayer(player, legacyListener);
        }

        // Downloaded or streaming ?
        MediaMetadataCompat metadata = mediaProvider.getMetadata(MediaIdHelper.extractMediaId(mediaId));

        // getMetadata must return non-null for the extracted id. MediaMetadataCompat.getLong
        // returns 0 for an absent key, so a missing event id becomes null in the request below,
        // and a missing download id reads as 0 and takes the download branch.
        int assetId = (int)metadata.getLong("__ASSET_ID__");
        String videoRole = metadata.getString("__VIDEO_ROLE__");
        int eventId = (int)metadata.getLong("__EVENT_ID__");

        long downloadId = metadata.getLong("__DOWNLOAD_ID__");

        // -1 marks a streamed item; any other value, including 0, opens a download by that id.
        if ( downloadId > -1 ) {
            // mediaType is decided before opening, so getMediaType and setVideoLayout see it
            // straight away.
            mediaType = metadata.getLong("__IS_AUDIO__") == 1 ?
                    PlaybackMediaType.AUDIO :
                    PlaybackMediaType.VIDEO;
            if (mediaType == PlaybackMediaType.VIDEO && videoContainer != null) {
                player.setContainer(videoContainer);
                videoContainer.setKeepScreenOn(true);
                player.setScreenOnWhilePlaying(true);
            }

            // configurePlayerState runs right after opening, applying focus and starting playback
            // when resumeOnFocusGain was set by play.
            player.openDownload(downloadId);
            configurePlayerState();
        } else {
            // Retrieve stream details from the backend & load the media.
            final AdsPlayerLegacy requestPlayer = player;
            DeodApiClient
                    .getInstance()
                    .getSessionInfo(
                        assetId, 
                        videoRole, 
                        eventId == 0 ? null : eventId, 
                        DataStore.getInstance().isSmartLibEnabled()
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ApiResponse>() {
                @Override
                public void onCompleted() {
                    Log.d(LOG_TAG, "onCompleted");
                }

                @Override
                public void onError(Throwable e) {
                    if (requestPlayer != player) {
                        return;
                    }
                    releaseResources(true);

                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                }

                @Override
                public void onNext(ApiResponse result) {
                    if (requestPlayer != player) {
                        return;
                    }
                    // Any status other than 200 releases the player and reports the translated key
                    // from result.error.
                    if (result.status == 200) {
                        SessionInfo sessionInfo = (SessionInfo)result.result;

                        // When the session says not to continue, the translated reason key is
                        // reported instead.
                        if (sessionInfo.continuee) {
                            // Picks one of the session's videos for the requested role; null means
                            // no match and ends in the not-found error below.
                            Video selectedVideo = Helper.selectVideo(sessionInfo.videos, videoRole, "stream", null);

                            if (selectedVideo != null) {
                                // Real media source Uri.
                                String mediaPath = selectedVideo.url;
                                String serviceType = sessionInfo.serviceType;

                                player.setWidevineCustomData(sessionInfo.encodedAuthXml);
                                // The stream does not start by itself once opened; the OPEN
                                // handler starts it only when autoplay is set.
                                player.setPlayWhenReady(false);

                                // Only "vast" or "vmap" ad zones hand their link to the player as
                                // content URL; other zone types leave it unset.
                                if (sessionInfo.videoAdZone != null &&
                                        (sessionInfo.videoAdZone.type.contentEquals("vast") ||
                                                sessionInfo.videoAdZone.type.contentEquals("vmap"))) {
                                    player.setContentUrl(sessionInfo.videoAdZone.link);
                                }

                                mediaType = metadata.getLong("__IS_AUDIO__") == 1 ?
                                        PlaybackMediaType.AUDIO :
                                        PlaybackMediaType.VIDEO;
                                if (mediaType == PlaybackMediaType.VIDEO && videoContainer != null) {
                                    player.setContainer(videoContainer);
                                    videoContainer.setKeepScreenOn(true);
                                    player.setScreenOnWhilePlaying(true);
                                }

                                // sessionInfo.markers must be non-null; each marker is appended to
                                // the list that getMarkers exposes.
                                for (AssetMarker amrk: sessionInfo.markers) {
                                    markers.add(new MarkerInfo(amrk.type, amrk.position));
                                }

                                // Re-reads the stored metadata by currentMediaId and copies it
                                // with the session details added, so later readers of the provider
                                // see the session id, source, MIME type and casting flag.
                                MediaMetadataCompat storedMetadata = mediaProvider.getMetadata(MediaIdHelper.extractMediaId(currentMediaId));

                                MediaMetadataCompat newMetadata = new MediaMetadataCompat.Builder(storedMetadata)
                                        .putString("__SESSION_ID__", sessionInfo.sessionId)
                                        .putString("__SERVICE_TYPE__", serviceType)
                                        .putString("__SOURCE__", mediaPath)
                                        .putLong("__IS_AUDIO__", selectedVideo.isAudio ? 1 : 0)
                                        .putString("__MIME_TYPE__", selectedVideo.mediaType)
                                        .putLong("__CASTING_ENABLED__", sessionInfo.castingEnabled ? 1 : 0)
                                        .putLong("__ENTITLEMENT_ID__", sessionInfo.entitlementId != null ? sessionInfo.entitlementId : 0)
                                        .build();

                                // Update Media Metadata with additional informations.
                                mediaProvider.updateMetadata(new MutableMediaMetadata(currentMediaId, newMetadata));

                                // The live flag comes from the stored metadata, not the session;
                                // live streams get no start position from seekTime.
                                boolean isLive = newMetadata.getLong("__IS_LIVE__") == 1;

                                if (seekPosition == null && !isLive) {
                                    // seekTime is scaled by 1000 into the millisecond position
                                    // used by the player, e.g. 90 becomes 90000.
                                    seekPosition = ((long)sessionInfo.seekTime) * 1000;
                                }

                                player.setOption("connect_timeout", "10000000");

                                // The streaming session turns the selected URL into the one
                                // actually opened; on error the player is released and the
                                // not-found message is reported.
                                StreamingSessionResult streamingResult  = streamingSession.getURL(mediaPath);
                                if ( !streamingResult.isError()) {
                                    player.open(streamingResult.getURL());
                                    // The Wi-Fi lock is taken only for streams and only once the
                                    // open call has been made; both release paths drop it.
                                    wifiLock.acquire();
                                    configurePlayerState();

                                } else {
                                    releaseResources(true);

                                    // Callback.
                                    if (callback != null) {
                                        callback.onError(DataStore.getInstance().translate("_msg_video_not_found_"));
                                    }
                                }

                            } else {
                                releaseResources(true);

                                // Callback.
                                if (callback != null) {
                                    callback.onError(DataStore.getInstance().translate("_msg_video_not_found_"));
                                }
                            }
                        } else {
                            releaseResources(true);

                            if (callback != null) {
                                callback.onError(DataStore.getInstance().translate(sessionInfo.reason.key));
                            }
                        }
                    } else {
                        releaseResources(true);

                        if (callback != null) {
                            callback.onError(DataStore.getInstance().translate(result.error.key));
                        }
                    }

                }
            });
        }
    }

    /**
     * Idempotent thanks to receiverRegistered, so play, seekTo and configurePlayerState can all
     * call it freely.
     */
    private void registerNoisyReceiver() {
        if (!receiverRegistered) {
            context.registerReceiver(noisyReceiver, noisyFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Idempotent for the same reason, so pause and stop can both call it.
     */
    private void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Reconfigures the player according to audio focus settings
     * and starts/restarts it. This method starts/restarts the MediaPlayer
     * respecting the current audio focus state. So if we have focus, it
     * will play normally; if we don't have focus, it will either
     * leave the player paused or set its volume to a low volume,
     * depending
     * on what is allowed by the current focus settings.
     */
    private void configurePlayerState() {
        LogHelper.debug(LOG_TAG, "configurePlayerState() mCurrentAudioFocusState: ", audioFocusState);

        // Without focus it delegates to pause, which keeps the player but drops the Wi-Fi lock and
        // receiver. In the other two states player must be non-null; ducking sets volume 0.2 and
        // full focus 1.0. Playback starts only when resumeOnFocusGain is set, and clearing it
        // keeps later focus changes from restarting playback.
        if (audioFocusState == AUDIO_NO_FOCUS_NO_DUCK) {
            //Pausing...
            pause();
        } else {
            registerNoisyReceiver();
            if (audioFocusState ==
                    AUDIO_NO_FOCUS_CAN_DUCK) {
                player.setVolume(0.2f);
            } else {
                player.setVolume(1.0f);
            }
            if (resumeOnFocusGain) {
                player.play();
                resumeOnFocusGain = false;
            }
        }
    }

    /**
     * Receives the core player callbacks. Its callbacks refresh playing and playbackRate, only
     * onPlayerStateChange writes playerState from the player, and both state-reporting callbacks
     * finish by passing getState to the callback.
     */
    public class AdsPlayerListener implements IAdsPlayerListener {
        @Override
        public void onPlayerEvent(IAdsPlayer player, int eventId, Map<String, Object> eventData) {

            // Every event is logged first, whether or not it is handled below.
            logEvent(eventId, eventData);

            switch (eventId) {
                // The id logEvent labels "Starting Ad" records the ad's id, title and
                // click-through URL and reports an ad break; the "Ending Ad" id clears it and
                // reports playback ready.
                case 268436481:
                    adInfo = new AdInfo();
                    adInfo.id = (String)eventData.get("adID");
                    adInfo.title = (String)eventData.get("adTitle");
                    adInfo.url = (String)eventData.get("clickThrough");

                    if (callback != null) {
                        callback.onAdBreakStarted();
                    }

                    break;

                case 268436490:
                    adInfo = null;

                    if (callback != null) callback.onPlaybackReady();
                    break;
            }
        }

        @Override
        public void onVolumeChange(IAdsPlayer player, double rate) {
            // Refreshes playing and playbackRate from the player, taking the rate from its volume,
            // and reports the derived state.
            LogHelper.debug(LOG_TAG, "AdsPlayerListener.onRateChanged() rate: " + rate);

            playing = player.isPlaying();
            playbackRate = player.getVolume();
            if (callback != null) callback.onStateChanged(getState());

        }

        @Override
        public void onPlayerProgress(IAdsPlayer player, long position, long duration) {
        }

        @Override
        public void onProgressUpdate(IAdsPlayer player, long position, long duration) {
        }

        @Override
        public void onPlayerStateChange(IAdsPlayer player, PlayerState state, long extra, String details) {
            LogHelper.debug(LOG_TAG, "AdsPlayerListener.onStateChanged() state: " + state.name(), " extra: " + extra, " details: " + details, " isPlaying: " + player.isPlaying());

            // Fields are updated before the switch so getState, called inside and at the end, sees
            // the new state.
            playerState = state;
            playing = player.isPlaying();
            playbackRate = player.getVolume();

            switch (state) {
                case ERROR:
                    // extra carries the error code and details its description, both turned into
                    // text by getErrorMessage.
                    if (callback != null) callback.onError(getErrorMessage(extra, details));
                    break;

                case COMPLETED:
                    if (callback != null) callback.onPlaybackCompleted();
                    break;

                case OPEN:
                    MediaMetadataCompat origmetadata = mediaProvider.getMetadata(MediaIdHelper.extractMediaId(currentMediaId));

                    // The duration is written into the stored metadata before onDurationChanged, so
                    // listeners reading the metadata see it.
                    MediaMetadataCompat newMetadata =
                            new MediaMetadataCompat.Builder(origmetadata)
                                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration())
                                    .build();

                    // Update media metadata.
                    mediaProvider.updateMetadata(
                            new MutableMediaMetadata(currentMediaId, newMetadata)
                    );

                    if (callback != null) {
                        callback.onDurationChanged();
                    }

                    // A pending position is applied only when it lies more than 3000 ms before the
                    // end, e.g. with duration 600000 up to 596999; a later position is not
                    // applied. The pending value is cleared either way. Without one, a live stream
                    // is moved to the position equal to its duration.
                    if (seekPosition != null) {
                        if (seekPosition < player.getDuration() - 3000) {
                            player.setPosition(seekPosition);
                        }

                        seekPosition = null;
                    } else if (LocalPlayback.this.player.isLive() ) {
                        player.setPosition(LocalPlayback.this.player.getDuration());
                    }

                    // Opening never starts playback on its own, so autoplay from loadMedia decides
                    // whether the stream starts here.
                    if (autoplay) {
                        player.play();
                    }
                    break;

                case SEEKING:
                    break;
            }

            if (callback != null) callback.onStateChanged(getState());

        }
    }

    /**
     * Only logs. onError returns true, which for MediaPlayer.OnErrorListener marks the error as
     * handled, so OnCompletionListener is not called for it.
     */
    public class AdsPlayerLegacyListener implements AdsPlayerLegacy.AdsPlayerLegacyListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {
        @Override
        public void onEvent(AdsPlayerLegacy player, int eventId, Map<String, Object> eventData) {
            LogHelper.debug(LOG_TAG, "AdsPlayerLegacyListener.onEvent() state: " + "event: " + eventId, " isPlaying: " + player.isPlaying());
        }

        @Override
        public void onBufferingUpdate(MediaPlayer player, int percent) {
            LogHelper.debug(LOG_TAG, "AdsPlayerLegacyListener.onBufferingUpdate() percent: " + percent);
        }

        @Override
        public void onCompletion(MediaPlayer player) {
            LogHelper.debug(LOG_TAG, "AdsPlayerLegacyListener.onCompletion()");
        }

        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            LogHelper.debug(LOG_TAG, "AdsPlayerLegacyListener.onError()");

            return true;
        }

        @Override
        public void onPrepared(MediaPlayer player) {
            LogHelper.debug(LOG_TAG, "AdsPlayerLegacyListener.onPrepared()");
        }
    }


    /**
     * Keeps at most one subtitle view in videoContainer: each show removes earlier views before
     * adding a white, bottom-centred TextView, and each hide removes them. Without a container,
     * shows and hides are ignored and the list is left as it is.
     */
    public class AdsPlayerSubtitleEventListener implements LgyPlayer.OnSubtitleEventListener {
        @Override
        public void onHideSubtitle(int i) {
            if (videoContainer != null) {
                for (View v: subtitleViews)
                    videoContainer.removeView(v);

                subtitleViews.clear();
            }
        }

        @Override
        public void onShowSubtitle(LgySubtitle subt) {
            if (videoContainer != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL
                );
                // The 20 dp bottom margin is converted to pixels for the container's display so
                // the text sits the same distance above the bottom edge on any density.
                lp.bottomMargin = (int)DisplayMgr.dpToPixels(20, videoContainer.getContext());

                TextView sv = new TextView(videoContainer.getContext());
                sv.setText(subt.getText());
                sv.setTextColor(Color.WHITE);

                for (View v: subtitleViews)
                    videoContainer.removeView(v);
                subtitleViews.clear();

                subtitleViews.add(sv);
                videoContainer.addView(sv, lp);
            }
        }
    }
}
