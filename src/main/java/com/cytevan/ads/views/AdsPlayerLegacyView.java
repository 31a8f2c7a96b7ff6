package com.cytevan.ads.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytevan.ads.AdsPlayerLegacy;
import com.cytevan.ads.IAdsPlayer;
import com.cytevan.ads.IAdsPlayerListener;
import com.cytavex.hss.PlayerState;
import com.cytavex.player.LgyTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A view that shows an AdsPlayerLegacy and lets the user pick its audio and subtitle tracks from
 * a list laid over the video. The list closes on a choice, or when playback ends or fails.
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

	public void showAudioTracks() {
		showTrackList(LgyTrack.TrackType.TYPE_AUDIO, new AudioItemClickListener(this));
	}

	public void showSubtitleTracks() {
		showTrackList(LgyTrack.TrackType.TYPE_SUBTITLE, new SubtitleItemClickListener(this));
	}

	private void showTrackList(LgyTrack.TrackType type, AdapterView.OnItemClickListener clickListener) {
		if (player == null) {
			return;
		}
		closeTrackList();
		final List<LgyTrack> tracks = new ArrayList<LgyTrack>();
		LgyTrack[] all = player.getTracks();
		if (all != null) {
			for (LgyTrack track : all) {
				if (track.getType() == type) {
					tracks.add(track);
				}
			}
		}
		ListView list = new ListView(getContext());
		list.setBackgroundColor(0xCC000000);
		// The item id is the track index, which the click listeners select.
		list.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return tracks.size();
			}

			@Override
			public Object getItem(int position) {
				return tracks.get(position);
			}

			@Override
			public long getItemId(int position) {
				return tracks.get(position).getIndex();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
				LgyTrack track = tracks.get(position);
				String name = track.getMetadata("name");
				String language = track.getMetadata("language");
				text.setText(name != null ? name : language != null ? language : "Track #" + track.getIndex());
				text.setTextColor(Color.WHITE);
				text.setPadding(24, 16, 24, 16);
				return text;
			}
		});
		list.setOnItemClickListener(clickListener);
		trackListView = list;
		container.addView(list, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END));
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
