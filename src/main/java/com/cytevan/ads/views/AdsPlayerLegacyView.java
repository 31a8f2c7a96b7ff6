package com.cytevan.ads.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cytevan.ads.AdsPlayerLegacy;
import com.cytevan.ads.IAdsPlayer;
import com.cytevan.ads.IAdsPlayerListener;
import com.cytavex.hss.PlayerState;

import java.util.Map;

/**
 * A view that shows an AdsPlayerLegacy. A track list laid over the video closes on a choice, or
 * when playback ends or fails.
 */
public class AdsPlayerLegacyView extends FrameLayout {

	AdsPlayerLegacy player;
	/**
	 * The layout the video and the track list are shown in.
	 */
	ViewGroup container;
	/**
	 * The open track list, null when none is shown.
	 */
	View trackListView;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public AdsPlayerLegacyView(Context context) {
		super(context);
		container = this;
		setBackgroundColor(Color.BLACK);
	}

	/**
	 * Shows the player here. Call on the main thread.
	 */
	public void setPlayer(AdsPlayerLegacy player) {
		this.player = player;
		player.setContainer(this);
		player.addListener(new IAdsPlayerListener() {
			@Override
			public void onPlayerStateChange(IAdsPlayer p, PlayerState state, long code, String message) {
				// Each change is carried by its own task to the main thread.
				mainHandler.post(new PlayerStateTask(AdsPlayerLegacyView.this, state));
			}

			@Override
			public void onPlayerEvent(IAdsPlayer p, int type, Map<String, Object> data) {
			}

			@Override
			public void onVolumeChange(IAdsPlayer p, double volume) {
			}

			@Override
			public void onPlayerProgress(IAdsPlayer p, long position, long duration) {
			}

			@Override
			public void onProgressUpdate(IAdsPlayer p, long position, long duration) {
			}
		});
	}

	private void closeTrackList() {
		if (trackListView != null) {
			container.removeView(trackListView);
			trackListView = null;
		}
	}

	/**
	 * Runs on the main thread for each state of the player.
	 */
	void handlePlayerState(PlayerState state) {
		setKeepScreenOn(state == PlayerState.PLAYING || state == PlayerState.BUFFERING);
		if (state == PlayerState.COMPLETED || state == PlayerState.ERROR || state == PlayerState.UNINITIALIZED) {
			closeTrackList();
		}
	}
}
