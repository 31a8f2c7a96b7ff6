/*
 * Parses the percentages, durations and relative URLs found in ad documents; bad percentages or
 * durations raise NumberFormatException.
 */
package com.cytevan.ads;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AdsValueParser {

	/**
	 * One to three colon-separated parts; with a single colon the first optional group holds
	 * minutes and the second is null.
	 */
	private final Pattern durationPattern = Pattern.compile("^(?:(\\d+):)?(?:(\\d+):)?(\\d+(?:\\.\\d+)?)$");
	private final Pattern percentPattern = Pattern.compile("^(\\d+)%$");
	private final Pattern urlPattern = Pattern.compile("^https?://");
	
	public int parsePercent(String value) {
		if(value == null) {
			throw new NumberFormatException("Invalid percentage format (expected: n%");
		}
		Matcher matcher = percentPattern.matcher(value);
		if(!matcher.matches()) {
			throw new NumberFormatException("Invalid percentage format (expected: n%");
		}
		// "50%" gives 50; "50.5%" fails the pattern, and a value too large for int makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(matcher.group(1));
	}
	
	public String resolveUrl(String baseUrl, String url) {
		if(baseUrl == null || url == null || baseUrl.isEmpty() || url.isEmpty()) {
			return url;
		}
		Matcher matcher = urlPattern.matcher(url);
		if(matcher.find()) { // absolute URL, nothing to resolve
			return url;
		}
		try {
			URL base = new URL(baseUrl);
			URL loc = new URL(base, url);
			url = loc.toString();
		}
		catch(MalformedURLException e) { /* do nothing */ }
		return url;
	}
	
	public long parseDuration(String duration) {
		if(duration == null) {
			throw new NumberFormatException("Invalid duration format (expected: h:m:s[.ms]");
		}
		Matcher matcher = durationPattern.matcher(duration);
		if(!matcher.matches()) {
			throw new NumberFormatException("Invalid duration format (expected: h:m:s[.ms]");
		}
		// count is the number of unmatched groups: "45" gives 2, "2:30" gives 1 and "1:02:03"
		// gives 0.
		int count = 0;
		for(int i = 1; i <= 3; ++i) {
			if(matcher.group(i) == null) {
				++count;
			}
		}
		if(count == 3) {
			throw new NumberFormatException("Invalid duration format (expected: h:m:s[.ms]");
		}
		
		try {
			// "01:02:03.5" gives 3500 + 3600000 + 120000 = 3723500 ms; "2:30" gives 30000 + 120000
			// = 150000 ms.
			long result = Math.round(Double.parseDouble(matcher.group(3)) * 1000); // s + ms
			if(count == 1) { // m
				result += Long.parseLong(matcher.group(1)) * 60000;
			}
			else if(count == 0) { // h + m
				result += Long.parseLong(matcher.group(1)) * 3600000;
				result += Long.parseLong(matcher.group(2)) * 60000;
			}
			return result;
		}
		catch(NullPointerException e) {
			throw new NumberFormatException();
		}
	}
}
