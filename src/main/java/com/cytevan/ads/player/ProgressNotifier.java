/*
 * Runnable that reports the player's current position and duration to each of its listeners;
 * ImageAdsPlayer queues it on play and on ticks that don't complete.
 */
package com.cytevan.ads.player;

import com.cytevan.ads.IAdsPlayerListener;

class ProgressNotifier implements Runnable {

	final ImageAdsPlayer player;
	
	ProgressNotifier(ImageAdsPlayer player) {
		this.player = player;
	}
	
	@Override
	public void run() {
		for (IAdsPlayerListener listener : player.listeners) {
			listener.onPlayerProgress(player, player.position, player.duration);
		}
	}
}
