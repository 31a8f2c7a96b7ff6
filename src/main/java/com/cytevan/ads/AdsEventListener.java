/*
 * Receives every event the tracker dispatches: tracking, error and loaded events.
 */
package com.cytevan.ads;

import com.cytevan.ads.event.AdsEvent;

interface AdsEventListener {

	void onEvent(AdsEvent event);
}
