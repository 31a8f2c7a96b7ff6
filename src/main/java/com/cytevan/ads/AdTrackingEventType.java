package com.cytevan.ads;

/**
 * The VAST linear tracking events an ad can carry beacons for.
 */
enum AdTrackingEventType {
	CreativeView,
	Start,
	FirstQuartile,
	Midpoint,
	ThirdQuartile,
	Complete,
	Mute,
	Unmute,
	Pause,
	Rewind,
	Resume,
	Fullscreen,
	ExitFullscreen,
	Skip,
	Progress
}
