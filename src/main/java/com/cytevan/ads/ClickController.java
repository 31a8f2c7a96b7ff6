package com.cytevan.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import com.cytavex.hss.HSSLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Handles clicks on the ad view while an ad with a click-through is showing: sends the ad's click
 * tracking beacons, tells the listener, and unless the listener consumed the event opens the
 * click-through url in a browser.
 */
final class ClickController implements View.OnClickListener {

	/**
	 * Event name given to Listener.onStreamEvent for a click-through.
	 */
	static final String EVENT_CLICK_THROUGH = "clickThrough";

	interface Listener {
		/**
		 * @return true when the listener handled the event itself
		 */
		boolean onStreamEvent(String event);
	}

	private final Context context;
	private Listener listener;
	private volatile Ad ad;
	private FrameLayout view;

	ClickController(Context context) {
		this.context = context;
	}

	void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * The ad whose click-through is offered, or null for none.
	 */
	void setAd(Ad ad) {
		this.ad = ad;
	}

	/**
	 * The view whose clicks are handled; call on the main thread.
	 */
	void setView(FrameLayout view) {
		if (this.view != null) {
			this.view.setOnClickListener(null);
		}
		this.view = view;
		if (view != null) {
			view.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		Ad current = ad;
		if (current == null || !current.hasClickThrough()) {
			return;
		}
		sendBeacons(current.getClickTrackingUrls());
		Listener l = listener;
		if (l != null && l.onStreamEvent(EVENT_CLICK_THROUGH)) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(current.getClickThrough()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (RuntimeException e) {
			HSSLog.debug("ClickController", "cannot open " + current.getClickThrough());
		}
	}

	/**
	 * Fire-and-forget GET of each url on a background thread.
	 */
	private static void sendBeacons(final List<String> urls) {
		if (urls == null || urls.isEmpty()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String url : urls) {
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						connection.setConnectTimeout(10000);
						connection.setReadTimeout(10000);
						connection.getResponseCode();
						connection.disconnect();
					} catch (Exception e) {
						HSSLog.debug("ClickController", "click tracking failed " + url);
					}
				}
			}
		}, "ClickTracking").start();
	}
}
