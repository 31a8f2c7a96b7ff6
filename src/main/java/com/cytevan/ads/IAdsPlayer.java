package com.cytevan.ads;

import android.view.View;
import android.widget.FrameLayout;

import com.cytavex.hss.PlayerState;

/**
 * A player of the ads SDK: the composite AdsPlayer and the video and image players it drives.
 * Listeners hear states, events, progress and volume changes.
 */
public interface IAdsPlayer {

	enum VideoScalingMode {
		/** The whole picture is shown, letterboxed as needed. */
		FIT,
		/** The view is filled, the picture cropped as needed. */
		FILL
	}

	PlayerState getState();

	boolean isPlaying();

	/**
	 * 0 while paused, above 0 while playing.
	 */
	double getVolume();

	void setScalingMode(VideoScalingMode mode);

	/**
	 * Whether the ad breaks come with the stream itself (tunnel mode).
	 */
	void setPreload(boolean preload);

	/**
	 * Whether playback starts by itself once the media is open.
	 */
	void setPlayWhenReady(boolean playWhenReady);

	/**
	 * Shows the player in container (null to take it out); call on the main thread.
	 */
	void setContainer(FrameLayout container, boolean fillContainer, View.OnClickListener listener);

	void openAtPosition(long position);

	void open(String url);

	void pause();

	void play();

	void resume();

	void addListener(IAdsPlayerListener listener);

	void release();

	void setPosition(long position);

	void close();

	long getPosition();

	long getDuration();

	void setOption(String key, String value);

	/**
	 * Null when the option is not set.
	 */
	String getOption(String key);
}
