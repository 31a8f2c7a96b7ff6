package com.cytevan.ads;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

import com.cytevan.ads.player.VideoAdsPlayer;
import com.cytavex.hss.PlayerState;
import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;

import java.util.Map;

/**
 * The app-facing player: an AdsPlayer (stream plus the VAST/VMAP/MAST ads of setContentUrl) with
 * the HSS player features of its stream player: DRM licence, tracks, subtitles, live position,
 * downloads and the engine's MediaPlayer-style listeners.
 */
public class AdsPlayerLegacy {

	/**
	 * Hears every event of the player, as IAdsPlayerListener.onPlayerEvent does.
	 */
	public interface AdsPlayerLegacyListener {
		void onEvent(AdsPlayerLegacy player, int eventId, Map<String, Object> eventData);
	}

	private final AdsPlayer adsPlayer;
	private final VideoAdsPlayer streamPlayer;
	private AdsPlayerLegacyListener legacyListener;

	public AdsPlayerLegacy(Context context) {
		adsPlayer = new AdsPlayer(context);
		streamPlayer = (VideoAdsPlayer) adsPlayer.getMainPlayer();
		adsPlayer.addListener(new IAdsPlayerListener() {
			@Override
			public void onPlayerEvent(IAdsPlayer player, int type, Map<String, Object> data) {
				AdsPlayerLegacyListener l = legacyListener;
				if (l != null) {
					l.onEvent(AdsPlayerLegacy.this, type, data);
				}
			}

			@Override
			public void onVolumeChange(IAdsPlayer player, double volume) {
			}

			@Override
			public void onPlayerProgress(IAdsPlayer player, long position, long duration) {
			}

			@Override
			public void onProgressUpdate(IAdsPlayer player, long position, long duration) {
			}

			@Override
			public void onPlayerStateChange(IAdsPlayer player, PlayerState state, long code, String message) {
			}
		});
	}

	public void addListener(IAdsPlayerListener listener) {
		adsPlayer.addListener(listener);
	}

	public void setAdsPlayerLegacyListener(AdsPlayerLegacyListener listener) {
		legacyListener = listener;
	}

	public void setOnSubtitleEventListener(LgyPlayer.OnSubtitleEventListener listener) {
		streamPlayer.setOnSubtitleEventListener(listener);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		streamPlayer.setOnPreparedListener(listener);
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		streamPlayer.setOnErrorListener(listener);
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		streamPlayer.setOnBufferingUpdateListener(listener);
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		streamPlayer.setOnCompletionListener(listener);
	}

	/**
	 * The Widevine licence server of the streams opened from now on.
	 */
	public void setWidevineLicenseUrl(String url) {
		streamPlayer.setLicenseUrl(url);
	}

	/**
	 * The custom data sent with licence requests (the backend's opaque auth value).
	 */
	public void setWidevineCustomData(String customData) {
		streamPlayer.setLicenseCustomData(customData);
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		adsPlayer.setPlayWhenReady(playWhenReady);
	}

	/**
	 * The url of the ads document (VAST, VMAP or MAST) of the next stream; null or empty leaves
	 * the current one.
	 */
	public void setContentUrl(String url) {
		adsPlayer.setContentUrl(url);
	}

	/**
	 * Shows the stream and its ads in container. Call on the main thread.
	 */
	public void setContainer(FrameLayout container) {
		adsPlayer.setContainer(container, true, null);
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		streamPlayer.setScreenOnWhilePlaying(screenOn);
	}

	public void setOption(String key, String value) {
		adsPlayer.setOption(key, value);
	}

	public void open(String url) {
		adsPlayer.open(url);
	}

	/**
	 * Plays a download of the HSS download manager (its offline keys when protected).
	 */
	public void openDownload(long downloadId) {
		adsPlayer.open(VideoAdsPlayer.downloadUrl(downloadId));
	}

	public void setVolume(float volume) {
		streamPlayer.setAudioVolume(volume);
	}

	public void play() {
		adsPlayer.resume();
	}

	public void pause() {
		adsPlayer.pause();
	}

	public void setPosition(long position) {
		adsPlayer.setPosition(position);
	}

	public void release() {
		adsPlayer.release();
	}

	public boolean isPlaying() {
		return adsPlayer.isPlaying();
	}

	public long getPosition() {
		return adsPlayer.getPosition();
	}

	public long getDuration() {
		return adsPlayer.getDuration();
	}

	public LgyTrack[] getTracks() {
		return streamPlayer.getTracks();
	}

	public boolean selectTrack(LgyTrack.TrackType type, int index) {
		return streamPlayer.selectTrack(type, index);
	}

	public boolean isLive() {
		return streamPlayer.isLive();
	}

	/**
	 * The position in a live stream.
	 */
	public long getLivePosition() {
		return streamPlayer.getLivePosition();
	}
}
