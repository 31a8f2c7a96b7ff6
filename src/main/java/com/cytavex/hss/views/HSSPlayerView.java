/*
 * Hosts the SDK player in a view. The view inflates a layout with a video surface, a subtitle area
 * and a control bar, wires those controls to an HSSPlayer, and plays the playlist items one after
 * another. initPlayer() must run before playback. It either adopts the player, playlist and index
 * handed over by the previous view's getRetainNonInstanceStateObject(), or creates a player, then
 * pushes the stored options, parameters and listeners into it. Adding the first playlist item
 * opens it on the next main-loop turn, and each completed item opens the next. A self-reposting
 * tick refreshes the controls every half second, and detaching stops it and releases the player
 * unless its state was handed on.
 */
package com.cytavex.hss.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.PlayerState;
import com.cytavex.hss.R;
import com.cytavex.hss.data.HSSPlaylist;
import com.cytavex.hss.data.HSSPlaylistItem;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Player view of the SDK: the video surface, subtitles and its own controls (close, play/pause,
 * seek bar, audio, captions, picture ratio) that show on a tap and hide after a few seconds. It
 * plays the items of its playlist in order. Set the retained state object, then call initPlayer()
 * to create (or take back) the player.
 * Play and pause run on the next turn of the main loop, like the engine's commands.
 */
public class HSSPlayerView extends FrameLayout implements SurfaceHolder.Callback
{
    /**
     * Delay after the last showControls() before hideControls runs.
     */
    private static final long CONTROLS_TIMEOUT_MS = 5000L;
    /**
     * Period of the tick that refreshes the seek bar, times and buffering indicator.
     */
    private static final long TICK_MS = 500L;

    /** What survives a configuration change: the player, its playlist and position in it. */
    private static final class RetainedState
    {
        HSSPlayer player;
        HSSPlaylist playlist;
        /**
         * Index in the playlist of the item being played, restored into currentIndex by
         * initPlayer.
         */
        int index;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    private SurfaceView surfaceView;
    private FrameLayout subtitlesContainer;
    private ProgressBar bufferingView;
    private TextView infoView;
    private RelativeLayout controlsContainer;
    private Button closeButton;
    private Button playPauseButton;
    private Button audioButton;
    private Button captionsButton;
    private Button ratioButton;
    private SeekBar seekBar;
    private TextView positionView;
    private TextView durationView;

    private HSSPlayer player;
    private HSSPlaylist playlist = new HSSPlaylist();
    /**
     * -1 means no item has been opened yet; the playlist listener uses this to open the first
     * added item.
     */
    private int currentIndex = -1;
    /**
     * Set before initPlayer(); initPlayer consumes it and resets it to null.
     */
    private Object retainedObject;
    /**
     * True once the state has been handed out, so onDetachedFromWindow leaves the player to the
     * next view instead of releasing it.
     */
    private boolean retained = false;
    /**
     * Tracks whether the surface exists, so initPlayer attaches the display only then; otherwise
     * surfaceCreated attaches it later.
     */
    private boolean surfaceReady = false;

    private boolean autoPlay = true;
    private boolean widevineOfflineMode = false;
    private boolean controlsAlwaysShown = false;
    private boolean showInfo = false;
    /**
     * False fits the whole picture inside the view; true fills the view and lets the picture
     * overflow, centred.
     */
    private boolean fillScreen = false;
    /**
     * True while the user drags the seek bar, so the tick does not overwrite the thumb and
     * position text.
     */
    private boolean seeking = false;
    /**
     * Parameters kept so that a player created later in initPlayer receives them too; a name set
     * twice keeps its last value.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Caller listeners are kept in fields so applyListeners can reinstall them on whichever player
     * is current; prepared, completion and video-size listeners are wrapped, the others are passed
     * straight through.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnInfoListener onInfoListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangeListener;
    private LgyPlayer.AdaptiveStreamingListener adaptiveStreamingListener;
    private HSSPlayerViewListeners.OnOpenItemListener onOpenItemListener;
    private HSSPlayerViewListeners.OnCloseEventListener onCloseEventListener;

    private final Runnable hideControls = new Runnable()
    {
        @Override
        public void run()
        {
            if (!controlsAlwaysShown && controlsContainer != null)
            {
                controlsContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Reposts itself forever; it is stopped only by initPlayer (before it starts again) and by
     * onDetachedFromWindow.
     */
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            updateControls();
            handler.postDelayed(this, TICK_MS);
        }
    };

    public HSSPlayerView(Context context)
    {
        super(context);
        build(context);
    }

    public HSSPlayerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        build(context);
    }

    public HSSPlayerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        build(context);
    }

    /**
     * Called by every constructor. No player exists yet at this point, so each handler checks for
     * a null player when it runs.
     */
    private void build(Context context)
    {
        LayoutInflater.from(context).inflate(R.layout.hss_player_view, this, true);
        surfaceView = (SurfaceView) findViewById(R.id.hssSurface);
        subtitlesContainer = (FrameLayout) findViewById(R.id.hssSubtitles);
        bufferingView = (ProgressBar) findViewById(R.id.hssBuffering);
        infoView = (TextView) findViewById(R.id.hssInfo);
        controlsContainer = (RelativeLayout) findViewById(R.id.controlsContainer);
        closeButton = (Button) findViewById(R.id.closeButton);
        playPauseButton = (Button) findViewById(R.id.playPauseButton);
        audioButton = (Button) findViewById(R.id.audioButton);
        captionsButton = (Button) findViewById(R.id.captionsButton);
        ratioButton = (Button) findViewById(R.id.ratioButton);
        seekBar = (SeekBar) findViewById(R.id.hssSeekBar);
        positionView = (TextView) findViewById(R.id.hssPosition);
        durationView = (TextView) findViewById(R.id.hssDuration);

        surfaceView.getHolder().addCallback(this);

        closeButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (onCloseEventListener != null)
                {
                    onCloseEventListener.onClose();
                }
            }
        });
        playPauseButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (player != null && player.isPlaying())
                {
                    pause();
                }
                else
                {
                    play();
                }
                showControls();
            }
        });
        audioButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                nextTrack(LgyTrack.TrackType.TYPE_AUDIO);
                showControls();
            }
        });
        captionsButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only shows or hides the subtitle area; the subtitle track selection is left as
                // it is.
                subtitlesContainer.setVisibility(subtitlesContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                showControls();
            }
        });
        ratioButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fillScreen = !fillScreen;
                layoutSurface();
                showControls();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                // Only user drags update the text here; updateControls sets the text itself when
                // it moves the bar.
                if (fromUser)
                {
                    positionView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
                seeking = true;
                // Cancels the pending hide so the controls stay up for the whole drag.
                handler.removeCallbacks(hideControls);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
                seeking = false;
                if (player != null)
                {
                    // Progress is in milliseconds, because updateControls sets the bar's max to
                    // the duration.
                    player.setPosition(bar.getProgress());
                }
                showControls();
            }
        });

        // Listens on the view's own playlist; initPlayer reinstalls the listener on an adopted
        // playlist.
        playlist.setListener(playlistListener);
    }

    private final HSSPlaylist.Listener playlistListener = new HSSPlaylist.Listener()
    {
        @Override
        public void onItemAdded(HSSPlaylist list, HSSPlaylistItem item)
        {
            // Only the first item is opened here; later items wait for completion of the current
            // one. The open is posted so the add call returns first, and openItem does nothing
            // while the player is null.
            if (currentIndex < 0)
            {
                currentIndex = 0;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        openItem(currentIndex);
                    }
                });
            }
        }
    };

    // ---- state across configuration changes

    public void setRetainedNonInstanceStateObject(Object state)
    {
        retainedObject = state;
    }

    /** @return the state to hand to the next view after a configuration change */
    public Object getRetainNonInstanceStateObject()
    {
        // The live player and playlist are handed over as they are; setting retained stops
        // onDetachedFromWindow from releasing a player that the next view adopts.
        RetainedState state = new RetainedState();
        state.player = player;
        state.playlist = playlist;
        state.index = currentIndex;
        retained = true;
        return state;
    }

    /**
     * Creates the player, or takes back the one of the retained state (with its playlist).
     */
    public void initPlayer()
    {
        // Both branches below end up with a player, so the rest of the method can assume one.
        HSSAgent.initialize(getContext(), null);
        // Retained state is adopted only when it carries a player; otherwise a player already held
        // by this view is kept, and a new one is created only when there is none.
        if (retainedObject instanceof RetainedState && ((RetainedState) retainedObject).player != null)
        {
            RetainedState state = (RetainedState) retainedObject;
            player = state.player;
            playlist = state.playlist;
            currentIndex = state.index;
            // The adopted playlist still points at the old view's listener, so it is pointed back
            // at this view's listener.
            playlist.setListener(playlistListener);
        }
        else if (player == null)
        {
            player = new HSSPlayer(getContext());
        }
        // Clearing both flags means a later detach releases the player unless the state is handed
        // out again.
        retainedObject = null;
        retained = false;

        // Replays options and parameters that may have been set before any player existed.
        player.setAutoPlay(autoPlay);
        player.setWidevineOfflineMode(widevineOfflineMode);
        for (Map.Entry<String, String> param : params.entrySet())
        {
            player.setParam(param.getKey(), param.getValue());
        }
        player.setSubtitlesContainer(subtitlesContainer);
        if (surfaceReady)
        {
            player.setDisplay(surfaceView.getHolder());
        }
        applyListeners();
        // Removing before posting keeps repeated initPlayer calls from running two tick loops.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public HSSPlayer getPlayer()
    {
        return player;
    }

    public HSSPlaylist getPlaylist()
    {
        return playlist;
    }

    // ---- options

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
        if (player != null)
        {
            player.setAutoPlay(autoPlay);
        }
    }

    public void setWidevineOfflineMode(boolean offlineMode)
    {
        this.widevineOfflineMode = offlineMode;
        if (player != null)
        {
            player.setWidevineOfflineMode(offlineMode);
        }
    }

    /** Sets an engine parameter (e.g. "connect_timeout", ms). */
    public void setParam(String name, String value)
    {
        params.put(name, value);
        if (player != null)
        {
            player.setParam(name, value);
        }
    }

    /** Keeps the controls shown (true) or hides them a few seconds after the last touch. */
    public void setControlsAlwaysShown(boolean alwaysShown)
    {
        controlsAlwaysShown = alwaysShown;
        if (alwaysShown)
        {
            // Turning the option off does not hide the controls at once; the next showControls()
            // schedules the hide.
            handler.removeCallbacks(hideControls);
            controlsContainer.setVisibility(View.VISIBLE);
        }
    }

    /** Shows an overlay with the playback figures (codec, size, bandwidth). */
    public void setInfoShown(boolean show)
    {
        showInfo = show;
        infoView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ---- commands

    /** Pauses (on the next turn of the main loop). */
    public void pause()
    {
        // Posting puts the command behind work already queued on the main handler, such as the
        // openItem posted when the first item is added, so play or pause reaches the player after
        // the open.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (player != null)
                {
                    player.pause();
                }
            }
        });
    }

    /** Plays or resumes (on the next turn of the main loop). */
    public void play()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (player != null)
                {
                    player.play();
                }
            }
        });
    }

    /** Shows the controls, then hides them after a few seconds. */
    public void showControls()
    {
        // Refreshes the values at once instead of waiting for the next tick, and restarts the hide
        // timer from now.
        controlsContainer.setVisibility(View.VISIBLE);
        updateControls();
        handler.removeCallbacks(hideControls);
        if (!controlsAlwaysShown)
        {
            handler.postDelayed(hideControls, CONTROLS_TIMEOUT_MS);
        }
    }

    private void openItem(int index)
    {
        HSSPlaylistItem item = playlist.get(index);
        // With no item at that index or no player, nothing happens and currentIndex stays as it
        // was.
        if (item == null || player == null)
        {
            return;
        }
        currentIndex = index;
        if (onOpenItemListener != null)
        {
            // The listener is told before the player starts opening the item.
            onOpenItemListener.onOpenItem(item);
        }
        player.open(item);
    }

    /**
     * Selects the track of the given type that follows the selected one, wrapping to the first.
     * With audio tracks at engine indices 2, 5 and 7: selected 5 picks 7; selected 7 ends the loop
     * and wraps to 2; a selected index not among them, such as -1, also picks 2; a lone track that
     * is already selected changes nothing.
     */
    private void nextTrack(LgyTrack.TrackType type)
    {
        if (player == null)
        {
            return;
        }
        LgyTrack[] tracks = player.getTracks();
        int selected = player.getSelectedTrackIndex(type);
        LgyTrack first = null;
        boolean passed = false;
        for (LgyTrack track : tracks)
        {
            if (track.getType() != type)
            {
                continue;
            }
            if (first == null)
            {
                first = track;
            }
            if (passed)
            {
                player.selectTrack(type, track.getIndex());
                return;
            }
            if (track.getIndex() == selected)
            {
                passed = true;
            }
        }
        // Reached when nothing follows the selected track, which wraps to the first, or when the
        // type has no tracks at all (first is null).
        if (first != null && first.getIndex() != selected)
        {
            player.selectTrack(type, first.getIndex());
        }
    }

    // ---- listeners

    private void applyListeners()
    {
        // Listener setters called before initPlayer only store the listener; initPlayer applies it
        // later.
        if (player == null)
        {
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // The surface is resized once the stream is prepared, when its aspect ratio is
                // known.
                layoutSurface();
                if (onPreparedListener != null)
                {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
        player.setOnInfoListener(onInfoListener);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Opens the next item only when the player reports COMPLETED and another item
                // exists; with three items and currentIndex 2, 3 < 3 fails and the caller's
                // listener is told instead.
                if (player != null && player.getState() == PlayerState.COMPLETED && currentIndex + 1 < playlist.size())
                {
                    openItem(currentIndex + 1);
                    return;
                }
                if (onCompletionListener != null)
                {
                    onCompletionListener.onCompletion(mp);
                }
            }
        });
        player.setOnErrorListener(onErrorListener);
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
        {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
            {
                // A new video size can change the aspect ratio, so the surface is laid out again.
                layoutSurface();
                if (onVideoSizeChangeListener != null)
                {
                    onVideoSizeChangeListener.onVideoSizeChanged(mp, width, height);
                }
            }
        });
        player.setAdaptiveStreamingListener(adaptiveStreamingListener);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener)
    {
        onPreparedListener = listener;
        applyListeners();
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener)
    {
        onInfoListener = listener;
        applyListeners();
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
    {
        onCompletionListener = listener;
        applyListeners();
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener)
    {
        onErrorListener = listener;
        applyListeners();
    }

    public void setOnVideoSizeChangeListener(MediaPlayer.OnVideoSizeChangedListener listener)
    {
        onVideoSizeChangeListener = listener;
        applyListeners();
    }

    public void setAdaptiveStreamingListener(LgyPlayer.AdaptiveStreamingListener listener)
    {
        adaptiveStreamingListener = listener;
        applyListeners();
    }

    public void setOnOpenItemListener(HSSPlayerViewListeners.OnOpenItemListener listener)
    {
        onOpenItemListener = listener;
    }

    public void setOnCloseEventListener(HSSPlayerViewListeners.OnCloseEventListener listener)
    {
        onCloseEventListener = listener;
    }

    // ---- display

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        surfaceReady = true;
        if (player != null)
        {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        surfaceReady = false;
        if (player != null)
        {
            // The player is detached from a destroyed surface; surfaceCreated attaches the new
            // one.
            player.setDisplay(null);
        }
    }

    /** Sizes the surface to the video's aspect ratio: fitted in the view, or filling it. */
    private void layoutSurface()
    {
        // Skipped until the view has been measured, since the ratio test needs a non-zero height.
        if (player == null || getWidth() == 0 || getHeight() == 0)
        {
            return;
        }
        double ratio = player.getPictureAspectRatio();
        int width = getWidth();
        int height = getHeight();
        // With a 1920x1080 view and a 4:3 picture, the view is wider. When fitting, height is
        // kept: 1080 high and round(1080 * 4/3) = 1440 wide. When filling, width is kept: 1920
        // wide and round(1920 / (4/3)) = 1440 high, which overflows and is centred.
        boolean wider = (double) width / height > ratio;
        int w;
        int h;
        if (wider != fillScreen)
        {
            h = height;
            w = (int) Math.round(height * ratio);
        }
        else
        {
            w = width;
            h = (int) Math.round(width / ratio);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
        surfaceView.setLayoutParams(lp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Deferred to after the current layout pass, since layoutSurface changes the surface's
        // layout params.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                layoutSurface();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A tap hides visible controls, or shows them and starts the hide timer; when the controls
        // are always shown, it only restarts showControls.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            if (controlsContainer.getVisibility() == View.VISIBLE && !controlsAlwaysShown)
            {
                handler.removeCallbacks(hideControls);
                controlsContainer.setVisibility(View.GONE);
            }
            else
            {
                showControls();
            }
            performClick();
        }
        // Returning true keeps the whole gesture, so the ACTION_UP arrives here.
        return true;
    }

    /**
     * Calls through so click listeners and accessibility services see the tap handled in
     * onTouchEvent.
     */
    @Override
    public boolean performClick()
    {
        return super.performClick();
    }

    private void updateControls()
    {
        if (player == null)
        {
            return;
        }
        PlayerState state = player.getState();
        bufferingView.setVisibility(state == PlayerState.OPENING || state == PlayerState.BUFFERING ? View.VISIBLE : View.GONE);
        playPauseButton.setText(player.isPlaying() ? R.string.hss_pause : R.string.hss_play);
        // A live stream counts as duration 0, which disables the bar and clamps it to 0.
        long duration = player.isLive() ? 0 : player.getDuration();
        long position = player.getPosition();
        if (!seeking)
        {
            seekBar.setEnabled(duration > 0);
            seekBar.setMax((int) Math.max(0, duration));
            // The progress is clamped to the duration, so a position past the end still shows a
            // full bar.
            seekBar.setProgress((int) Math.min(position, Math.max(0, duration)));
            positionView.setText(formatTime(position));
        }
        durationView.setText(player.isLive() ? getContext().getString(R.string.hss_live) : formatTime(duration));
        if (showInfo)
        {
            // Bandwidth is divided by 1000 for the kbit/s label.
            infoView.setText(String.format(Locale.US, "%s %dx%d %.0f kbit/s %s", player.getVideoCodecName(),
                    player.getVideoWidth(), player.getVideoHeight(), player.getCurrentBandwidth() / 1000, state));
        }
    }

    private static String formatTime(long ms)
    {
        // Negative times show as 0:00. For example, 65000 ms gives "1:05" and 3725000 ms (3725 s)
        // gives "1:02:05".
        long s = Math.max(0, ms) / 1000;
        if (s >= 3600)
        {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Stops both loops so they do not touch a detached view; the player is released only when
        // its state was not handed to another view.
        handler.removeCallbacks(tick);
        handler.removeCallbacks(hideControls);
        if (!retained && player != null)
        {
            player.release();
            player = null;
        }
    }
}
