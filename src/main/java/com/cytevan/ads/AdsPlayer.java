/*
 * Coordinates one content player with two alternating video ad players and two image ad players,
 * and shows whichever is active inside a single ad view. It works in one of two modes, fixed at
 * open. In tunnel mode (preload on, no content URL), ad breaks arrive in the stream's ADS_LOADED
 * event, and progress on the main player marks when each break starts and ends. Otherwise, the
 * first play opens contentUrl through AdsManager, and AdPlaybackTracker decides when separate ad
 * players load, interrupt the stream and hand back. Child callbacks arrive here, main and ad state
 * changes are re-posted to the main thread, shared fields are guarded by stateLock, and listeners
 * are notified through AdsExecutor.
 */
package com.cytevan.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.FrameLayout;

import com.cytevan.ads.event.AdsError;
import com.cytevan.ads.event.AdsEvent;
import com.cytevan.ads.event.EventCode;
import com.cytevan.ads.event.EventType;
import com.cytevan.ads.model.IAd;
import com.cytevan.ads.model.IAdTunnel;
import com.cytevan.ads.player.AdsPlayerFactory;
import com.cytevan.ads.player.ImageAdsPlayer;
import com.cytavex.hss.HSSLog;
import com.cytavex.hss.PlayerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements the public player interface and also the listener interfaces of its own child
 * players, the ads manager, the tracker and the click controller, so every callback from those
 * parts comes back into this one object.
 */
public final class AdsPlayer implements IAdsPlayer, IAdsPlayerListener, AdsEventListener, AdsManagerListener, ClickController.Listener {

	/**
	 * Used to build the child players, the wake lock, the handler's views and the ad view frame.
	 */
	protected Context context;

	static {
		// log library version
		HSSLog.info(AdsPlayer.class.getName(), "cytevan ads " + getVersion());
	}

	public static String getVersion() {
		return "5.3.5";
	}

	/**
	 * Written only through setStateAndNotify, which updates it at once and tells listeners later
	 * on AdsExecutor.
	 */
	private PlayerState state;
	/**
	 * Setters write to defaultOptions; resolvedOptions is built from it by applyOptions on the
	 * first play of a session and stays null until then, and resetState nulls it so the next
	 * session builds it again.
	 */
	private AdsOptions defaultOptions;
	private AdsOptions resolvedOptions;

	/**
	 * When true, the OPEN case of onMainPlayerState calls play; a play() call made before OPEN
	 * sets it back to true.
	 */
	private boolean playWhenReady = true;
	/**
	 * Error for the next ad, found while preloading it; when the current ad completes, startNextAd
	 * reports it and returns to content instead of playing that ad.
	 */
	AdsError pendingError = null;

	/**
	 * Every child player starts with playWhenReady false, so only this class decides when each one
	 * plays, and each registers this object as its listener so onPlayerStateChange can tell the
	 * sender apart by identity.
	 */
	public AdsPlayer(Context context) {

		this.context = context;

		// initialize state
		state = PlayerState.INITIALIZED;

		// create default options
		defaultOptions = new AdsOptions();

		// instantiate player
		mainPlayer = AdsPlayerFactory.createPlayer(context);

		// disable auto loading & playing
		mainPlayer.setPlayWhenReady(false);

		// set default load control
		mainPlayer.setOption("max_buffer_length", Integer.toString(10000));

		// set listener
		mainPlayer.addListener(this);

		// instantiate ads video player 1
		adVideoPlayer1 = AdsPlayerFactory.createPlayer(context);
		// The player type is set only on players that support the internal interface; others are
		// used without it.
		if (adVideoPlayer1 instanceof IAdsPlayerInternal) {
			IAdsPlayerInternal adsPlayer = (IAdsPlayerInternal) adVideoPlayer1;
			adsPlayer.setPlayerType("pdl");
		}

		// disable auto loading & playing
		adVideoPlayer1.setPlayWhenReady(false);

		// set listener
		adVideoPlayer1.addListener(this);

		// instantiate ads video player 2
		adVideoPlayer2 = AdsPlayerFactory.createPlayer(context);
		if (adVideoPlayer2 instanceof IAdsPlayerInternal) {
			IAdsPlayerInternal adsPlayer = (IAdsPlayerInternal) adVideoPlayer2;
			adsPlayer.setPlayerType("pdl");
		}

		// disable auto loading & playing
		adVideoPlayer2.setPlayWhenReady(false);

		// set listener
		adVideoPlayer2.addListener(this);

		// instantiate ads request manager
		requestManager = AdsPlayerFactory.createRequestManager();

		// instantiate ads image player 1
		adImagePlayer1 = new ImageAdsPlayer(context, requestManager);

		// disable auto loading & playing
		adImagePlayer1.setPlayWhenReady(false);

		// set listener
		adImagePlayer1.addListener(this);

		// instantiate ads image player 2
		adImagePlayer2 = new ImageAdsPlayer(context, requestManager);

		// disable auto loading & playing
		adImagePlayer2.setPlayWhenReady(false);

		// set listener
		adImagePlayer2.addListener(this);

		// instantiate playback tracker
		playbackTracker = new AdPlaybackTracker(requestManager);

		// set listener
		playbackTracker.setListener(this);

		// instantiate ads loader
		adsLoader = new AdsManager(this.context, requestManager, playbackTracker);

		// set listener
		adsLoader.setListener(this);

		// instantiate click controller
		clickController = new ClickController(context);

		// set listener
		clickController.setListener(this);

		// create wake lock
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// The lock is taken in open, openAtPosition and play, and dropped by pause, close and
		// release.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "AdsPlayer:WakeLock");

		// instantiate handler
		mainHandler = new Handler(Looper.getMainLooper());

		// instantiate listener list
		listeners = new CopyOnWriteArraySet<IAdsPlayerListener>();
	}

	/**
	 * The player whose view sits in adView and that play, pause and setScalingMode act on; null
	 * before the first play and after completion.
	 */
	private IAdsPlayer activePlayer;
	private IAdsPlayer mainPlayer;
	/**
	 * adPlayer plays currentAd; nextAdPlayer is already opening nextAd and is promoted to adPlayer
	 * by startNextAd.
	 */
	private IAdsPlayer adPlayer;
	private IAdsPlayer nextAdPlayer;
	/**
	 * The two video players alternate through selectAdPlayer, so the next ad can open while the
	 * current one plays; the two image players alternate the same way.
	 */
	private IAdsPlayer adVideoPlayer1;
	private IAdsPlayer adVideoPlayer2;
	/**
	 * Last player chosen from each pair, which selectAdPlayer uses to pick the other one next
	 * time.
	 */
	private IAdsPlayer videoAdPlayer;
	private IAdsPlayer adImagePlayer1;
	private IAdsPlayer adImagePlayer2;
	private IAdsPlayer imageAdPlayer;
	/**
	 * Handshake flag for setActivePlayer: the posted view swap sets it, and the waiting thread
	 * loops until it is true.
	 */
	private boolean playerSwitching;
	private AdsRequestManager requestManager;
	/**
	 * Set on the first play of an ad session once the preroll check has run, so later play calls
	 * skip it.
	 */
	private boolean startRequested;
	/**
	 * mediaUrl is the stream given to open and reported in STREAM_LOADED; a non-null contentUrl
	 * selects the ad-request mode.
	 */
	private String mediaUrl;
	private String contentUrl;
	private AdPlaybackTracker playbackTracker;
	/**
	 * In tunnel mode tunnelPosition is the stream position where the current break ends; in both
	 * modes adTunnel is the tracker's current break.
	 */
	private AdTunnel adTunnel;
	private long tunnelPosition;
	/**
	 * adPlaybackActive means ads of the current break are loading or playing, adInterrupting that
	 * content must give way to them, and tunnelPaused that START_AD_TUNNEL was sent and
	 * END_AD_TUNNEL not yet.
	 */
	private boolean adPlaybackActive;
	private boolean adInterrupting;
	private boolean tunnelPaused;
	/**
	 * Set when the ad player's volume drops to 0, so the matching resume is tracked once.
	 */
	private boolean muted;
	/**
	 * Each quartile is tracked at most once per ad; resetAdFlags clears them whenever the current
	 * ad changes.
	 */
	private boolean firstQuartileReported;
	private boolean midpointReported;
	private boolean thirdQuartileReported;
	private Ad currentAd;
	private Ad nextAd;
	private AdsManager adsLoader;
	private ClickController clickController;
	private PowerManager.WakeLock wakeLock;
	private Handler mainHandler;
	/**
	 * Together with a null contentUrl, selects tunnel mode at the next open.
	 */
	private boolean preloadEnabled;
	/**
	 * False until the main player reaches OPEN; progress, volume and ad-player state callbacks are
	 * ignored until then.
	 */
	private boolean streamLoaded;
	/**
	 * Only 0 or 1 here: play sets 1 and pause sets 0, and code that resumes the main player checks
	 * it to know whether playback is wanted.
	 */
	private double volume;
	private CopyOnWriteArraySet<IAdsPlayerListener> listeners;
	private IAdsPlayer.VideoScalingMode scalingMode = IAdsPlayer.VideoScalingMode.FIT;
	/**
	 * stateLock guards all session fields; notifyLock only pairs the wait and notify of
	 * setActivePlayer.
	 */
	private final Object stateLock = new Object();
	private final Object notifyLock = new Object();
	/**
	 * Seek target asked for before OPEN, applied when the main player opens; 0 means none.
	 */
	private long pendingPosition;

	/**
	 * requestStarted marks that adsLoader.open was tried this session; adsOpening holds playback
	 * until onStartPlayback.
	 */
	private boolean requestStarted;
	private boolean adsOpening;
	/**
	 * Black frame created once, on the first non-null container, that holds the active player's
	 * view and moves between containers.
	 */
	private FrameLayout adView;
	private FrameLayout containerLayout;
	private boolean fillContainer;
	private View.OnClickListener adClickListener;
	/**
	 * Set by a seek so the next main progress update, which may still report the old position, is
	 * dropped.
	 */
	private boolean seeking;
	/**
	 * In tunnel mode, where the user asked to go when that target lay in or past an ad break;
	 * playback jumps there after the break.
	 */
	private long resumePosition;
	/**
	 * Decided at open and turned off if ADS_LOADED carries no breaks; resetState leaves it alone.
	 */
	private boolean tunnelMode;

	/**
	 * Runs the action inline on the main thread, so the caller's stateLock is still held; from
	 * another thread it is posted and runs later, and close or release drop it if still queued.
	 */
	private void runOnMainThread(Runnable action) {
		if (action == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else {
			mainHandler.post(action);
		}
	}

	/**
	 * Runs once per session, guarded by resolvedOptions; it reads two keys from the main player's
	 * options into defaultOptions, builds resolvedOptions from it and pushes the stream, tracking
	 * and ad request parts to the players and tracker that use them.
	 */
	private void applyOptions() {
		if (resolvedOptions != null) {
			return;
		}

		// read from options
		String timeoutString = getOption("ads_open_session_timeout");
		if (timeoutString != null) {
			try {
				// A value that does not parse as an int is ignored and the previous timeout kept.
				int deviceVersion = Integer.parseInt(timeoutString);

				defaultOptions.setOpenSessionTimeout(deviceVersion);

			} catch (NumberFormatException e) {
			}
		}

		// read from options
		String validateString = getOption("ads_validate_mediafile_dimensions");
		if (validateString != null) {
			// Only "1" or "true" in any case enables it; any other non-null value, such as "yes",
			// disables it.
			boolean mediaFileValidationEnabled = (validateString.equals("1") || validateString.equalsIgnoreCase("true"));

			defaultOptions.setMediaFileValidationEnabled(mediaFileValidationEnabled);

		}

		// create resolved options copy
		resolvedOptions = new AdsOptions(defaultOptions);

		// Stream options go only to the main player; the ad request options below go to all four
		// ad players.
		if (mainPlayer instanceof IAdsPlayerInternal) {
			IAdsPlayerInternal player = (IAdsPlayerInternal) mainPlayer;

			// apply stream request options
			player.setRequestOptions(resolvedOptions.getStreamOptions());
		}

		// apply tracking options
		playbackTracker.setRequestOptions(resolvedOptions.getTrackingOptions());

		// apply ads request options to all players
		AdsRequestOptions requestOptions = resolvedOptions.getAdRequestOptions();

		if (adVideoPlayer1 instanceof IAdsPlayerInternal) {
			((IAdsPlayerInternal) adVideoPlayer1).setRequestOptions(requestOptions);
		}

		if (adVideoPlayer2 instanceof IAdsPlayerInternal) {
			((IAdsPlayerInternal) adVideoPlayer2).setRequestOptions(requestOptions);
		}

		if (adImagePlayer1 instanceof IAdsPlayerInternal) {
			((IAdsPlayerInternal) adImagePlayer1).setRequestOptions(requestOptions);
		}

		if (adImagePlayer2 instanceof IAdsPlayerInternal) {
			((IAdsPlayerInternal) adImagePlayer2).setRequestOptions(requestOptions);
		}
	}

	/**
	 * Before OPEN the position is only remembered. In tunnel mode a user seek that lands in or
	 * past the current break is pulled back to its start: with a break from 30000 to 45000, a seek
	 * to 40000 plays from 30000 with resumePosition raised to 45000, and a seek to 60000 plays
	 * from 30000 with resumePosition kept at 60000. A seek coming from the end of a break instead
	 * selects the next break, or the one at resumePosition.
	 */
	private void seekInternal(long position, boolean fromTunnel) {
		synchronized (stateLock) {
			if (state.ordinal() < PlayerState.OPEN.ordinal()) {
				pendingPosition = position;
				return;
			}

			// notify seeking
			setStateAndNotify(PlayerState.SEEKING, position, null);
			// Makes onMainProgress drop the next update so the old position cannot retrigger a
			// break.
			seeking = true;

			if (tunnelMode) {
				if (fromTunnel) {
					if (resumePosition > 0) {
						playbackTracker.selectTunnelAt(resumePosition);
						resumePosition = 0;
					} else {
						playbackTracker.selectNextTunnel();
					}
					adTunnel = playbackTracker.getCurrentTunnel();
					tunnelPosition = playbackTracker.getEndPosition();
				} else {
					// While a break is running the main player is not moved; the target already
					// stored in resumePosition by setPosition is used when the break ends.
					if (tunnelPaused) {
						return;
					}

					playbackTracker.updatePosition(position);
					adTunnel = playbackTracker.getCurrentTunnel();
					tunnelPosition = playbackTracker.getEndPosition();
					if (adTunnel != null && position >= adTunnel.getStartPosition()) {
						position = adTunnel.getStartPosition();
						if (resumePosition < tunnelPosition) {
							resumePosition = tunnelPosition;
						}
					}
				}

				// set position on main player
				mainPlayer.pause();
				mainPlayer.setPosition(position);

				// Playback resumes only if it was wanted before the seek.
				if (volume > 0) {
					mainPlayer.play();
				}
			} else {
				// Once the ads request has started, a seek rebuilds the ad schedule on the main
				// thread, so ads due before the new position are checked again. While the session
				// opens or the preroll plays, it only moves the main player: the schedule follows
				// that position when the preroll ends (resumeMainPlayer).
				boolean prerollFirst = adsOpening || (adTunnel != null && adTunnel.getType() == IAdTunnel.TunnelType.PREROLL);
				if (requestStarted && !prerollFirst) {
					// reset ads & restart
					final long restartPosition = position;
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							restartAtPosition(restartPosition);
						}
					});
				} else {
					// set position on main player
					mainPlayer.pause();
					mainPlayer.setPosition(position);

					// With a preroll first, the main player stays paused until the preroll ends
					// and resumeMainPlayer starts it.
					if (volume > 0 && !prerollFirst) {
						mainPlayer.play();
					}
				}
			}
		}
	}

	/**
	 * Clears everything tied to one session but keeps tunnelMode, preloadEnabled, contentUrl,
	 * playWhenReady, the container, adView and listeners, so the next open reuses them.
	 */
	protected void resetState() {
		synchronized (stateLock) {
			mediaUrl = null;
			requestStarted = false;
			adsOpening = false;
			startRequested = false;
			resolvedOptions = null;
			activePlayer = null;
			adPlayer = null;
			nextAdPlayer = null;
			videoAdPlayer = null;
			imageAdPlayer = null;
			playerSwitching = false;
			adTunnel = null;
			tunnelPosition = 0;
			adPlaybackActive = false;
			adInterrupting = false;
			tunnelPaused = false;
			muted = false;
			currentAd = null;
			nextAd = null;
			pendingError = null;
			resetAdFlags();
			volume = 0;
			seeking = false;
			resumePosition = 0;
			streamLoaded = false;
			pendingPosition = 0;
		}
	}

	/**
	 * Off the main thread the current player and view are captured first, because resetState runs
	 * right after and nulls activePlayer before the posted block runs.
	 */
	protected void clearAdView() {
		if (adView == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			swapPlayerViews(activePlayer, null);
			adView.removeAllViews();
		} else {
			final IAdsPlayer player = activePlayer;
			final FrameLayout view = adView;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					swapPlayerViews(player, null);
					view.removeAllViews();
				}
			});
		}
	}

	/**
	 * Does nothing if the player is already active. The new player gets the stored scaling mode,
	 * then the view swap is made on the main thread. From another thread the swap is posted and
	 * the caller blocks until it has run, so on return the new player's view is in place.
	 * Interruptions are ignored and the loop keeps waiting.
	 */
	protected void setActivePlayer(final IAdsPlayer player) {
		synchronized (stateLock) {
			final IAdsPlayer previousPlayer = activePlayer;
			if (previousPlayer == player) {
				return;
			}

			// set active player
			activePlayer = player;

			// notify scaling mode
			if (player != null) {
				player.setScalingMode(scalingMode);
			}

			if (Looper.getMainLooper() == Looper.myLooper()) {
				swapPlayerViews(previousPlayer, player);
			} else {
				// Cleared before posting, so the loop below waits for this swap and not an earlier
				// one.
				playerSwitching = false;

				// The post happens while notifyLock is held, so the block cannot notify before the
				// wait starts, as it needs the same lock.
				synchronized (notifyLock) {
					// post block
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							swapPlayerViews(previousPlayer, player);

							playerSwitching = true;

							synchronized (notifyLock) {
								// unblock
								notifyLock.notify();
							}
						}
					});

					while (!playerSwitching) {
						try {
							// block
							notifyLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Ends the running break and returns to content. In tunnel mode the resume point is the end of
	 * the break, overridden by a user target: a break ending at 45000 with resumePosition 60000
	 * resumes at 60000, and seekInternal with fromTunnel selects the next break. Otherwise it acts
	 * only while ads are active.
	 */
	protected void resumePlayback() {
		synchronized (stateLock) {
			if (tunnelMode) {
				boolean wasTunnelPaused = tunnelPaused;
				long resumeAt = 0;

				if (wasTunnelPaused) {
					tunnelPaused = false;
					endAdTunnel(adTunnel);
					resumeAt = tunnelPosition;
				}

				if (resumePosition > 0) {
					resumeAt = resumePosition;
				}

				if (resumeAt > 0) {
					seekInternal(resumeAt, true);
				}

				if (wasTunnelPaused) {
					onEvent(new AdsEvent(EventType.RESUME_STREAM));
				}
			} else {
				if (!adPlaybackActive) {
					return;
				}

				if (tunnelPaused) {
					// Ends the ad without completion tracking, since it was cut short.
					endAd(currentAd, false);
				}

				resumeMainPlayer();
			}
		}
	}

	/**
	 * Closes both ad players and moves the tracker on: after a preroll it seeks to the main
	 * player's current position, which a seek during the preroll may have changed, otherwise it
	 * advances to the next break. Per-ad state is cleared. If the main player already completed,
	 * as after an endroll, nothing is shown and the state becomes COMPLETED.
	 */
	protected void resumeMainPlayer() {
		synchronized (stateLock) {
			if (adTunnel == null) {
				return;
			}

			boolean wasTunnelPaused = tunnelPaused;

			if (wasTunnelPaused) {
				endAdTunnel(adTunnel);
			}

			if (adPlayer != null) {
				adPlayer.close();
			}

			if (nextAdPlayer != null) {
				nextAdPlayer.close();
			}

			if (adTunnel.getType() == IAdTunnel.TunnelType.PREROLL) {
				playbackTracker.seek(mainPlayer.getPosition());
			} else {
				playbackTracker.advanceTunnel();
			}

			adTunnel = playbackTracker.getCurrentTunnel();
			adPlaybackActive = false;
			adInterrupting = false;
			tunnelPaused = false;
			muted = false;

			adPlayer = null;
			nextAdPlayer = null;
			videoAdPlayer = null;
			imageAdPlayer = null;
			currentAd = null;
			nextAd = null;
			pendingError = null;

			resetAdFlags();

			if (mainPlayer.getState() != PlayerState.COMPLETED) {
				setActivePlayer(mainPlayer);

				// resume playback
				if (volume > 0) {
					mainPlayer.play();
				}

				if (wasTunnelPaused) {
					onEvent(new AdsEvent(EventType.RESUME_STREAM));
				}
			} else {
				setActivePlayer(null);
				setState(PlayerState.COMPLETED);
			}
		}
	}

	/**
	 * Rebuilds the ad schedule after a seek; it is run on the main thread, so resumeFromTunnel
	 * runs resumePlayback inline and closes any running break first. It then opens an ad already
	 * due by the position and interrupts if a midroll is reached; content restarts only when no ad
	 * is taking over.
	 */
	protected void restartAtPosition(long position) {
		synchronized (stateLock) {
			resumeFromTunnel();
			mainPlayer.pause();
			mainPlayer.setPosition(position);
			playbackTracker.seek(position);
			adTunnel = playbackTracker.getCurrentTunnel();
			adPlaybackActive = false;
			adInterrupting = false;
			tunnelPaused = false;
			muted = false;
			adPlayer = null;
			nextAdPlayer = null;
			videoAdPlayer = null;
			imageAdPlayer = null;
			currentAd = null;
			nextAd = null;
			pendingError = null;
			resetAdFlags();

			if (playbackTracker.hasLoadedBy(position)) {
				playCurrentAd();
			}

			if (playbackTracker.hasReachedMidroll(position)) {
				startInterruptingAd();
			}

			if (!adInterrupting) {
				setActivePlayer(mainPlayer);
				if (volume > 0) {
					mainPlayer.play();
				}
			}
		}
	}

	/**
	 * Called whenever the current ad changes, so quartiles are tracked again for the new ad.
	 */
	protected void resetAdFlags() {
		firstQuartileReported = false;
		midpointReported = false;
		thirdQuartileReported = false;
	}

	// map player error codes to VAST error codes
	protected EventCode mapErrorCode(long errorCode) {
		// Any value other than the three matched gives VAST_ERROR_400; callers pass the requestId
		// of an ERROR state callback.
		if (errorCode == 2L) {
			return EventCode.VAST_ERROR_401;
		} else if (errorCode == 3L) {
			return EventCode.VAST_ERROR_405;
		} else if (errorCode == 13L) {
			return EventCode.VAST_ERROR_402;
		}
		return EventCode.VAST_ERROR_400;
	}

	/**
	 * Runs on the main thread through postMainPlayerState. BUFFERING and PLAYING are forwarded
	 * only on change, ERROR is reported as an event and a state, COMPLETED either starts the
	 * endroll or ends playback, and OPEN finishes loading.
	 */
	protected void onMainPlayerState(PlayerState playerState, long requestId, String message) {
		switch (playerState) {
			case BUFFERING:
				synchronized (stateLock) {
					if (state != PlayerState.BUFFERING) {
						setState(PlayerState.BUFFERING);
					}
				}
				break;

			case ERROR:
				synchronized (stateLock) {
					onEvent(new AdsError(EventType.PLAYER_ERROR, EventCode.PLAYER_ERROR));
					setStateAndNotify(PlayerState.ERROR, requestId, message);
				}
				break;

			case PLAYING:
				synchronized (stateLock) {
					if (state != PlayerState.PLAYING) {
						setState(PlayerState.PLAYING);
					}
				}
				break;

			case COMPLETED:
				synchronized (stateLock) {
					// An endroll plays after content ends: open its ad if not yet loading, then
					// interrupt so it is shown.
					if (adTunnel != null && adTunnel.getType() == IAdTunnel.TunnelType.ENDROLL) {
						if (!adPlaybackActive) {
							playCurrentAd();
						}

						if (!adInterrupting) {
							onEvent(new AdsEvent(EventType.INTERRUPT_STREAM));
							startInterruptingAd();
						}
					} else {
						setActivePlayer(null);
						setState(PlayerState.COMPLETED);
					}
				}
				break;

			case OPEN:
				synchronized (stateLock) {
					streamLoaded = true;
					// Zero means no pending seek, so a seek to 0 before OPEN is not applied.
					if (pendingPosition > 0) {
						mainPlayer.setPosition(pendingPosition);
					}

					// dispatch load event
					AdsEvent e = new AdsEvent(EventType.STREAM_LOADED);
					e.setStreamUrl(mediaUrl);

					onEvent(e);
					setState(PlayerState.OPEN);

					// The state is OPEN by now, so play applies options and may start the ad
					// request.
					if (playWhenReady) {
						play();
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Runs on the main thread through postAdPlayerState. An error is reported and the rest of the
	 * break is skipped. On OPEN, an interrupting ad takes over the view and the next ad of the
	 * break starts opening in the other player. On completion the break moves to its next ad, or
	 * back to content.
	 */
	protected void onAdPlayerState(IAdsPlayer adsPlayer, PlayerState playerState, long requestId) {
		switch (playerState) {
			case ERROR:
				synchronized (stateLock) {
					EventCode errorCode = mapErrorCode(requestId);
					AdsError error = new AdsError(EventType.VAST_ERROR, errorCode);

					reportAdError(currentAd, error);
					resumeMainPlayer();
				}
				break;

			case OPEN:
				synchronized (stateLock) {
					// An ad that opens before its break is due just waits; startInterruptingAd
					// plays it when the position is reached.
					if (adInterrupting) {
						// pause main player
						if (mainPlayer.getVolume() > 0) {
							mainPlayer.pause();
						}

						// activate ad & resume
						setActivePlayer(adsPlayer);
						adsPlayer.play();

						// force seek to stop player
						if (mainPlayer.getPosition() > 0) {
							mainPlayer.setPosition(mainPlayer.getPosition());
						}

						// dispatch event
						onEvent(new AdsEvent(EventType.INTERRUPT_STREAM));

						// The break-start event is sent once per break, not for each of its ads.
						if (!tunnelPaused) {
							tunnelPaused = true;
							startAdTunnel(adTunnel);
						}

						startAd(currentAd);
					}

					if (adPlaybackActive) {
						nextAd = adTunnel.nextAd();

						resetAdFlags();

						if (nextAd != null) {
							if (nextAd.isPlayable()) {
								preloadAd(nextAd);
								if (nextAd != null) {
									nextAdPlayer = selectAdPlayer(nextAd);
									nextAdPlayer.open(nextAd.getMediaUrl());
								}
							} else {
								// An unplayable next ad is not opened; the error is raised when
								// the current ad completes.
								pendingError = new AdsError(EventType.VAST_ERROR, EventCode.VAST_ERROR_403);
							}
						}
					}
				}
				break;

			case COMPLETED:
				synchronized (stateLock) {
					if (adPlayer != null) {
						adPlayer.close();
					}

					endAd(currentAd, true);

					// currentAd now names the ad held by nextAdPlayer, or the one pendingError
					// belongs to.
					currentAd = adTunnel.goToNextAd();

					// A pending error takes precedence inside startNextAd and ends the break.
					if (nextAdPlayer != null || pendingError != null) {
						startNextAd();
					} else {
						resumeMainPlayer();
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Only errors matter for the preloading player; the error is held and reported when the
	 * current ad completes. It runs inline under the caller's stateLock.
	 */
	protected void onNextAdPlayerState(IAdsPlayer adsPlayer, PlayerState playerState, long requestId, String message) {
		switch (playerState) {
			case ERROR:
				EventCode errorCode = mapErrorCode(requestId);

				pendingError = new AdsError(EventType.VAST_ERROR, errorCode);

				break;

			default:
				break;
		}
	}

	/**
	 * Promotes the preloaded player to adPlayer and starts the following preload. A player that
	 * has not opened yet is started later by the OPEN case of onAdPlayerState, since it is now
	 * adPlayer.
	 */
	protected void startNextAd() {
		synchronized (stateLock) {
			if (pendingError != null) {
				reportAdError(currentAd, pendingError);

				resumeMainPlayer();

				return;
			}
			if (nextAdPlayer == null) {
				return;
			}

			adPlayer = nextAdPlayer;
			nextAdPlayer = null;

			resetAdFlags();

			if (adInterrupting) {
				setActivePlayer(adPlayer);
			}

			if (adPlayer.getState() == PlayerState.OPEN && adInterrupting) {
				adPlayer.play();
				startAd(currentAd);
			}

			if (!adPlaybackActive) {
				return;
			}

			nextAd = adTunnel.nextAd();

			if (nextAd != null) {
				if (nextAd.isPlayable()) {
					preloadAd(nextAd);
					if (nextAd != null) {
						nextAdPlayer = selectAdPlayer(nextAd);
						nextAdPlayer.open(nextAd.getMediaUrl());
					}
				} else {
					pendingError = new AdsError(EventType.VAST_ERROR, EventCode.VAST_ERROR_403);
				}
			}
		}
	}

	/**
	 * In tunnel mode, progress marks the break: with a break from 30000 to 45000, an update at
	 * 30000 starts it and one past 45000 ends it, jumps to resumePosition if set and sends
	 * RESUME_STREAM. In the other mode it posts ad loading and interruption to the main thread,
	 * where they run after this lock is released.
	 */
	protected void onMainProgress(long position, long duration) {
		synchronized (stateLock) {
			// While adTunnel is null, only the listener dispatch runs.
			if (adTunnel == null) {
				dispatchMainProgress(position, duration);
				return;
			}

			// drop progress events if we're previously seek
			if (seeking) {
				seeking = false;
				return;
			}

			if (tunnelMode) {
				if (adTunnel == null) {
					return;
				}
				// A stored target before this break's start no longer applies and is cleared.
				if (resumePosition > 0 && resumePosition < adTunnel.getStartPosition()) {
					resumePosition = 0;
				}
				// check if we should interrupt the stream
				if (!tunnelPaused) {
					if (position >= adTunnel.getStartPosition()) {
						tunnelPaused = true;
						playbackTracker.setLastStartPosition(adTunnel.getStartPosition());
						startAdTunnel(adTunnel);
					}
				} else {
					// check if we should resume the stream
					if (position > tunnelPosition) {
						tunnelPaused = false;
						tunnelPosition = 0;
						endAdTunnel(adTunnel);
						// With a user target, seekInternal picks the break at that position;
						// otherwise the next break is selected.
						if (resumePosition > 0) {
							seekInternal(resumePosition, true);
						} else {
							playbackTracker.selectNextTunnel();
							adTunnel = playbackTracker.getCurrentTunnel();
							tunnelPosition = playbackTracker.getEndPosition();
						}
						onEvent(new AdsEvent(EventType.RESUME_STREAM));
					}
				}
			} else {
				// check if ad should be loaded
				if (!adPlaybackActive && playbackTracker.hasLoadedBy(position)) {
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							playCurrentAd();
						}
					});
				}

				// check if we should interrupt the stream
				if (!adInterrupting && playbackTracker.hasReachedMidroll(position)) {
					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							startInterruptingAd();
						}
					});
				}
			}

			dispatchMainProgress(position, duration);
		}
	}

	/**
	 * Listeners are called on AdsExecutor, outside the caller's stateLock.
	 */
	private void dispatchMainProgress(final long position, final long duration) {
		AdsExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				for (IAdsPlayerListener listener : listeners) {
					listener.onPlayerProgress(AdsPlayer.this, position, duration);
				}
			}
		});
	}

	/**
	 * Quartiles come from position / duration. With duration 20000, position 5000 reaches 0.25 and
	 * tracks the first quartile, and a single update at 16000 (0.8) tracks all three in order.
	 * With duration 0, double division gives Infinity for any positive position, tracking all
	 * three, and NaN at 0, tracking none.
	 */
	protected void onAdProgress(long position, long duration) {
		synchronized (stateLock) {
			// check if first quartile should be tracked
			if (!firstQuartileReported && ((double) position / (double) duration) >= 0.25) {
				firstQuartileReported = true;
				playbackTracker.trackFirstQuartile(currentAd);
			}
			// check if midpoint should be tracked
			if (!midpointReported && ((double) position / (double) duration) >= 0.5) {
				midpointReported = true;
				playbackTracker.trackMidpoint(currentAd);
			}
			// check if third quartile should be tracked
			if (!thirdQuartileReported && ((double) position / (double) duration) >= 0.75) {
				thirdQuartileReported = true;
				playbackTracker.trackThirdQuartile(currentAd);
			}
			AdsExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					for (IAdsPlayerListener listener : listeners) {
						listener.onProgressUpdate(AdsPlayer.this, position, duration);
					}
				}
			});
		}
	}

	/**
	 * Starts a break's first ad: sends PRELOAD_AD_TUNNEL, takes the tracker's current ad and opens
	 * it in a player from selectAdPlayer. An unplayable ad is reported as VAST_ERROR_403 and
	 * content resumes.
	 */
	protected void playCurrentAd() {
		synchronized (stateLock) {
			if (adTunnel == null) {
				return;
			}
			adPlaybackActive = true;

			preloadAdTunnel(adTunnel);

			if (adTunnel == null) {
				return;
			}

			currentAd = adTunnel.currentAd();
			resetAdFlags();

			if (currentAd != null) {
				if (currentAd.isPlayable()) {
					preloadAd(currentAd);
					if (currentAd != null) {
						adPlayer = selectAdPlayer(currentAd);
						adPlayer.open(currentAd.getMediaUrl());
					}
				} else {
					AdsError error = new AdsError(EventType.VAST_ERROR, EventCode.VAST_ERROR_403);

					reportAdError(currentAd, error);
					resumeMainPlayer();
				}
			}
		}
	}

	/**
	 * Marks that content must give way and records the break start in the tracker. If the ad is
	 * already open the switch happens now; otherwise the OPEN case of onAdPlayerState does it when
	 * the ad opens.
	 */
	protected void startInterruptingAd() {
		synchronized (stateLock) {
			if (adTunnel == null) {
				return;
			}

			adInterrupting = true;
			playbackTracker.setLastStartPosition(adTunnel.getStartPosition());

			if (adPlayer != null && adPlayer.getState() == PlayerState.OPEN) {
				tunnelPaused = true;

				// pause main player
				if (mainPlayer.getVolume() > 0) {
					// INTERRUPT_STREAM is sent here only when the main player was playing.
					mainPlayer.pause();

					// dispatch event
					onEvent(new AdsEvent(EventType.INTERRUPT_STREAM));
				}

				// activate ad & resume
				setActivePlayer(adPlayer);
				adPlayer.play();

				startAdTunnel(adTunnel);

				startAd(currentAd);

				// force seek to stop player
				if (mainPlayer.getPosition() > 0) {
					mainPlayer.setPosition(mainPlayer.getPosition());
				}
			}
		}
	}

	/**
	 * Tells listeners an ad is about to be opened.
	 */
	protected void preloadAd(Ad ad) {
		if (ad == null) {
			return;
		}

		// dispatch preload ad event
		AdsEvent e = new AdsEvent(EventType.PRELOAD_AD);
		e.setAd(ad);

		onEvent(e);
	}

	/**
	 * Sends START_AD, then CLICKTHROUGH_AVAILABLE and arms the click controller when the ad has a
	 * click-through, then tracks impression, creative view and start in that order.
	 */
	protected void startAd(Ad ad) {
		if (ad == null) {
			return;
		}

		// dispatch start ad event
		AdsEvent e = new AdsEvent(EventType.START_AD);
		e.setAd(ad);

		onEvent(e);

		// dispatch clickthrough available event
		if (ad.hasClickThrough()) {
			e = new AdsEvent(EventType.CLICKTHROUGH_AVAILABLE);
			e.setAd(currentAd);

			onEvent(e);

			clickController.setAd(currentAd);
		} else {
			clickController.setAd(null);
		}

		playbackTracker.trackImpression(ad);
		playbackTracker.trackCreativeView(ad);
		playbackTracker.trackStart(ad);
	}

	/**
	 * Always clears the click target and sends END_AD; completion is tracked only when the ad
	 * played to the end.
	 */
	protected void endAd(Ad ad, boolean completed) {
		if (ad == null) {
			return;
		}

		clickController.setAd(null);

		if (completed) {
			playbackTracker.trackComplete(ad);
		}

		// dispatch end ad event
		AdsEvent e = new AdsEvent(EventType.END_AD);
		e.setAd(ad);

		onEvent(e);
	}

	/**
	 * Sent when a break's first ad starts opening.
	 */
	protected void preloadAdTunnel(AdTunnel tunnel) {
		if (tunnel == null) {
			return;
		}

		// dispatch preload ad tunnel event
		AdsEvent e = new AdsEvent(EventType.PRELOAD_AD_TUNNEL);
		e.setAdTunnel(tunnel);

		onEvent(e);
	}

	/**
	 * Sent once per break when it interrupts the stream.
	 */
	protected void startAdTunnel(AdTunnel tunnel) {
		if (tunnel == null) {
			return;
		}

		// dispatch start ad tunnel event
		AdsEvent e = new AdsEvent(EventType.START_AD_TUNNEL);
		e.setAdTunnel(tunnel);

		onEvent(e);
	}

	/**
	 * Clears the click target so clicks after the break do not open the last ad's link.
	 */
	protected void endAdTunnel(AdTunnel tunnel) {
		if (tunnel == null) {
			return;
		}

		clickController.setAd(null);

		// dispatch end ad tunnel event
		AdsEvent e = new AdsEvent(EventType.END_AD_TUNNEL);
		e.setAdTunnel(tunnel);

		onEvent(e);
	}

	/**
	 * Sends the error to listeners. For VAST_ERROR it also hands one tracking error per ad error
	 * URL to the tracker, with the ad's VAST URL as source, and when the ad came from a VMAP
	 * container, one per container error URL.
	 */
	protected void reportAdError(Ad ad, AdsError error) {
		if (ad == null || error == null) {
			return;
		}
		error.setAd(ad);
		onEvent(error);
		if (error.getType() != EventType.VAST_ERROR) {
			return;
		}
		List<String> errors = ad.getErrorUrls();
		if (errors != null) {
			String errorUrl = ad.getVastUrl();
			for (String url : errors) {
				AdsError adsError = new AdsError(EventType.TRACKING_VAST_ERROR, error.getCode());
				adsError.setSourceUrl(errorUrl);
				adsError.setUrl(url);
				adsError.setAd(ad);
				playbackTracker.handleError(adsError);
			}
		}
		Ad.ContainerType type = ad.getContainerType();
		List<String> vmapErrors = ad.getContainerErrorUrls();
		if (type == Ad.ContainerType.VMAP) {
			if (vmapErrors != null) {
				String vmapErrorUrl = ad.getContainerUrl();
				for (String url : vmapErrors) {
					AdsError adsError = new AdsError(EventType.TRACKING_VMAP_ERROR, error.getCode());
					adsError.setSourceUrl(vmapErrorUrl);
					adsError.setUrl(url);
					playbackTracker.handleError(adsError);
				}
			}
		}
	}

	// public methods

	@Override
	public PlayerState getState() {
		return state;
	}

	@Override
	public boolean isPlaying() {
		// Counts PLAYING and every constant declared after it in PlayerState.
		return state.ordinal() >= PlayerState.PLAYING.ordinal();
	}

	// getters
	@Override
	public double getVolume() {
		// Reflects whether playback is wanted (0 or 1), not an audio level.
		synchronized (stateLock) {
			return volume;
		}
	}

	// setters
	@Override
	public void setScalingMode(IAdsPlayer.VideoScalingMode mode) {
		// Stored so setActivePlayer applies it to any player that becomes active later.
		this.scalingMode = mode;

		IAdsPlayer player = activePlayer;
		if (player != null) {
			player.setScalingMode(mode);
		}
	}

	// other public methods
	public void setContentUrl(String url) {
		// Null or empty is ignored. A URL selects the ad-request mode and turns preload off; it
		// takes effect at the next open, where tunnelMode is decided.
		if (url == null || url.isEmpty()) {
			return;
		}

		contentUrl = url;

		// disable preload
		preloadEnabled = false;
	}

	@Override
	public void setPreload(boolean preload) {
		// Turning preload on clears contentUrl, so the two modes exclude each other and the last
		// call wins.
		preloadEnabled = preload;
		if (preloadEnabled) {
			contentUrl = null;
		}
	}

	@Override
	public void setPlayWhenReady(boolean playWhenReady) {
		// Read when the main player reaches OPEN.
		this.playWhenReady = playWhenReady;
	}

	// IAdsPlayer methods

	@Override
	public synchronized void setContainer(FrameLayout container, boolean fillContainer, View.OnClickListener listener) {

		// Main thread only; otherwise it throws IllegalArgumentException.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalArgumentException("This method should only be called on the main thread: check code logic and fix it");
		}

		FrameLayout currentContainer = containerLayout;
		containerLayout = container;
		this.fillContainer = fillContainer;
		this.adClickListener = listener;
		// adView and its click binding are created once and then moved between containers.
		if (container != null && adView == null) {
			// instantiate player view
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			adView = new FrameLayout(context);
			adView.setLayoutParams(params);
			adView.setBackgroundColor(Color.BLACK);
			clickController.setView(adView);
		}

		// remove view from previous container
		if (currentContainer != null) {
			// Passing the same container again removes the view and adds it back.
			currentContainer.removeView(adView);
		}

		// add view to parent container
		if (container != null) {
			// update builtin controller
			if (mainPlayer instanceof IAdsPlayerInternal) {
				((IAdsPlayerInternal) mainPlayer).setControllerEnabled(true);
			}
			// Built-in controllers of the main and video ad players are enabled only while the
			// view is attached; the image players are not touched.
			if (adVideoPlayer1 instanceof IAdsPlayerInternal) {
				((IAdsPlayerInternal) adVideoPlayer1).setControllerEnabled(true);
			}
			if (adVideoPlayer2 instanceof IAdsPlayerInternal) {
				((IAdsPlayerInternal) adVideoPlayer2).setControllerEnabled(true);
			}
			container.addView(adView);
		} else {
			// update builtin controller
			if (mainPlayer instanceof IAdsPlayerInternal) {
				((IAdsPlayerInternal) mainPlayer).setControllerEnabled(false);
			}
			if (adVideoPlayer1 instanceof IAdsPlayerInternal) {
				((IAdsPlayerInternal) adVideoPlayer1).setControllerEnabled(false);
			}
			if (adVideoPlayer2 instanceof IAdsPlayerInternal) {
				((IAdsPlayerInternal) adVideoPlayer2).setControllerEnabled(false);
			}
		}
	}

	/**
	 * close ends any previous session first. tunnelMode is decided here from preloadEnabled and
	 * contentUrl and passed to the main player as its preload flag.
	 */
	@Override
	public void openAtPosition(long position) {
		synchronized (stateLock) {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			close();

			setState(PlayerState.OPENING);

			tunnelMode = preloadEnabled && contentUrl == null;

			mainPlayer.setPreload(tunnelMode);

			mainPlayer.openAtPosition(position);
		}
	}

	/**
	 * Same sequence as openAtPosition, with the URL stored for the STREAM_LOADED event.
	 */
	@Override
	public void open(String url) {
		synchronized (stateLock) {
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			close();

			setState(PlayerState.OPENING);

			mediaUrl = url;

			tunnelMode = preloadEnabled && contentUrl == null;

			mainPlayer.setPreload(tunnelMode);

			mainPlayer.open(url);
		}
	}

	/**
	 * Pauses whichever player is active and sets volume to 0 so later resumes do not restart
	 * playback; listeners hear of it only on a change.
	 */
	@Override
	public void pause() {
		synchronized (stateLock) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}

			// pause player
			IAdsPlayer player = activePlayer;
			if (player != null) {
				player.pause();
			}

			if (volume > 0) {
				volume = 0;

				AdsExecutor.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						for (IAdsPlayerListener l : listeners) {
							l.onVolumeChange(AdsPlayer.this, volume);
						}
					}
				});
			}
		}
	}

	/**
	 * Before OPEN it only asks for play on open. On the first play with a content URL it opens the
	 * ads session and returns; onStartPlayback calls play again once the session is ready. Then it
	 * sets PLAYING, marks volume 1, plays a preroll that is current at the start, or else starts
	 * the active player on the main thread.
	 */
	@Override
	public void play() {
		synchronized (stateLock) {
			if (state.ordinal() < PlayerState.OPEN.ordinal()) {
				playWhenReady = true;
				return;
			}

			if (state == PlayerState.OPEN) {
				// Only the first call per session has effect.
				applyOptions();
			}

			if (contentUrl != null && !requestStarted) {
				requestStarted = true;

				applyOptions();

				// The current position and duration let the ads manager schedule breaks against
				// where content stands.
				if (adsLoader.open(contentUrl, mainPlayer.getPosition(), mainPlayer.getDuration(), resolvedOptions)) {
					adsOpening = true;
					return;
				}

				// When the ads manager refuses, the error is reported and content plays on;
				// requestStarted stays true, so this session does not retry.
				AdsError loadError = new AdsError(EventType.COULD_NOT_LOAD_FILE_ERROR, EventCode.COULD_NOT_LOAD_FILE_ERROR);
				loadError.setUrl(contentUrl);
				onEvent(loadError);
			}
			// While the ads session opens, playback waits for onStartPlayback.
			if (adsOpening) {
				return;
			}
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}

			setState(PlayerState.PLAYING);

			if (volume == 0) {
				volume = 1;

				AdsExecutor.getInstance().execute(new Runnable() {
					@Override
					public void run() {
						for (IAdsPlayerListener l : listeners) {
							l.onVolumeChange(AdsPlayer.this, volume);
						}
					}
				});
			}
			// On the first play of an ad session, a preroll already current at the start is played
			// before the main player; a midroll or endroll waits for its position.
			if (contentUrl != null && !startRequested) {
				startRequested = true;

				adTunnel = playbackTracker.getCurrentTunnel();
				// adInterrupting is set before posting so a later play call does not start
				// content; when the preroll opens, onAdPlayerState shows it.
				if (adTunnel != null && adTunnel.getType() == IAdTunnel.TunnelType.PREROLL && !adInterrupting) {
					adInterrupting = true;

					runOnMainThread(new Runnable() {
						@Override
						public void run() {
							playCurrentAd();
						}
					});
					return;
				}
			}

			runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// activate main player if no ads information is available; an ad that is still
					// opening takes over when it opens
					if (activePlayer == null) {
						if (adInterrupting) {
							return;
						}
						setActivePlayer(mainPlayer);
					}

					// activePlayer may be an ad player, in which case the ad resumes rather than
					// content.
					activePlayer.play();
				}
			});
		}
	}

	@Override
	public void resume() {
		// Same path as play, including the ads-session start.
		play();
	}

	/**
	 * From AdsManager: the first ad break is in (or there is none to wait for), so the playback
	 * asked for while the ads session opened starts now.
	 */
	@Override
	public void onStartPlayback() {
		// Clears the hold so play passes it and runs the first-play preroll check.
		synchronized (stateLock) {
			adsOpening = false;
			play();
		}
	}

	@Override
	public void addListener(IAdsPlayerListener listener) {
		// Null is rejected; duplicates are kept once by the set, which can be iterated on
		// AdsExecutor while listeners are added or removed.
		if (listener == null) {
			throw new IllegalArgumentException("The listener cannot be null");
		}

		listeners.add(listener);
	}

	public void removeListener(IAdsPlayerListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Receives child player events and this object's own events through onEvent, and forwards them
	 * to listeners. In tunnel mode ADS_LOADED is turned into a map keyed by start position:
	 * preroll at 0, each midroll and the endroll at theirs. With a preroll and midrolls at 30000
	 * and 90000 the keys are 0, 30000 and 90000, and a break with a start already present replaces
	 * it.
	 */
	@Override
	public void onPlayerEvent(IAdsPlayer player, int type, Map<String, Object> event) {
		// event carrying the ad tunnels of the stream
		if (type == EventType.ADS_LOADED.getId() && tunnelMode) {
			// Without a payload or breaks, tunnel mode is off for the session and the event is not
			// forwarded.
			if (event == null) {
				tunnelMode = false;
				return;
			} else {
				HashMap<Long, AdTunnel> tunnels = new HashMap<Long, AdTunnel>();

				AdTunnel preroll = (AdTunnel) event.get("preroll");
				if (preroll != null) {
					tunnels.put(Long.valueOf(0), preroll);
				}
				ArrayList<AdTunnel> midrolls = (ArrayList<AdTunnel>) event.get("midrolls");
				if (midrolls != null) {
					for (AdTunnel tunnel : midrolls) {
						tunnels.put(Long.valueOf(tunnel.getStartPosition()), tunnel);
					}
				}
				AdTunnel endroll = (AdTunnel) event.get("endroll");
				if (endroll != null) {
					tunnels.put(Long.valueOf(endroll.getStartPosition()), endroll);
				}
				if (tunnels.size() == 0) {
					tunnelMode = false;
					return;
				} else {
					playbackTracker.setTunnels(tunnels);
					adTunnel = playbackTracker.getCurrentTunnel();
					tunnelPosition = playbackTracker.getEndPosition();
				}
			}
		}
		final int finalEventType = type;
		final Map<String, Object> finalEventPayload = event;

		AdsExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				for (IAdsPlayerListener l : listeners) {
					l.onPlayerEvent(AdsPlayer.this, finalEventType, finalEventPayload);
				}
			}
		});
	}

	@Override
	public void onVolumeChange(IAdsPlayer player, double volume) {
		synchronized (stateLock) {
			if (!streamLoaded) {
				return;
			}

			if (player == adPlayer) {
				if (volume == 0) {
					muted = true;

					playbackTracker.trackPause(currentAd);
				} else if (volume > 0) {
					if (muted) {
						muted = false;

						playbackTracker.trackResume(currentAd);
					}
				}
			}
		}
	}

	@Override
	public void onPlayerProgress(IAdsPlayer player, long position, long duration) {
		synchronized (stateLock) {
			if (!streamLoaded) {
				return;
			}

			if (player == mainPlayer) {
				onMainProgress(position, duration);
			} else if (player == adPlayer) {
				onAdProgress(position, duration);
			}
		}
	}

	@Override
	public void onPlayerStateChange(IAdsPlayer player, PlayerState playerState, long requestId, String message) {
		synchronized (stateLock) {
			if (player == mainPlayer) {
				if (!streamLoaded && playerState.ordinal() > PlayerState.OPEN.ordinal()) {
					return;
				}

				postMainPlayerState(player, playerState, requestId, message);
			} else if (player == adPlayer) {
				if (!streamLoaded) {
					return;
				}

				postAdPlayerState(player, playerState, requestId, message);
			} else if (player == nextAdPlayer) {
				onNextAdPlayerState(player, playerState, requestId, message);
			}
		}
	}

	@Override
	public void onEvent(AdsEvent event) {
		if (event == null) {
			return;
		}
		int type = event.getId();
		Map<String, Object> map = event.getData();
		onPlayerEvent(this, type, map);
	}

	@Override
	public void release() {
		synchronized (stateLock) {
			mainHandler.removeCallbacksAndMessages(null);

			mainPlayer.release();
			adVideoPlayer1.release();
			adVideoPlayer2.release();
			adImagePlayer1.release();
			adImagePlayer2.release();
			requestManager.release();

			playbackTracker.reset();

			clickController.setAd(null);

			clearAdView();

			resetState();

			if (wakeLock.isHeld()) {
				wakeLock.release();
			}

			setState(PlayerState.UNINITIALIZED);

			AdsExecutor.getInstance().shutdown();
		}
	}

	/**
	 * In tunnel mode the target is kept in resumePosition before seekInternal, which may pull the
	 * position back to a break's start.
	 */
	@Override
	public void setPosition(long position) {
		if (tunnelMode) {
			resumePosition = position;
		}

		seekInternal(position, false);
	}

	@Override
	public void close() {

		synchronized (stateLock) {
			// Queued main-thread work from the old session is dropped first so it cannot act on
			// the reset state.
			mainHandler.removeCallbacksAndMessages(null);

			mainPlayer.close();
			adVideoPlayer1.close();
			adVideoPlayer2.close();
			adImagePlayer1.close();
			adImagePlayer2.close();
			playbackTracker.reset();
			clickController.setAd(null);

			clearAdView();

			resetState();

			if (wakeLock.isHeld()) {
				wakeLock.release();
			}

			// INITIALIZED lets open or openAtPosition start a new session.
			setState(PlayerState.INITIALIZED);
		}
	}

	@Override
	public long getPosition() {
		// Always the content position, even while an ad is shown.
		return mainPlayer.getPosition();
	}

	@Override
	public long getDuration() {
		return mainPlayer.getDuration();
	}

	@Override
	public void setOption(String key, String value) {
		// Options live on the main player; applyOptions reads two ad keys from here on the first
		// play.
		mainPlayer.setOption(key, value);
	}

	@Override
	public String getOption(String key) {
		return mainPlayer.getOption(key);
	}

	// protected methods
	protected void setState(PlayerState state) {
		// Sends the change with request id 0 and no message.
		setStateAndNotify(state, 0, null);
	}

	/**
	 * The field is set at once; listeners hear about it on AdsExecutor, with requect passed as the
	 * request id.
	 */
	protected void setStateAndNotify(final PlayerState state, long requect, final String message) {
		this.state = state;

		AdsExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				for (IAdsPlayerListener l : listeners) {
					l.onPlayerStateChange(AdsPlayer.this, state, requect, message);
				}
			}
		});
	}

	/**
	 * Handlers run on the main thread and take stateLock themselves.
	 */
	protected void postMainPlayerState(IAdsPlayer player, PlayerState state, long requestId, String message) {
		final PlayerState finalState = state;
		final long finalRequestId = requestId;
		final String finalMessage = message;

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				onMainPlayerState(finalState, finalRequestId, finalMessage);
			}
		});
	}

	protected void postAdPlayerState(IAdsPlayer player, PlayerState state, long requestId, String message) {
		final PlayerState finalState = state;
		final long finalRequestId = requestId;
		final IAdsPlayer finalPlayer = player;

		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				onAdPlayerState(finalPlayer, finalState, finalRequestId);
			}
		});
	}

	/**
	 * Callable from any thread; resumePlayback runs on the main thread.
	 */
	public void resumeFromTunnel() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				resumePlayback();
			}
		});
	}

	/**
	 * Only the main player gets fillContainer and the app's click listener; ad players get
	 * neither, as ad clicks go through the ClickController on adView.
	 */
	protected void swapPlayerViews(IAdsPlayer currentPlayer, IAdsPlayer nextPlayer) {
		if (currentPlayer != null) {
			currentPlayer.setContainer(null, false, null);
		}
		if (nextPlayer == mainPlayer) {
			nextPlayer.setContainer(adView, fillContainer, adClickListener);
		} else if (nextPlayer != null) {
			nextPlayer.setContainer(adView, false, null);
		}
	}

	/**
	 * Alternates within each pair: the first video ad gets player 1, the next player 2, then
	 * player 1 again. The chosen image player is given the ad's duration.
	 */
	protected IAdsPlayer selectAdPlayer(Ad ad) {
		synchronized (stateLock) {
			if (ad.getAdType() == IAd.AdType.IMAGE) {
				if (imageAdPlayer == adImagePlayer2 || imageAdPlayer == null) {
					imageAdPlayer = adImagePlayer1;
				} else {
					imageAdPlayer = adImagePlayer2;
				}
				((ImageAdsPlayer) imageAdPlayer).setDuration(ad.getDuration());
				return imageAdPlayer;
			} else {
				if (videoAdPlayer == adVideoPlayer2 || videoAdPlayer == null) {
					videoAdPlayer = adVideoPlayer1;
				} else {
					videoAdPlayer = adVideoPlayer2;
				}
				return videoAdPlayer;
			}
		}
	}

	/**
	 * Package-private access to the content player.
	 */
	IAdsPlayer getMainPlayer() {
		return mainPlayer;
	}

	/**
	 * Ad progress arrives through onPlayerProgress instead.
	 */
	@Override
	public void onProgressUpdate(IAdsPlayer player, long progress, long duration) {}

	@Override
	public boolean onStreamEvent(String event) {
		pause();
		// return false
		return false;
	}

	/**
	 * Tracker and parameter setters change defaultOptions only; they reach the players when
	 * applyOptions builds resolvedOptions on the next session's first play.
	 */
	public void setClickTrackers(ArrayList<String> clickTrackers) {
		defaultOptions.getClickOptions().setUrls(clickTrackers);
	}

	/**
	 * Error trackers go to the stream options.
	 */
	public void setErrorTrackers(ArrayList<String> errorTrackers) {
		defaultOptions.getStreamOptions().setUrls(errorTrackers);
	}

	/**
	 * Impression trackers go to the ad request options.
	 */
	public void setImpressionTrackers(ArrayList<String> impressionTrackers) {
		defaultOptions.getAdRequestOptions().setUrls(impressionTrackers);
	}

	public void setDebugEnabled(boolean debugMode) {

	}

	public void setAdOptionEnabled(boolean optionEnabled) {
		defaultOptions.setAdOptionEnabled(optionEnabled);
	}

	/**
	 * The same parameter goes to all four option groups.
	 */
	public void setRequestParameter(String parameter) {
		defaultOptions.getStreamOptions().setParameter(parameter);
		defaultOptions.getClickOptions().setParameter(parameter);
		defaultOptions.getAdRequestOptions().setParameter(parameter);
		defaultOptions.getTrackingOptions().setParameter(parameter);
	}
}
