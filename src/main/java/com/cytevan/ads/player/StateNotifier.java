/*
 * Runnable holding one state and error code, which it passes to every listener of the player;
 * ImageAdsPlayer queues one through AdsExecutor for each setState or reportError call, so
 * listeners are called from the executor rather than inline.
 */
package com.cytevan.ads.player;

import com.cytevan.ads.IAdsPlayerListener;
import com.cytavex.hss.PlayerState;

class StateNotifier implements Runnable {

	final PlayerState state;
	final long errorCode;
	final ImageAdsPlayer player;
	
	StateNotifier(ImageAdsPlayer player, PlayerState state, long errorCode) {
		this.player = player;
		this.state = state;
		this.errorCode = errorCode;
	}

	@Override
	public void run() {
		for (IAdsPlayerListener listener : player.listeners) {
			listener.onPlayerStateChange(player, state, errorCode, null);
		}
	}
}
