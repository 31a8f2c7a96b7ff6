package com.cytevan.ads;

/**
 * One opening of an ads document against a stream: where the stream starts, how long it is, the
 * options in force, and the id of the root document request (which tells its callbacks apart
 * from those of earlier sessions).
 */
public class AdsSession {

	private final long startPosition;
	private final long duration;
	private final AdsOptions options;
	private int requestId = -1;

	public AdsSession(long startPositionMs, long durationMs, AdsOptions options) {
		this.startPosition = startPositionMs;
		this.duration = durationMs;
		this.options = options;
	}

	public long getStartPosition() {
		return startPosition;
	}

	public long getDuration() {
		return duration;
	}

	public AdsOptions getOptions() {
		return options;
	}

	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
}
