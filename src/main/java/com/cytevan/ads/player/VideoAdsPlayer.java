package com.cytevan.ads.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.cytevan.ads.AdsExecutor;
import com.cytevan.ads.AdsRequestOptions;
import com.cytevan.ads.IAdsPlayer;
import com.cytevan.ads.IAdsPlayerInternal;
import com.cytevan.ads.IAdsPlayerListener;
import com.cytavex.hss.HSSPlayer;
import com.cytavex.hss.PlayerState;
import com.cytavex.hss.data.HSSPlaylistItem;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays a video (the main stream, or a video ad when its type is "pdl") on the HSS SDK's player,
 * HSSPlayer, so the SDK's security rules, DRM licences and downloads apply. States go OPENING,
 * OPEN (when the engine is prepared), PLAYING, BUFFERING, COMPLETED or ERROR (code = the
 * engine's error, e.g. an HSSPlayer.ERROR_ code); listeners hear them, a progress tick every
 * 250 ms while playing, and the volume: 1 while playing, 0 while paused. All listener calls go
 * through the AdsExecutor thread. The engine's own listeners can be added (setOn*Listener) and
 * are told after this player.
 */
public class VideoAdsPlayer implements IAdsPlayer, IAdsPlayerInternal {

	private static final long PROGRESS_INTERVAL = 250;

	/**
	 * Prefix of the urls that stand for a download of the HSS download manager, e.g.
	 * "hssdownload:12" (see downloadUrl).
	 */
	public static final String DOWNLOAD_SCHEME = "hssdownload:";

	private final Object lock = new Object();
	private final Context context;
	private final Handler mainHandler;
	private final Set<IAdsPlayerListener> listeners = new CopyOnWriteArraySet<IAdsPlayerListener>();
	private final Map<String, String> options = new HashMap<String, String>();
	private final Map<String, String> requestProperties = new HashMap<String, String>();

	private HSSPlayer engine;
	private PlayerState state = PlayerState.INITIALIZED;
	private String url;
	private String licenseUrl;
	private String licenseCustomData;
	private long startPosition;
	private boolean playWhenReady = true;
	private double volume;
	private IAdsPlayer.VideoScalingMode scalingMode = IAdsPlayer.VideoScalingMode.FIT;

	private FrameLayout container;
	private VideoSurfaceView surfaceView;
	private int videoWidth;
	private int videoHeight;

	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnErrorListener errorListener;
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnBufferingUpdateListener bufferingListener;

	private final Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			final long position;
			final long duration;
			synchronized (lock) {
				if (engine == null || (state != PlayerState.PLAYING && state != PlayerState.BUFFERING)) {
					return;
				}
				position = engine.getPosition();
				duration = engine.getDuration();
			}
			AdsExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					for (IAdsPlayerListener listener : listeners) {
						listener.onPlayerProgress(VideoAdsPlayer.this, position, duration);
					}
				}
			});
			mainHandler.postDelayed(this, PROGRESS_INTERVAL);
		}
	};

	public VideoAdsPlayer(Context context) {
		this.context = context;
		mainHandler = new Handler(Looper.getMainLooper());
		engine = new HSSPlayer(context);
		// Playback starts only through play().
		engine.setAutoPlay(false);
		engine.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				onEnginePrepared();
				MediaPlayer.OnPreparedListener l = preparedListener;
				if (l != null) {
					l.onPrepared(mp);
				}
			}
		});
		engine.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				reportError(errorCodeOf(what, extra), what + ":" + extra);
				MediaPlayer.OnErrorListener l = errorListener;
				return l == null || l.onError(mp, what, extra);
			}
		});
		engine.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				synchronized (lock) {
					mainHandler.removeCallbacks(progressTask);
					setState(PlayerState.COMPLETED);
				}
				MediaPlayer.OnCompletionListener l = completionListener;
				if (l != null) {
					l.onCompletion(mp);
				}
			}
		});
		engine.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				MediaPlayer.OnBufferingUpdateListener l = bufferingListener;
				if (l != null) {
					l.onBufferingUpdate(mp, percent);
				}
			}
		});
		engine.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				synchronized (lock) {
					if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == PlayerState.PLAYING) {
						setState(PlayerState.BUFFERING);
					} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == PlayerState.BUFFERING) {
						setState(PlayerState.PLAYING);
					}
				}
				return false;
			}
		});
		engine.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, final int width, final int height) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						videoWidth = width;
						videoHeight = height;
						if (surfaceView != null) {
							surfaceView.requestLayout();
						}
					}
				});
			}
		});
	}

	private void setState(final PlayerState newState) {
		state = newState;
		notifyState(newState, 0, null);
	}

	private void notifyState(final PlayerState newState, final long code, final String message) {
		AdsExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				for (IAdsPlayerListener listener : listeners) {
					listener.onPlayerStateChange(VideoAdsPlayer.this, newState, code, message);
				}
			}
		});
	}

	private void setVolumeLevel(final double value) {
		if (volume == value) {
			return;
		}
		volume = value;
		AdsExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				for (IAdsPlayerListener listener : listeners) {
					listener.onVolumeChange(VideoAdsPlayer.this, value);
				}
			}
		});
	}

	private void reportError(long code, String message) {
		synchronized (lock) {
			mainHandler.removeCallbacks(progressTask);
			volume = 0;
			state = PlayerState.ERROR;
			notifyState(PlayerState.ERROR, code, message);
		}
	}

	/**
	 * The code reported with ERROR: for MediaPlayer's generic errors the kind of failure as the ads
	 * SDK counts it (2 not found, 3 unsupported, 13 timeout), else what itself (e.g. an
	 * HSSPlayer.ERROR_ code).
	 */
	private static long errorCodeOf(int what, int extra) {
		if (what != MediaPlayer.MEDIA_ERROR_UNKNOWN && what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			return what;
		}
		switch (extra) {
			case MediaPlayer.MEDIA_ERROR_IO:
				return 2;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				return 3;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			case LgyPlayer.ERROR_CONNECT_TIMEOUT:
				return 13;
			default:
				return what;
		}
	}

	private void onEnginePrepared() {
		synchronized (lock) {
			if (engine == null || state != PlayerState.OPENING) {
				return;
			}
			if (startPosition > 0) {
				engine.setPosition(startPosition);
				startPosition = 0;
			}
			setState(PlayerState.OPEN);
			if (playWhenReady) {
				play();
			}
		}
	}

	// IAdsPlayer

	@Override
	public PlayerState getState() {
		return state;
	}

	@Override
	public boolean isPlaying() {
		synchronized (lock) {
			return volume > 0 && (state == PlayerState.PLAYING || state == PlayerState.BUFFERING);
		}
	}

	@Override
	public double getVolume() {
		synchronized (lock) {
			return volume;
		}
	}

	@Override
	public void setScalingMode(IAdsPlayer.VideoScalingMode mode) {
		scalingMode = mode;
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (surfaceView != null) {
					surfaceView.requestLayout();
				}
			}
		});
	}

	/**
	 * Ad breaks carried by the stream itself (tunnel mode) are not read by this player: the
	 * stream plays as it is and AdsPlayer falls back to the ads document.
	 */
	@Override
	public void setPreload(boolean preload) {
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	/**
	 * Shows the video in container, or takes it out when container is null. Call on the main
	 * thread.
	 */
	@Override
	public void setContainer(FrameLayout container, boolean fillContainer, View.OnClickListener listener) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalArgumentException("This method should only be called on the main thread");
		}
		if (this.container != null && surfaceView != null) {
			this.container.removeView(surfaceView);
		}
		this.container = container;
		if (container == null) {
			return;
		}
		if (surfaceView == null) {
			surfaceView = new VideoSurfaceView(context);
			surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					synchronized (lock) {
						if (engine != null) {
							engine.setDisplay(holder);
						}
					}
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					synchronized (lock) {
						if (engine != null) {
							engine.setDisplay(null);
						}
					}
				}
			});
		}
		surfaceView.setOnClickListener(listener);
		surfaceView.setClickable(listener != null);
		container.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	@Override
	public void openAtPosition(long position) {
		synchronized (lock) {
			// Reopens the last url there.
			openItem(itemOf(url), url, position);
		}
	}

	@Override
	public void open(String url) {
		openItem(itemOf(url), url, 0);
	}

	/**
	 * The url open() plays the download of the HSS download manager with this id from.
	 */
	public static String downloadUrl(long downloadId) {
		return DOWNLOAD_SCHEME + downloadId;
	}

	/**
	 * A download item for a DOWNLOAD_SCHEME url, a stream item otherwise; null for no url.
	 */
	private static HSSPlaylistItem itemOf(String url) {
		if (url == null || url.isEmpty()) {
			return null;
		}
		if (url.startsWith(DOWNLOAD_SCHEME)) {
			try {
				return HSSPlaylistItem.forDownload(Long.parseLong(url.substring(DOWNLOAD_SCHEME.length())));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return HSSPlaylistItem.forUrl(url);
	}

	private void openItem(HSSPlaylistItem item, String url, long position) {
		synchronized (lock) {
			if (engine == null) {
				return;
			}
			mainHandler.removeCallbacks(progressTask);
			engine.stop();
			this.url = url;
			startPosition = position;
			volume = 0;
			setState(PlayerState.OPENING);
			if (item == null) {
				reportError(2, "No URL");
				return;
			}
			if (licenseUrl != null) {
				item.setLicenseUrl(licenseUrl);
			}
			if (licenseCustomData != null) {
				item.addLicenseParam("customdata", licenseCustomData);
			}
			// A refused item has been reported through the error listener already.
			if (!engine.open(item) && state != PlayerState.ERROR) {
				reportError(2, "Cannot open " + url);
			}
		}
	}

	@Override
	public void pause() {
		synchronized (lock) {
			if (engine == null || (state != PlayerState.PLAYING && state != PlayerState.BUFFERING)) {
				return;
			}
			// The state stays; the volume tells paused from playing.
			mainHandler.removeCallbacks(progressTask);
			engine.pause();
			setVolumeLevel(0);
		}
	}

	@Override
	public void play() {
		synchronized (lock) {
			if (engine == null) {
				return;
			}
			if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING) {
				if (volume > 0) {
					return;
				}
			} else if (state != PlayerState.OPEN) {
				return;
			}
			engine.play();
			if (state != PlayerState.PLAYING && state != PlayerState.BUFFERING) {
				setState(PlayerState.PLAYING);
			}
			setVolumeLevel(1);
			mainHandler.removeCallbacks(progressTask);
			mainHandler.post(progressTask);
		}
	}

	@Override
	public void resume() {
		play();
	}

	@Override
	public void addListener(IAdsPlayerListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("The listener cannot be null");
		}
		listeners.add(listener);
	}

	@Override
	public void release() {
		synchronized (lock) {
			mainHandler.removeCallbacks(progressTask);
			if (engine != null) {
				engine.release();
				engine = null;
			}
			volume = 0;
			setState(PlayerState.UNINITIALIZED);
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (container != null && surfaceView != null) {
					container.removeView(surfaceView);
				}
				container = null;
			}
		});
	}

	@Override
	public void setPosition(long position) {
		synchronized (lock) {
			if (engine == null) {
				return;
			}
			if (state == PlayerState.OPENING || state == PlayerState.INITIALIZED) {
				startPosition = position;
			} else {
				engine.setPosition(position);
			}
		}
	}

	@Override
	public void close() {
		synchronized (lock) {
			mainHandler.removeCallbacks(progressTask);
			if (engine == null) {
				return;
			}
			if (state != PlayerState.INITIALIZED) {
				engine.stop();
			}
			volume = 0;
			startPosition = 0;
			if (state != PlayerState.INITIALIZED) {
				setState(PlayerState.INITIALIZED);
			}
		}
	}

	@Override
	public long getPosition() {
		synchronized (lock) {
			if (engine == null || state == PlayerState.INITIALIZED || state == PlayerState.OPENING) {
				return startPosition;
			}
			return engine.getPosition();
		}
	}

	@Override
	public long getDuration() {
		synchronized (lock) {
			return engine != null ? engine.getDuration() : 0;
		}
	}

	/**
	 * Options are passed to the engine as parameters (HSSPlayer applies them at each open).
	 */
	@Override
	public void setOption(String key, String value) {
		synchronized (lock) {
			options.put(key, value);
			if (engine != null) {
				engine.setParam(key, value);
			}
		}
	}

	@Override
	public String getOption(String key) {
		synchronized (lock) {
			return options.get(key);
		}
	}

	// IAdsPlayerInternal

	/**
	 * HSSPlayer plays streams and progressive files ("pdl") alike, so the type changes nothing.
	 */
	@Override
	public void setPlayerType(String playerType) {
	}

	/**
	 * The engine makes its media requests itself, with its own settings.
	 */
	@Override
	public void setRequestOptions(AdsRequestOptions requestOptions) {
	}

	/**
	 * This player has no built-in controls.
	 */
	@Override
	public void setControllerEnabled(boolean enabled) {
	}

	@Override
	public void setEnabled(boolean enabled) {
	}

	@Override
	public void seekTo(long position) {
		setPosition(position);
	}

	@Override
	public void setListening(boolean listening) {
	}

	@Override
	public void setDuid(String duid) {
	}

	@Override
	public void setRequestProperty(String key, String value) {
		synchronized (lock) {
			requestProperties.put(key, value);
		}
	}

	@Override
	public String getRequestProperty(String key) {
		synchronized (lock) {
			return requestProperties.get(key);
		}
	}

	// The engine's own features, used by AdsPlayerLegacy for the main stream.

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		bufferingListener = listener;
	}

	/**
	 * The Widevine licence server of the streams opened from now on.
	 */
	public void setLicenseUrl(String licenseUrl) {
		synchronized (lock) {
			this.licenseUrl = licenseUrl;
		}
	}

	/**
	 * The custom data ("customdata") sent with licence requests of the streams opened from now on.
	 */
	public void setLicenseCustomData(String customData) {
		synchronized (lock) {
			this.licenseCustomData = customData;
		}
	}

	public void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener) {
		synchronized (lock) {
			if (engine != null) {
				engine.setOnSubtitleEventListener(listener);
			}
		}
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		synchronized (lock) {
			if (engine != null) {
				engine.setScreenOnWhilePlaying(screenOn);
			}
		}
	}

	/**
	 * Audio volume from 0 to 1 (e.g. 0.2 while ducked).
	 */
	public void setAudioVolume(float audioVolume) {
		synchronized (lock) {
			if (engine != null) {
				engine.setVolume(audioVolume);
			}
		}
	}

	public LgyTrack[] getTracks() {
		synchronized (lock) {
			return engine != null ? engine.getTracks() : null;
		}
	}

	public boolean selectTrack(LgyTrack.TrackType type, int index) {
		synchronized (lock) {
			return engine != null && engine.selectTrack(type, index);
		}
	}

	public boolean isLive() {
		synchronized (lock) {
			return engine != null && engine.isLive();
		}
	}

	public long getLivePosition() {
		synchronized (lock) {
			return engine != null ? engine.getLivePosition() : 0;
		}
	}

	private void runOnMainThread(Runnable action) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			mainHandler.post(action);
		}
	}

	/**
	 * Sized to the video's aspect ratio inside the space it is given: letterboxed for FIT,
	 * cropped for FILL.
	 */
	private class VideoSurfaceView extends SurfaceView {

		VideoSurfaceView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = getDefaultSize(0, widthMeasureSpec);
			int height = getDefaultSize(0, heightMeasureSpec);
			if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
				boolean wider = (long) videoWidth * height > (long) width * videoHeight;
				boolean fit = scalingMode != IAdsPlayer.VideoScalingMode.FILL;
				if (wider == fit) {
					height = (int) ((long) width * videoHeight / videoWidth);
				} else {
					width = (int) ((long) height * videoWidth / videoHeight);
				}
			}
			setMeasuredDimension(width, height);
		}
	}
}
