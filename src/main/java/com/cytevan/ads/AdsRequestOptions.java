package com.cytevan.ads;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Settings of one group of HTTP requests (documents, media, tracking, clicks): redirects, timeout,
 * extra headers and POST data, plus the extra urls and parameter set through AdsPlayer.
 */
public class AdsRequestOptions {

	private boolean followRedirects = true;
	/**
	 * In milliseconds; 0 or less means no timeout.
	 */
	private long timeout = 10000;
	private HashMap<String, String> headers;
	private byte[] postData;
	private ArrayList<String> urls;
	private String parameter;

	public AdsRequestOptions() {
	}

	public AdsRequestOptions(AdsRequestOptions that) {
		this.followRedirects = that.followRedirects;
		this.timeout = that.timeout;
		this.headers = that.headers == null ? null : new HashMap<String, String>(that.headers);
		this.postData = that.postData;
		this.urls = that.urls == null ? null : new ArrayList<String>(that.urls);
		this.parameter = that.parameter;
	}

	public boolean followRedirects() {
		return followRedirects;
	}

	public long getTimeout() {
		return timeout;
	}

	public HashMap<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Null for a GET request.
	 */
	public byte[] getPostData() {
		return postData;
	}

	public void setUrls(ArrayList<String> urls) {
		this.urls = urls;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
}
