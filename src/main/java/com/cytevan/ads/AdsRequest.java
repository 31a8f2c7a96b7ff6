package com.cytevan.ads;

import com.cytavex.tools.requests.handlers.RequestErrors;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * One HTTP request of the ads SDK: an ads document, ad media or a tracking beacon. The request
 * manager gives it an id when it is sent and fills in data or error when it ends.
 */
public class AdsRequest {

	/**
	 * The order is fixed: DefaultAdsRequestManager maps the ordinal to its request type code.
	 */
	public enum RequestType {
		ADS_DOCUMENT,
		ADS_MEDIA,
		ADS_TRACKING
	}

	private final RequestType type;
	private final String url;
	private final AdsRequestOptions options;
	private int requestId = -1;
	private byte[] data;
	private RequestErrors error;
	private String errorMessage;
	private boolean started;
	private long startTime;

	/**
	 * @throws IllegalArgumentException when url is null or not a valid URL
	 */
	public AdsRequest(RequestType type, String url, AdsRequestOptions options) {
		if (url == null) {
			throw new IllegalArgumentException("No URL");
		}
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid URL " + url, e);
		}
		this.type = type;
		this.url = url;
		this.options = options != null ? options : new AdsRequestOptions();
	}

	public RequestType getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public AdsRequestOptions getOptions() {
		return options;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public RequestErrors getError() {
		return error;
	}

	public void setError(RequestErrors error) {
		this.error = error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * -1 until the request manager has accepted the request.
	 */
	public int getRequestId() {
		return requestId;
	}

	public void setRequestId(int requestId) {
		this.requestId = requestId;
	}
}
