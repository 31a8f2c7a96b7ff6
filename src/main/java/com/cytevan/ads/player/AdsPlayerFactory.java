package com.cytevan.ads.player;

import android.content.Context;

import com.cytevan.ads.AdsRequestManager;
import com.cytevan.ads.IAdsPlayer;

/**
 * Creates the players and the request manager AdsPlayer is built from.
 */
public final class AdsPlayerFactory {

	private AdsPlayerFactory() {
	}

	/**
	 * A video player, for the stream or for video ads.
	 */
	public static IAdsPlayer createPlayer(Context context) {
		return new VideoAdsPlayer(context);
	}

	/**
	 * The HTTP transport of documents, image media and beacons.
	 */
	public static AdsRequestManager createRequestManager() {
		return new DefaultAdsRequestManager();
	}
}
