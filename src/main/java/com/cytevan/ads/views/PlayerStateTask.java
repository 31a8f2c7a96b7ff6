package com.cytevan.ads.views;

import com.cytavex.hss.PlayerState;

/**
 * Carries a single state to the view. The state is fixed at construction, so each change needs its
 * own task.
 */
class PlayerStateTask implements Runnable {

	final AdsPlayerLegacyView view;
	final PlayerState state;

	PlayerStateTask (AdsPlayerLegacyView view, PlayerState state) {
		this.view = view;
		this.state = state;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Hand the player state over to the view
		view.handlePlayerState(this.state);
	}
}
