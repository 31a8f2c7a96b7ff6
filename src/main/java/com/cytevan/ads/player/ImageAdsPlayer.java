/*
 * Plays an image ad as a timed clip. The image is downloaded through the AdsRequestManager,
 * decoded on a background HandlerThread and shown in an ImageView on the main thread. open resets
 * the player and sends the request, and the completion callback posts a LOAD message. Decoding
 * leads to OPEN and, with autoPlay, to play, which queues TICK messages every 250 that advance
 * position until it reaches duration. Listeners hear state and progress through StateNotifier and
 * ProgressNotifier runnables run by AdsExecutor. Handler messages run under the same lock as the
 * public methods.
 */
package com.cytevan.ads.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cytevan.ads.AdsExecutor;
import com.cytevan.ads.AdsRequest;
import com.cytevan.ads.AdsRequestListener;
import com.cytevan.ads.AdsRequestManager;
import com.cytevan.ads.AdsRequestOptions;
import com.cytevan.ads.IAdsPlayer;
import com.cytevan.ads.IAdsPlayerInternal;
import com.cytevan.ads.IAdsPlayerListener;
import com.cytavex.hss.PlayerState;
import com.cytavex.tools.requests.handlers.RequestErrors;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ImageAdsPlayer implements IAdsPlayer, IAdsPlayerInternal {
	
	private final Object lock = new Object();
	private double volume;
	private AdsRequestManager requestManager;
	private AdsRequestOptions requestOptions;
	private FrameLayout container;
	private ImageView imageView;
	private AdsRequestListener requestListener;
	private PlayerState state;
	private AdsRequest currentRequest;
	private Handler mainHandler;
	private boolean autoPlay = true;
	/**
	 * Read directly by ProgressNotifier. Position grows by uptime milliseconds while playing, and
	 * duration is compared with it in the same unit.
	 */
	long position;
	long duration;
	private Bitmap bitmap;
	private Handler playerHandler;
	private HandlerThread handlerThread;
	/**
	 * Uptime at the previous tick or play; each tick adds the gap since then to position.
	 */
	private long lastTickTime;
	/**
	 * Gates the one-time event in play; reset sets it back, so each open sends it again.
	 */
	private boolean firstPlay = true;
	
	Set<IAdsPlayerListener> listeners;
	
	public ImageAdsPlayer(Context context, AdsRequestManager requestManager) {
		this.requestManager = requestManager;
		requestOptions = new AdsRequestOptions();
		state = PlayerState.INITIALIZED;
		imageView = new ImageView(context);
		imageView.setBackgroundColor(0xFF000000);
		mainHandler = new Handler(Looper.getMainLooper());
		listeners = new CopyOnWriteArraySet<>();
		requestListener = new AdsRequestListener() {
			
			@Override
			public void onRequestFailed(AdsRequest request) {
				// The request manager notifies every listener about every request, so callbacks
				// for anything but the request from the latest open are ignored.
				if (currentRequest != request) {
					return;
				}
				// map the request error to the player error code
				RequestErrors errors = request.getError();
				long error = 0;
				if (errors != null) {
					// Ordinals 0 and 13 give code 0, 11 gives 13 and any other gives 2; a null
					// error also gives 0.
					switch (errors.ordinal()) {
					case 0:
					case 13:
						error = 0;
						break;
					case 11:
						error = 13;
						break;
					default:
						error = 2;
						break;
					}
				}
				reportError(error);
			}
			
			@Override
			public void onRequestCompleted(AdsRequest request) {
				if (currentRequest != request) {
					return;
				}
				// Decoding moves onto the player thread instead of running in the request
				// callback, and the bytes travel as the message object.
				Message msg = playerHandler.obtainMessage();
				msg.what = CMD.LOAD.ordinal();
				msg.obj = request.getData();
				playerHandler.sendMessage(msg);
			}
		};
		this.requestManager.addListener(requestListener);
	}
	
	@Override
	public void release() {
		// Unlike close, this also unregisters from the request manager, drops pending main-thread
		// posts and quits the player thread.
		synchronized (lock) {
			requestManager.removeListener(requestListener);
			mainHandler.removeCallbacksAndMessages(null);
			if (playerHandler != null) {
				playerHandler.removeCallbacksAndMessages(null);
			}
			if (handlerThread != null) {
				handlerThread.quit();
				handlerThread = null;
			}
			reset();
			setState(PlayerState.UNINITIALIZED);
		}
	}

	@Override
	public void close() {
		synchronized (lock) {
			if (playerHandler != null) {
				playerHandler.removeCallbacksAndMessages(null);
			}
			reset();
			setState(PlayerState.INITIALIZED);
		}
	}
	
	@Override
	public double getVolume() {
		synchronized (lock) {
			return volume;
		}
	}
	
	@Override
	public void setEnabled(boolean value) {
	}

	public void setVolume(final double value) {
		synchronized (lock) {
			volume = value;
		}
		// Listeners get the new value from the executor, not during this call.
		AdsExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				for (IAdsPlayerListener listener : listeners) {
					listener.onVolumeChange(ImageAdsPlayer.this, value);
				}
			}
		});
	}
	
	@Override
	public PlayerState getState() {
		return state;
	}

	@Override
	public boolean isPlaying() {
		synchronized (lock) {
			// Counts PLAYING and every state declared after it in PlayerState.
			return state.ordinal() >= PlayerState.PLAYING.ordinal();
		}
	}

	@Override
	public void pause() {
		synchronized (lock) {
			if (state.ordinal() < PlayerState.PLAYING.ordinal()) {
				return;
			}
			// Dropping queued TICKs freezes position but leaves the state unchanged. play later
			// resets lastTickTime, so the paused time is not counted.
			playerHandler.removeMessages(CMD.TICK.ordinal());
			setVolume(0);
		}
	}

	@Override
	public void play() {
		synchronized (lock) {
			// Needs at least OPEN in PlayerState order, so a player that is initialized or still
			// opening ignores play.
			if (state.ordinal() < PlayerState.OPEN.ordinal()) {
				return;
			}
			setState(PlayerState.PLAYING);
			setVolume(1);
			lastTickTime = SystemClock.uptimeMillis();
			AdsExecutor.getInstance().execute(new ProgressNotifier(this));
			if (firstPlay) {
				// sent only once, on the first play
				firstPlay = false;
				AdsExecutor.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						for (IAdsPlayerListener listener : listeners) {
							listener.onPlayerEvent(ImageAdsPlayer.this, 
									1048579, 
									new HashMap<>());
						}
					}
				});
			}
			playerHandler.sendEmptyMessage(CMD.TICK.ordinal());
		}
	}

	@Override
	public void setPosition(long position) {
		synchronized (lock) {
			this.position = position;
		}
	}

	public void setDuration(long duration) {
		synchronized (lock) {
			this.duration = duration;
		}
	}

	@Override
	public void seekTo(long keyframeTime) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void open(String url) {
		synchronized (lock) {
			// close cancels any earlier request and clears position. The player thread is created
			// once and reused, with its old messages dropped.
			close();
			setState(PlayerState.OPENING);
			if (handlerThread == null) {
				handlerThread = new HandlerThread("ImageAdsPlayer");
				handlerThread.start();				
				playerHandler = new Handler(handlerThread.getLooper()) {

					@Override
					public void handleMessage(Message msg) {
						synchronized (lock) {
							if (msg.what == CMD.LOAD.ordinal()) {
								decodeBitmap((byte[]) msg.obj);
							} else if (msg.what == CMD.TICK.ordinal()) {
								onTick();
							}
						}
					}
				};
			} else {
				playerHandler.removeCallbacksAndMessages(null);
			}
			boolean requested = false;
			try {
				// The request uses the options set at this moment. Error code 1 results if the
				// AdsRequest constructor throws IllegalArgumentException or the manager refuses to
				// send.
				currentRequest = new AdsRequest(AdsRequest.RequestType.ADS_MEDIA, url, requestOptions);
				requested = requestManager.sendRequest(currentRequest, true);
			} catch (IllegalArgumentException e) {
				requested = false;
			}
			if (!requested) {
				reportError(1);
			}
		}
	}

	void setState(PlayerState state) {
		this.state = state;
		AdsExecutor.getInstance().execute(new StateNotifier(this, state, 0));
	}
	
	void reportError(long error) {
		// Sets ERROR directly instead of going through setState, so listeners receive the error
		// code with the state.
		state = PlayerState.ERROR;
		AdsExecutor.getInstance().execute(new StateNotifier(this, state, error));
	}
	
	void onReady() {
		synchronized (lock) {
			setState(PlayerState.OPEN);
			// With setPlayWhenReady(false) the player stays OPEN until play is called.
			if (autoPlay) {
				play();
			}
		}
	}
	
	void reset() {
		synchronized (lock) {
			if (currentRequest != null) {
				requestManager.cancelRequest(currentRequest, false, true);
				currentRequest = null;
			}
			// duration is not cleared, so a duration set before open still applies.
			bitmap = null;
			volume = 0;
			position = 0;
			firstPlay = true;
		}
	}
	
	void decodeBitmap(byte[] data) {
		// Null data gives error 2 and undecodable bytes give error 3; in both cases onReady is not
		// reached.
		if (data == null) {
			reportError(2);
			return;
		}
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			reportError(3);
			return;
		}
		// The ImageView can only be changed on the main thread, so the bitmap is posted there
		// while the player thread goes on to onReady.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				imageView.setImageBitmap(bitmap); // must be done on main thread
				
			}
		});
		onReady();
	}
	
	void onTick() {
		if (state != PlayerState.PLAYING) {
			return;
		}
		final long now = SystemClock.uptimeMillis();
		// Example: duration 5000, position 4800, last tick 1000, now 1250. Position becomes 5050,
		// so the state becomes COMPLETED and no further TICK is queued. With duration left at 0,
		// the first tick completes at once.
		position += now - lastTickTime;
		if (position >= duration) {
			setState(PlayerState.COMPLETED);
			return;
		}
		lastTickTime = now;
		AdsExecutor.getInstance().execute(new ProgressNotifier(this));
		if (playerHandler != null) {
			// Each tick queues the next one, until completion, pause, close or a state other than
			// PLAYING.
			playerHandler.sendEmptyMessageDelayed(CMD.TICK.ordinal(), 250);
		}
	}
	
	@Override
	public long getDuration() {
		synchronized (lock) {
			return duration;
		}
	}

	@Override
	public void setPlayWhenReady(boolean value) {
		autoPlay = value;
	}

	@Override
	public long getPosition() {
		synchronized (lock) {
			return position;
		}
	}

	/**
	 * Moves the single ImageView from the previous container to the new one, and must be called on
	 * the main thread. removeAllViews clears everything in the previous container, not only this
	 * view.
	 */
	@Override
	public synchronized void setContainer(FrameLayout container, boolean async, View.OnClickListener listener) {
		FrameLayout previousContainer = this.container;
		this.container = container;
		
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalArgumentException("This method (internal only to the SDK), should only be called on the main thread: check code logic and fix it");
		}
		if (previousContainer != null) {
			previousContainer.removeAllViews();
		}
		if (container != null) {
			container.addView(imageView);
		}
	}

	@Override
	public void setListening(boolean isListening) {
	}

	@Override
	public void addListener(IAdsPlayerListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("The listener cannot be null");
		}
		listeners.add(listener);
	}

	@Override
	public void setDuid(String duidForLicense) {
	}

	@Override
	public void setRequestOptions(AdsRequestOptions requestOptions) {
		this.requestOptions = requestOptions;
	}

	@Override
	public void setRequestProperty(String requestKey, String requestValue) {
	}

	@Override
	public String getRequestProperty(String requestKey) {
		return null;
	}

	@Override
	public void setScalingMode(IAdsPlayer.VideoScalingMode videoScalingMode) {
	}

	@Override
	public void resume() {
		play();
	}

	/**
	 * An image has no position to open at: it is opened from the start.
	 */
	@Override
	public void openAtPosition(long position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setPreload(boolean preload) {
	}

	@Override
	public void setOption(String key, String value) {
	}

	@Override
	public String getOption(String key) {
		return null;
	}

	@Override
	public void setPlayerType(String playerType) {
	}

	@Override
	public void setControllerEnabled(boolean enabled) {
	}
	
	/**
	 * Message codes for playerHandler, sent as ordinals in msg.what: LOAD carries image bytes and
	 * TICK advances the clock.
	 */
	private enum CMD {
		LOAD,
		TICK
	}
}
