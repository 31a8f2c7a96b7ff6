/*
 * Handles a tap in the subtitle track list by making the tapped row's track the player's subtitle,
 * then closing the list.
 */
package com.cytevan.ads.views;

import android.view.View;
import android.widget.AdapterView;

import com.cytavex.player.LgyTrack;

class SubtitleItemClickListener implements AdapterView.OnItemClickListener {

	final AdsPlayerLegacyView view;

	SubtitleItemClickListener (AdsPlayerLegacyView view) {
		this.view = view;
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		// Select clicked subtitle
		this.view.player.selectTrack(LgyTrack.TrackType.TYPE_SUBTITLE, (int) id);
		// Close the list view
		this.view.container.removeView(this.view.trackListView);
		// Clearing the shared field records that no track list is shown any more.
		this.view.trackListView = null;
	}
}
