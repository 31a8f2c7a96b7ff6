package com.cytevan.ads;

import com.cytavex.hss.PlayerState;

import java.util.Map;

/**
 * Hears an IAdsPlayer. AdsPlayer calls its listeners on the AdsExecutor thread.
 */
public interface IAdsPlayerListener {

	/**
	 * An event of com.cytevan.ads.event.EventType (type is its id) with its data.
	 */
	void onPlayerEvent(IAdsPlayer player, int type, Map<String, Object> data);

	void onVolumeChange(IAdsPlayer player, double volume);

	/**
	 * Progress of the stream, in milliseconds.
	 */
	void onPlayerProgress(IAdsPlayer player, long position, long duration);

	/**
	 * Progress of the ad being played, in milliseconds.
	 */
	void onProgressUpdate(IAdsPlayer player, long position, long duration);

	/**
	 * code is the error code for ERROR, else 0; message may be null.
	 */
	void onPlayerStateChange(IAdsPlayer player, PlayerState state, long code, String message);
}
